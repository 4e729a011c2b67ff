/*
 * The script editor's knowledge question and answer tool, also the fallback of GPTServiceFactory
 * (action kingscript_code_knowledgeQA): asks the dev assistant's model "Knowledge QA For
 * KingScript" about the request text, through the same call as the Java code tools.
 */
package kd.bos.devportal.script.npm.gpt.service.tool;

import kd.bos.devportal.service.javacode.AbstractJavaCodeGPTService;

public class AnswerKnowledgeService extends AbstractJavaCodeGPTService {

    @Override
    public String getModel() {
        return "Knowledge QA For KingScript";
    }

    @Override
    protected String getGptPromptNumber() {
        return "kingscript_code_knowledgeQA";
    }
}
