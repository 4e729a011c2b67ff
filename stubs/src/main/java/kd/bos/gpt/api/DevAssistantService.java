/*
 * Stands in for the host platform: the AI developer assistant service (reached through
 * ServiceFactory; the stand-in is kd.bos.stub.service.DevAssistantServiceImpl).
 */
package kd.bos.gpt.api;

public interface DevAssistantService {

    /** Asks the assistant's model about the context; answers a String or a MessageStream. */
    @Deprecated
    Object process(String model, String context);
}
