/*
 * The Git account of a session: kept in the session the id names, the password encoded.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.session.SessionDAOFactory;

public class UserCacheInfo {

    private static final String KEY = "gituserinfo";

    /** {"username": ..., "password": <encoded>} of the session, or null when nobody logged in. */
    public JSONObject getUserInfo(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        String info = SessionDAOFactory.getSessionDAO(sessionId).getAttribute(KEY);
        return StringUtils.isBlank(info) ? null : JSON.parseObject(info);
    }

    /** Keeps the account of a session after a login. */
    public void putUserInfo(String sessionId, String userName, String passWord) {
        JSONObject info = new JSONObject();
        info.put("username", userName);
        info.put("password", Encrypters.encode(passWord));
        SessionDAOFactory.getSessionDAO(sessionId).setAttribute(KEY, info.toJSONString());
    }
}
