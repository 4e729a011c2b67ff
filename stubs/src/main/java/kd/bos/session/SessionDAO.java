/* Stands in for the host platform: one session's attributes, kept as rows of t_stub_session in the one database. */
package kd.bos.session;

import java.util.List;
import java.util.Map;

import kd.bos.stub.Database;

public class SessionDAO {
    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    public void setAttribute(String key, String value) {
        Database.execute("delete from t_stub_session where fsessionid = ? and fkey = ?", sessionId, key);
        Database.execute("insert into t_stub_session (fsessionid, fkey, fvalue) values (?,?,?)", sessionId, key, value);
    }

    public String getAttribute(String key) {
        List<Map<String, Object>> rows = Database.rows("select fvalue from t_stub_session where fsessionid = ? and fkey = ?", sessionId, key);
        return rows.isEmpty() || rows.get(0).get("fvalue") == null ? null : rows.get(0).get("fvalue").toString();
    }
}
