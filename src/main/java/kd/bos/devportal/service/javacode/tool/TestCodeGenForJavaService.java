/*
 * Binds the Java test-code generation action to the shared GPT service base by supplying the
 * prompt number "java_testcode_gen", a display model name, and a nested marker interface whose
 * @Agent annotation names the agent definition file.
 */
package kd.bos.devportal.service.javacode.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class TestCodeGenForJavaService extends AbstractJavaCodeGPTService {
    private static final String ACTION_JAVA_TESTCODE_GEN = "java_testcode_gen";


    @Override
    protected String getGptPromptNumber() {
        return ACTION_JAVA_TESTCODE_GEN;
    }

    @Override
    public Class getTool() {
        return TestCodeGenForJavaService.TestCodeGenForJava.class;
    }

    @Override
    public String getModel() {
        return "TestCode Gen For Java";
    }

    @Agent(value = "./testcode_gen_for_java.json")
    public interface TestCodeGenForJava {
    }
}
