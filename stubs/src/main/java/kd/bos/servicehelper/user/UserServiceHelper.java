/* Stands in for the host platform: users and user types, rows of the entities bos_user and bos_usertype. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class UserServiceHelper {
    /** The ids of the user types; disabled ones (enable = "0") only when asked for. */
    public static List<Long> getAllUserType(boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : Store.load("bos_usertype", "enable", null, null, 0)) {
            if (includeDisabled || !"0".equals(t.getString("enable"))) {
                ids.add(t.getLong("id"));
            }
        }
        return ids;
    }

    /** A user's id, number and name, or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<DynamicObject> users = Store.load("bos_user", "number,name", new QFilter[]{new QFilter("id", "=", userId)}, null, 0);
        if (users.isEmpty()) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        info.put("number", users.get(0).get("number"));
        info.put("name", users.get(0).get("name"));
        return info;
    }
}
