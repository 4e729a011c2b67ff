/*
 * Binds the Java comment-generation action to the shared GPT service base by supplying the prompt
 * number "java_comment_gen", a display model name, and the nested CommnetGenForJava marker
 * interface whose @Agent annotation names its agent file.
 */
package kd.bos.devportal.service.javacode.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;
import kd.bos.gptas.autoact.def.Agent;

public class CommentGenForJavaService extends AbstractJavaCodeGPTService {
    private static final String ACTION_JAVA_COMMENT_GEN = "java_comment_gen";


    @Override
    public Class getTool() {
        return CommentGenForJavaService.CommnetGenForJava.class;
    }

    @Override
    public String getModel() {
        return "Comment Gen For Java";
    }

    @Override
    protected String getGptPromptNumber() {
        return ACTION_JAVA_COMMENT_GEN;
    }


    @Agent(value = "./comment_gen_for_java.json")
    public interface CommnetGenForJava {
    }
}
