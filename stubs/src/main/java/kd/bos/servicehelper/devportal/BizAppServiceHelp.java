/* Stands in for the host platform: the app records (bos_devportal_bizapp). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** Every app: id, number, name, bizcloud, type, masterid, parentid, in app order. */
    public static DynamicObjectCollection getAllBizApps() {
        return Store.query("bos_devportal_bizapp", "id,number,name,bizcloud,type,masterid,parentid,sequence", null, "sequence,number", 0);
    }
}
