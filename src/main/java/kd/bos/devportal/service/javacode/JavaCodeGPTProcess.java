/*
 * Exposes the Java code assistant as an open API: the doprocess POST takes an action and source
 * code, wraps the code under the key content in a GPTParam, and hands it to the service the
 * factory picks.
 */
package kd.bos.devportal.service.javacode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.service.GPTService;
import kd.bos.devportal.service.GPTServiceFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.utils.LogPrintUtil;

@ApiController(value="javacode", desc="java代码")
public class JavaCodeGPTProcess{
	
	
	
	@ApiPostMapping("doprocess")
    public CustomApiResult<GPTResult> doProcess(@ApiParam(value="指令",required=true) String action,@ApiParam(value="输入代码",required=true) String context) {
    	
        Map<String,Object> param=new HashMap<>();
        param.put("content", context);
       
        GPTResult gptResult=answerAI(GPTParam.convertFromParam(action,param));
        // Always reports API success; failures travel inside the GPTResult as an error.
        return CustomApiResult.success(gptResult);
    }

    private static GPTResult answerAI(GPTParam gptParam) {
        try{
            // The action is prefixed with java_, so code_explain selects
            // CodeExplainForJavaService; an action with no table entry throws inside the factory
            // and ends in the catch below.
            GPTService gptService = GPTServiceFactory.create("java_"+gptParam.getAction(),gptParam.getContext());
            return gptService.invokeAI(gptParam);
        }catch (Exception e){
        	LogPrintUtil.printExceptionMessage(e, gptParam.getAction()+" error");
            return GPTResult.error(e.getMessage());
        }
    }
    

}
