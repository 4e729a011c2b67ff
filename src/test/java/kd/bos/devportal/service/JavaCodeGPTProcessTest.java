/*
 * Tests the AI code assistant's open API and the service factory behind it. Each test swaps the
 * host's DevAssistantService for a lambda that logs "model: context" into asked, throws for the
 * context "FAIL", and otherwise streams the model name followed by " answers". The original
 * service is put back afterwards. post() sends action and context as JSON to javacode/doprocess,
 * requires the API envelope's status to be true, and unwraps the GPTResult, so assistant errors
 * show inside that result.
 */
package kd.bos.devportal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.service.tool.AnswerKnowledgeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeCompletionService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeExplainService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeGenService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeOptimizeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CommentGenService;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.Host;
import kd.bos.stub.OpenApi;

/** The AI code assistant's open API javacode/doprocess and the service factory behind it. */
class JavaCodeGPTProcessTest {
    private static final String CODE = "int add(int a, int b) { return a + b; }";
    private final List<String> asked = new ArrayList<>();
    private DevAssistantService hostAssistant;

    /** An assistant that records what it is asked and streams back the model's name; "FAIL" makes it throw. */
    @BeforeEach
    void recordingAssistant() {
        // Keeps the host's own assistant so restoreAssistant can put it back.
        hostAssistant = Host.service(DevAssistantService.class);
        Host.register(DevAssistantService.class, (model, context) -> {
            asked.add(model + ": " + context);
            if ("FAIL".equals(context)) {
                throw new IllegalStateException("assistant down");
            }
            // Two chunks are streamed; the Java actions are expected to join them into "<model>
            // answers".
            return new MessageStream(List.of(model, " answers"));
        });
    }

    @AfterEach
    void restoreAssistant() {
        Host.register(DevAssistantService.class, hostAssistant);
    }

    private static GPTResult post(String action, String code) {
        String body = new JSONObject(Map.of("action", action, "context", code)).toJSONString();
        CustomApiResult<?> r = (CustomApiResult<?>) OpenApi.post("javacode/doprocess", body);
        // The envelope status is expected to be true even when the assistant fails, so failures
        // are checked on the GPTResult.
        assertTrue(r.isStatus());
        return (GPTResult) r.getData();
    }

    @Test
    void eachJavaActionAsksItsModelAboutTheCodeAndJoinsTheStreamedAnswer() {
        // Each Java action is expected to ask a model with its own name, such as "Code Explain For
        // Java" for code_explain.
        Map<String, String> models = Map.of("code_explain", "Code Explain For Java", "comment_gen", "Comment Gen For Java",
                "code_optimize", "Code Optimize For Java", "testcode_gen", "TestCode Gen For Java", "code_gen", "Code Gen For Java");
        models.forEach((action, model) -> {
            GPTResult result = post(action, CODE);
            assertTrue(result.isSuccess(), action);
            assertEquals(model + " answers", result.getResult());
            // The newest log entry shows which model was asked and that the code reached it
            // unchanged.
            assertEquals(model + ": " + CODE, asked.get(asked.size() - 1));
        });
    }

    @Test
    void scriptActionsCreateTheirScriptServices() {
        Map<String, Class<?>> services = Map.of("kingscript_code_gen", CodeGenService.class,
                "kingscript_comment_gen", CommentGenService.class, "kingscript_code_explain", CodeExplainService.class,
                "kingscript_code_optimize", CodeOptimizeService.class,
                "kingscript_code_completion", CodeCompletionService.class,
                "kingscript_code_knowledgeQA", AnswerKnowledgeService.class);
        // The factory is expected to return exactly these classes for the kingscript actions,
        // compared with getClass and not instanceof.
        services.forEach((action, type) -> assertEquals(type, GPTServiceFactory.create(action, CODE).getClass(), action));
    }

    @Test
    void anAssistantFailureOrAnUnknownActionComesBackAsAnErrorResult() {
        GPTResult failed = post("code_explain", "FAIL");
        assertFalse(failed.isSuccess());
        // The thrown exception's message becomes the result's message.
        assertEquals("assistant down", failed.getMessage());
        assertFalse(post("translate", CODE).isSuccess());
        // The unknown action "translate" fails without reaching the assistant, so the log holds
        // only the FAIL call.
        assertEquals(1, asked.size());
    }
}
