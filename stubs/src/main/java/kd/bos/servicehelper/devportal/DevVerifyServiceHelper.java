/*
 * Stands in for the host platform: the developer portal's checks. Page locks are rows of bos_app_locking.
 * App and cloud permissions are the current user's bos_app_isolation rows (admin, isolationapp,
 * isolationcloud); they are checked only when the development platform's parameter "dev_permission" is
 * true. An OEM environment is the setting "env.oem".
 */
package kd.bos.servicehelper.devportal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Entities;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Store;
import kd.bos.stub.service.IParameterHelperServiceImpl;

public final class DevVerifyServiceHelper {
    private static final String LOCK = "bos_app_locking";
    private static final String ISOLATION = "bos_app_isolation";

    private DevVerifyServiceHelper() {
    }

    /** The account holding the lock of a page, or null when it is not locked. */
    public static String getLockInfo(String formNumber) {
        List<DynamicObject> rows = Store.load(LOCK, "account", new QFilter[]{new QFilter("formnumber", "=", formNumber)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0).getString("account");
    }

    public static void deleteLock(String formNumber) {
        Store.delete(LOCK, Store.ids(LOCK, new QFilter[]{new QFilter("formnumber", "=", formNumber)}).toArray());
    }

    public static boolean isOEMEnv() {
        return Boolean.getBoolean("env.oem");
    }

    /** The development platform's parameter dev_permission (a t_bas_appparam row of the root organization). */
    private static boolean devPermission() {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setOrgId(new IParameterHelperServiceImpl().getParamRootOrgId());
        param.setViewType("15");
        return "true".equals(SystemParamServiceHelper.loadAppParameterFromCache(param, "dev_permission"));
    }

    private static List<DynamicObject> isolation(long userId) {
        if (!Entities.exists(ISOLATION)) {
            return List.of();
        }
        return Store.load(ISOLATION, null, new QFilter[]{new QFilter("account", "=", userId)}, null, 0);
    }

    private static Set<String> refs(List<DynamicObject> rows, String key) {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            for (DynamicObject item : row.getDynamicObjectCollection(key)) {
                Object id = item.get("fbasedataid_id");
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        }
        return ids;
    }

    public static Set<String> getPermissionAppByUser(long userId) {
        return refs(isolation(userId), "isolationapp");
    }

    public static Set<String> getPermissionCloudByUser(long userId) {
        return refs(isolation(userId), "isolationcloud");
    }

    /** Whether the current user may work on the app (an item such as "ADDNEW" names the action). */
    public static boolean verifyPermission(String item, String appId) {
        if (!devPermission()) {
            return true;
        }
        List<DynamicObject> rows = isolation(RequestContext.get().getCurrUserId());
        if (rows.stream().anyMatch(r -> r.getBoolean("admin")) || refs(rows, "isolationapp").contains(appId)) {
            return true;
        }
        DynamicObject app = appId == null ? null : Store.loadById(MetaStore.APP, appId, "bizcloud");
        Object cloudId = app == null ? null : app.get("bizcloud_id");
        return cloudId != null && refs(rows, "isolationcloud").contains(cloudId.toString());
    }

    /** Whether the current user may work on the cloud ("verifyCloud"). */
    public static boolean verifyPermission(String item, String cloudId, String type) {
        if (!devPermission()) {
            return true;
        }
        List<DynamicObject> rows = isolation(RequestContext.get().getCurrUserId());
        return rows.stream().anyMatch(r -> r.getBoolean("admin")) || refs(rows, "isolationcloud").contains(cloudId);
    }
}
