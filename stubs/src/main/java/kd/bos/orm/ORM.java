/* Stands in for the host platform: the ORM's id generator and data-entity factory. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Database;
import kd.bos.stub.Entities;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Database.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newId();
        }
        return ids;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Entities.type(entityName));
    }
}
