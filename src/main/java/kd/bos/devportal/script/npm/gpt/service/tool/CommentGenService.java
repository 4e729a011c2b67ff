/*
 * The script editor's comment generation tool (action kingscript_comment_gen): asks the dev
 * assistant's model "Comment Gen For KingScript" about the request text, through the same call as
 * the Java code tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class CommentGenService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Comment Gen For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_comment_gen";
    }
}
