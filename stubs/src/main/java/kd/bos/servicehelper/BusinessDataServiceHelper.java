/* Stands in for the host platform: loads and saves data entities (kd.bos.stub.Store on the one database). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Entities;
import kd.bos.stub.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Entities.type(entityName));
    }

    /** The data entity of a primary key; one that does not exist is the ORM's "data not exist" error. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject obj = Store.loadById(entityName, pk, selectProperties);
        if (obj == null) {
            throw new KDException(new ErrorCode("bos.orm.read.dataNotExist", "%s: no data of id %s"), entityName, pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName(), null);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entityName, selectProperties, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Unlike the platform's cached read, this stub keeps no cache and reads the store on every
     * call, so a row saved a moment ago is returned at once and nothing has to be cleared after a
     * save.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.loadById(entityName, pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.loadById(entityName, pk, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, selectProperties, filters, null, 0).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(entityName, selectProperties, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)}, null, 0).toArray(new DynamicObject[0]);
    }

    /**
     * Like the single reads, the map-returning "FromCache" loads in this stub go to the store on
     * every call rather than through a cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(Store.load(entityName, null, filters, null, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(Store.load(entityName, selectProperties, filters, null, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byId(Store.load(entityName, selectProperties, filters, orderBy, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(Store.load(entityName, null, new QFilter[]{new QFilter("id", "in", pks)}, null, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }

    public static OperationResult delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
        return new OperationResult();
    }
}
