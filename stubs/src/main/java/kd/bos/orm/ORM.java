/* Stands in for the host platform: the ORM's id generator and data-entity factory. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Database;
import kd.bos.stub.Entities;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Database.newId();
    }

    /** Flat rows of the selected fields of an entity, filtered and ordered. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Entities.type(entityName));
    }
}
