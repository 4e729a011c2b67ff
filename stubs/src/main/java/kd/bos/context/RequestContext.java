/* Stands in for the host platform: the current request's user, language and tenant; the user comes from the setting "user.id". */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("user.id", "100000"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return System.getProperty("user.name.portal", "user" + getUserId());
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getTenantId() {
        return System.getProperty("tenant.id", "devportal");
    }

    public String getClientFullContextPath() {
        return System.getProperty("context.path", "http://127.0.0.1:8080/ierp/");
    }
}
