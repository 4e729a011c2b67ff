/*
 * Resolves an action string to a GPTService implementation and creates a new instance of it. A
 * static table, filled once when the class loads, maps kingscript_ actions to script tools and
 * java_ actions to the Java code tools. The one-argument create simply instantiates the mapped
 * class; the two-argument create also lets a GPTRecomendQaService inspect the request text and
 * swap itself for the class it recommends. When instantiation fails, both fall back to
 * AnswerKnowledgeService.
 */
package kd.bos.devportal.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.devportal.script.npm.gpt.service.GPTRecomendQaService;
import kd.bos.devportal.script.npm.gpt.service.tool.AnswerKnowledgeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeCompletionService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeExplainService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeGenService;
import kd.bos.devportal.script.npm.gpt.service.tool.CodeOptimizeService;
import kd.bos.devportal.script.npm.gpt.service.tool.CommentGenService;
import kd.bos.devportal.service.javacode.tool.CodeExplainForJavaService;
import kd.bos.devportal.service.javacode.tool.CodeGenForJavaService;
import kd.bos.devportal.service.javacode.tool.CodeOptimizeForJavaService;
import kd.bos.devportal.service.javacode.tool.CommentGenForJavaService;
import kd.bos.devportal.service.javacode.tool.TestCodeGenForJavaService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GPTServiceFactory {
	
	protected static Log logger = LogFactory.getLog(GPTServiceFactory.class);
	
	private static final String ACTION_SCRIPT_CODE_GEN = "kingscript_code_gen";
	private static final String ACTION_SCRIPT_COMMENT_GEN = "kingscript_comment_gen";
	private static final String ACTION_SCRIPT_CODE_EXPLAIN = "kingscript_code_explain";
	private static final String ACTION_SCRIPT_CODE_OPTIMIZE = "kingscript_code_optimize";
	private static final String ACTION_SCRIPT_CODE_COMPLETION = "kingscript_code_completion";
	private static final String ACTION_SCRIPT_CODE_KNOWLEDGE = "kingscript_code_knowledgeQA";
	
	private static final String ACTION_JAVA_COMMENT_GEN = "java_comment_gen";
	private static final String ACTION_JAVA_CODE_OPTIMIZE = "java_code_optimize";
	private static final String ACTION_JAVA_CODE_GEN = "java_code_gen";
	private static final String ACTION_JAVA_CODE_EXPLAIN = "java_code_explain";
	private static final String ACTION_JAVA_TESTCODE_GEN = "java_testcode_gen";

	/**
	 * Written only in the static block below; afterwards every method only reads it.
	 */
	private static Map<String, Class<? extends GPTService>> serviceNames = new HashMap<>();

	static {
		serviceNames.put(ACTION_SCRIPT_CODE_GEN, CodeGenService.class);
		serviceNames.put(ACTION_SCRIPT_COMMENT_GEN, CommentGenService.class);
		serviceNames.put(ACTION_SCRIPT_CODE_EXPLAIN, CodeExplainService.class);
		serviceNames.put(ACTION_SCRIPT_CODE_OPTIMIZE, CodeOptimizeService.class);
		serviceNames.put(ACTION_SCRIPT_CODE_COMPLETION, CodeCompletionService.class);
		serviceNames.put(ACTION_SCRIPT_CODE_KNOWLEDGE, AnswerKnowledgeService.class);
		
		serviceNames.put(ACTION_JAVA_COMMENT_GEN, CommentGenForJavaService.class);
		serviceNames.put(ACTION_JAVA_CODE_OPTIMIZE, CodeOptimizeForJavaService.class);
		serviceNames.put(ACTION_JAVA_CODE_GEN, CodeGenForJavaService.class);
		serviceNames.put(ACTION_JAVA_CODE_EXPLAIN, CodeExplainForJavaService.class);
		serviceNames.put(ACTION_JAVA_TESTCODE_GEN, TestCodeGenForJavaService.class);
		
	}

	/**
	 * action对应的类是否存在
	 */
	public static boolean searchServiceByName(String name) {
		// Lets callers check that an action has an entry before calling create.
		return serviceNames.containsKey(name);
	}

	/**
	 * 创建工具插件
	 */
	public static GPTService create(String action) {
		Class<? extends GPTService> aClass = serviceNames.get(action);
		try {
			// Each call builds a fresh instance through the class's no-argument constructor, so no
			// service object is shared between requests.
			return aClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error(e.getMessage(),e);
		}
		// Reached only when the reflective construction threw one of the caught exceptions.
		return new AnswerKnowledgeService();
	}
	
	
	
	/**
	 * 创建服务类，将action和参数内容综合考虑，如果action不适合就根据参数选择action
	 */
	public static GPTService create(String action,String context) {
		
		// Example: the key java_code_explain resolves to CodeExplainForJavaService, which is then
		// checked for QA recommendation below.
		Class<? extends GPTService> aClass = serviceNames.get(action);
		GPTService gptService=null;
		try {
			gptService=aClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error(e.getMessage(),e);
		}
		//如果服务类是可推荐Qa进行切换类的，则找推荐类
		if(gptService instanceof GPTRecomendQaService) {
			boolean recomendQa=((GPTRecomendQaService)gptService).isRecomendQa(context);
			if(recomendQa) {
				try {
					// If building the recommended class fails, the assignment never happens and
					// the original service is kept.
					gptService=(GPTService)((GPTRecomendQaService)gptService).recomendQaClass().newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
		if(gptService!=null) {
			return gptService;
		}else {
			return new AnswerKnowledgeService();
		}
	}
	

}
