/*
 * Base for the Java code tools: each instance looks up the DevAssistantService when constructed,
 * and invokeAI sends the subclass's model and the request context to it, turning the reply into a
 * GPTResult. Subclasses supply getModel and getGptPromptNumber.
 */
package kd.bos.devportal.service.javacode;

import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.service.GPTService;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

public abstract class AbstractJavaCodeGPTService implements GPTService {
	
	protected static Log logger = LogFactory.getLog(AbstractJavaCodeGPTService.class);
	
	protected DevAssistantService devAssistantService;
	
	 public AbstractJavaCodeGPTService() {
	        this.devAssistantService = ServiceFactory.getService(DevAssistantService.class);
	    }
	
	@Override
    public GPTResult invokeAI(GPTParam gptParam)
    {
        try {
            @SuppressWarnings("deprecation")
			Object result = this.devAssistantService.process(getModel(), gptParam.getContext());
            // A streamed reply is read to its end, blocking until the last chunk arrives, and the
            // chunks are joined in order into one answer.
            if (result instanceof MessageStream) {
                final MessageStream messageStream = (MessageStream)result;
                final StringBuilder stringBuilder = new StringBuilder();
                while (messageStream.hasNext()) {
                    final String llmValue = (String)messageStream.next();
                    stringBuilder.append(llmValue);
                }
                return GPTResult.success("", stringBuilder.toString());
            }
            final String llmValue = result.toString();
            return GPTResult.success("", llmValue);
        }
        catch (Exception e) {
        	logger.info(e.getMessage(),e);
            return GPTResult.error(e.getMessage());
        }
    }
	
	abstract protected String getGptPromptNumber();
	
	
	

}
