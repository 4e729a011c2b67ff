/*
 * The script editor's code completion tool (action kingscript_code_completion): asks the dev
 * assistant's model "Code Completion For KingScript" about the request text, through the same call
 * as the Java code tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class CodeCompletionService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Code Completion For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_code_completion";
    }
}
