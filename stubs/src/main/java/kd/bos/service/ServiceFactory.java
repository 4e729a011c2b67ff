/*
 * Stands in for the host platform: the service registry. A service is what was registered with
 * kd.bos.stub.Host.register, else the implementation the project names in services.properties, else
 * the stand-in implementation named kd.bos.stub.service.<Name>Impl.
 */
package kd.bos.service;

import kd.bos.stub.Host;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return Host.service(type);
    }

    public static Object getService(String name) {
        try {
            return Host.service(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
