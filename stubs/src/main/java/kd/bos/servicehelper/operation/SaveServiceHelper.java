/* Stands in for the host platform: saves data entities (kd.bos.stub.Store on the one database). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
