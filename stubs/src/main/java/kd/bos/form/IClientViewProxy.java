/* Stands in for the host platform: the page's channel to the browser; an action sent to the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    /** Calls a method of a control on the client. */
    void invokeControlMethod(String key, String methodName, Object... args);
}
