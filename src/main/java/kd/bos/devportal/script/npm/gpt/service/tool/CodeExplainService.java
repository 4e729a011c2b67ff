/*
 * The script editor's code explanation tool (action kingscript_code_explain): asks the dev
 * assistant's model "Code Explain For KingScript" about the request text, through the same call as
 * the Java code tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class CodeExplainService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Code Explain For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_code_explain";
    }
}
