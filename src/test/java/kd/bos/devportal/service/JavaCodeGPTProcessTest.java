package kd.bos.devportal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.service.tool.AnswerKnowledgeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeCompletionService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeExplainService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeGenService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeOptimizeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CommentGenService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.OpenApi;

/** J1: the AI code assistant's open API javacode/doprocess and the service factory behind it. */
class JavaCodeGPTProcessTest {
    private static final String CALC = "public class Calc {\n    public int add(int a, int b) {\n        return a + b;\n    }\n}";

    private static GPTResult post(String action, String code) {
        String body = new JSONObject(Map.of("action", action, "context", code)).toJSONString();
        CustomApiResult<?> r = (CustomApiResult<?>) OpenApi.post("javacode/doprocess", body);
        assertTrue(r.isStatus());
        return (GPTResult) r.getData();
    }

    @Test
    void eachJavaActionAnswersFromTheAssistantOnTheCode() {
        Map<String, String[]> cases = Map.of(
                "code_explain", new String[]{CALC, "It declares class Calc.\nadd: takes a, b; returns int."},
                "comment_gen", new String[]{CALC, "    /** add: takes a, b; returns int. */\n    public int add("},
                "code_optimize", new String[]{"int s = 0;   \n\n\n\ns = s + x;", "int s = 0;\n\ns += x;"},
                "testcode_gen", new String[]{CALC, "class CalcTest {\n    @Test\n    void add() {"},
                "code_gen", new String[]{"// return the larger of two numbers", "public void returnTheLargerOfTwoNumbers() {"});
        cases.forEach((action, c) -> {
            GPTResult result = post(action, c[0]);
            assertTrue(result.isSuccess(), action);
            assertTrue(result.getResult().contains(c[1]), action + ": " + result.getResult());
        });
    }

    @Test
    void scriptActionsCreateTheirScriptServicesWhichAskTheAssistant() {
        Map<String, Class<?>> services = Map.of("kingscript_code_gen", CodeGenService.class,
                "kingscript_comment_gen", CommentGenService.class, "kingscript_code_explain", CodeExplainService.class,
                "kingscript_code_optimize", CodeOptimizeService.class,
                "kingscript_code_completion", CodeCompletionService.class,
                "kingscript_code_knowledgeQA", AnswerKnowledgeService.class);
        String code = "function add(a, b) {\n  return a + b;";
        GPTParam param = GPTParam.convertFromParam("code", Map.of("content", code));
        services.forEach((action, type) -> {
            GPTService service = GPTServiceFactory.create(action, code);
            assertEquals(type, service.getClass());
            GPTResult result = service.invokeAI(param);
            assertTrue(result.isSuccess() && result.getResult().contains("add"), action + ": " + result.getResult());
        });
        assertEquals(code + "\n}", GPTServiceFactory.create("kingscript_code_completion").invokeAI(param).getResult());
    }

    @Test
    void unknownActionEndsInAnErrorResult() {
        GPTResult result = post("translate", CALC);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("null"), result.getMessage());
    }
}
