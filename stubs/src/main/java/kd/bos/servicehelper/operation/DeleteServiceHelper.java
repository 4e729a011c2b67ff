/* Stands in for the host platform: deletes data entities (kd.bos.stub.Store on the one database). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, Store.ids(entityName, filters).toArray());
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
