/* Stands in for the host platform: the service registry under its other name (see ServiceFactory). */
package kd.bos.service;

import kd.bos.stub.Host;

public final class ServiceSvcFactory {
    private ServiceSvcFactory() {
    }

    public static Object getService(Class<?> type) {
        return Host.service(type);
    }
}
