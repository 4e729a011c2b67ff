package kd.bos.devportal.business.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The developer portal's governance settings and the permissions users hold. The settings are
 * parameters of the development platform app: "dev_permission" (true/false) and
 * "dev_governance_mode" ("centred", "apart", ...). A user holds the apps and business clouds of
 * their bos_app_isolation rows.
 */
public class DevportalVerify {
    private static final String DEV_PLATFORM_APP_ID = "83bfebc800003dac";
    private static final String GOVERNANCE_MODE = "dev_governance_mode";
    /** The governance mode in which every developer manages their own permissions (isolation on). */
    private static final String APART = "apart";
    private static final String ISOLATION = "bos_app_isolation";

    /** A parameter of the development platform app: "true"/"false" as a Boolean, other values as stored, null when unset. */
    public static Object getParameter(String key) {
        IParameterHelperService service = (IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class);
        AppParam appParam = new AppParam();
        appParam.setAppId(DEV_PLATFORM_APP_ID);
        appParam.setOrgId(service.getParamRootOrgId());
        appParam.setViewType("15");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return value;
    }

    /** Whether the governance isolation switch is on (mode "apart"). */
    public static boolean isApart() {
        return APART.equals(getParameter(GOVERNANCE_MODE));
    }

    /** The ids of the apps the user holds. */
    public static Set<String> getAppByUser(long userId) {
        return held(userId, "app", "isolationapp");
    }

    /** The ids of the business clouds the user holds. */
    public static Set<String> getCloudByUser(long userId) {
        return held(userId, "cloud", "isolationcloud");
    }

    /** Read from the user's rows; kept in DevportalCache while a governance mode is set. */
    private static Set<String> held(long userId, String kind, String field) {
        Object mode = getParameter(GOVERNANCE_MODE);
        Set<String> ids = mode == null ? null : DevportalCache.getPermission(mode.toString(), kind, userId);
        if (ids != null) {
            return ids;
        }
        ids = new LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ISOLATION, field, new QFilter[]{new QFilter("account", "=", userId)})) {
            for (DynamicObject item : row.getDynamicObjectCollection(field)) {
                Object id = item.get("fbasedataid_id");
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        }
        if (mode != null) {
            DevportalCache.putPermission(mode.toString(), kind, userId, ids);
        }
        return ids;
    }

    /** The app an action of the app list is about: its "bizappid" argument. */
    public static String getBizAppId(JSONObject arg) {
        return arg == null ? null : arg.getString("bizappid");
    }

    /** The message shown to a developer who does not hold the app. */
    public static String getNoPermissionTip() {
        return ResManager.loadKDString("您没有该应用的开发权限，请联系管理员。", "DevportalVerify_0", "bos-devportal-plugin");
    }

    /** The message shown to a developer who does not hold the business cloud. */
    public static String getNoCloudPermissionTip() {
        return ResManager.loadKDString("您没有该业务云的开发权限，请联系管理员。", "DevportalVerify_1", "bos-devportal-plugin");
    }
}
