/*
 * A tool service that, seeing the request text, may recommend another service (a knowledge
 * question/answer one) in its place; GPTServiceFactory asks it when creating the service.
 */
package kd.bos.devportal.script.npm.gpt.service;

public interface GPTRecomendQaService {

    /** Whether the request text is better served by the recommended class. */
    boolean isRecomendQa(String context);

    /** The GPTService class to use instead. */
    Class recomendQaClass();
}
