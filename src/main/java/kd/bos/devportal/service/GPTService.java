/*
 * Contract for an AI tool service with synchronous and asynchronous calls plus its tool class and
 * model; each default returns null, so implementors override only what they need.
 */
package kd.bos.devportal.service;

import kd.bos.devportal.script.npm.gpt.process.GPTParam;
import kd.bos.devportal.script.npm.gpt.process.GPTResult;
import kd.bos.devportal.script.npm.gpt.process.GPTResultAsny;

public interface GPTService {
	
	
	/**
	 * 调用GPT
	 */
	default GPTResult invokeAI(GPTParam gptParam) {
		return null;
	}

	/**
	 * 异步调用GPT
	 */
	default GPTResultAsny invokeAsynAI(GPTParam gptParam) {
		return null;
	}

	/**
	 * 获取使用的工具插件类
	 */
	default Class getTool() {
		return null;
	}

	/**
	 * 获取使用的模型
	 */
	default String getModel() {
		return null;
	}
	



}
