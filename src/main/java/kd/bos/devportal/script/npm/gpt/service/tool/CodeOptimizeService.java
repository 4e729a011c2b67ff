/*
 * The script editor's code optimisation tool (action kingscript_code_optimize): asks the dev
 * assistant's model "Code Optimize For KingScript" about the request text, through the same call
 * as the Java code tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class CodeOptimizeService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Code Optimize For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_code_optimize";
    }
}
