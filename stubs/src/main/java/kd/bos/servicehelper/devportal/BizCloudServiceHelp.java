/* Stands in for the host platform: the cloud records (bos_devportal_bizcloud). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Store;

public final class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    /** The cloud of an app (id, number, name, isv), or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = appId == null ? null : Store.loadById(MetaStore.APP, appId, "bizcloud");
        Object cloudId = app == null ? null : app.get("bizcloud_id");
        return cloudId == null ? null : Store.loadById("bos_devportal_bizcloud", cloudId, "id,number,name,isv");
    }
}
