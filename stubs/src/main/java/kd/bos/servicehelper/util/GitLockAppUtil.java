/* Stands in for the host platform: the app and function group look-ups of page locks. */
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Store;

public final class GitLockAppUtil {
    private GitLockAppUtil() {
    }

    public static AppFunctionPacketElement getFunctionById(String bizAppId, String bizUnitId) {
        return AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
    }

    /** The app's row (number, name), or null. */
    public static DynamicObject getAppInfo(String bizAppId) {
        return bizAppId == null ? null : Store.loadById(MetaStore.APP, bizAppId, "number,name");
    }
}
