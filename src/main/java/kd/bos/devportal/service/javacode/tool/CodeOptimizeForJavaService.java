/*
 * Binds the Java code-optimize action to the shared GPT service base by supplying the prompt
 * number "java_code_optimize", a display model name, and a nested marker interface whose @Agent
 * annotation names the agent definition file.
 */
package kd.bos.devportal.service.javacode.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeOptimizeForJavaService extends AbstractJavaCodeGPTService {
    private static final String ACTION_JAVA_CODE_OPTIMIZE = "java_code_optimize";

    @Override
    public Class getTool() {
        return CodeOptimizeForJavaService.CodeOptimizeForJava.class;
    }

    @Override
    public String getModel() {
        return "Code Optimize For Java";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_JAVA_CODE_OPTIMIZE;
    }

    @Agent(value = "./code_optimize_for_java.json")
    public interface CodeOptimizeForJava {
    }
}
