/*
 * Binds the Java code-explain action to the shared GPT service base by supplying the prompt number
 * "java_code_explain", a display model name, and a nested marker interface whose @Agent annotation
 * names the agent definition file.
 */
package kd.bos.devportal.service.javacode.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CodeExplainForJavaService extends AbstractJavaCodeGPTService {
    private static final String ACTION_JAVA_CODE_EXPLAIN = "java_code_explain";

    @Override
    public Class getTool() {
        return CodeExplainForJavaService.CodeExplainForJava.class;
    }

    @Override
    public String getModel() {
        return "Code Explain For Java";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_JAVA_CODE_EXPLAIN;
    }

    @Agent(value = "./code_explain_for_java.json")
    public interface CodeExplainForJava {
    }
}
