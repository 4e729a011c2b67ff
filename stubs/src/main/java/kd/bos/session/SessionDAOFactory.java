/* Stands in for the host platform: hands out the session store of a session id. */
package kd.bos.session;

public final class SessionDAOFactory {
    private SessionDAOFactory() {
    }

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(sessionId);
    }
}
