/*
 * The outcome of an asynchronous AI tool call (GPTService.invokeAsynAI); no tool of this project
 * answers asynchronously.
 */
package kd.bos.devportal.script.npm.gpt.process;

public class GPTResultAsny {
}
