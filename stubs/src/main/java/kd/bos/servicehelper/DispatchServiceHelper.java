/*
 * Stands in for the host platform: calls a service of an app's micro-service by name. The service
 * "<Name>" is the stand-in kd.bos.stub.service.<Name>Impl (made once); the method is found by name
 * and number of arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        Object service = SERVICES.computeIfAbsent(serviceName, name -> {
            try {
                return Class.forName("kd.bos.stub.service." + name + "Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no service " + name + " in app " + appId, e);
            }
        });
        int n = paras == null ? 0 : paras.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + n + " argument(s) in service " + serviceName);
    }
}
