/*
 * The script editor's code generation tool (action kingscript_code_gen): asks the dev assistant's
 * model "Code Gen For KingScript" about the request text, through the same call as the Java code
 * tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class CodeGenService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Code Gen For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_code_gen";
    }
}
