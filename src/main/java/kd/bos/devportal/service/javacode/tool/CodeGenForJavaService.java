/*
 * Binds the Java code-generation action to the shared GPT service base by supplying the prompt
 * number "java_code_gen", a display model name, and a marker interface whose @Agent annotation
 * names its agent definition.
 */
package kd.bos.devportal.service.javacode.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeGenForJavaService extends AbstractJavaCodeGPTService {
    private static final String ACTION_JAVA_CODE_GEN = "java_code_gen";

    @Override
    protected String getGptPromptNumber() {
        return ACTION_JAVA_CODE_GEN;
    }

    @Override
    public Class getTool() {
        return CodeGenForJavaService.CodeGenForJava.class;
    }

    @Override
    public String getModel() {
        return "Code Gen For Java";
    }

    @Agent(value = "./code_gen_for_java.json")
    public interface CodeGenForJava {
    }
}
