/*
 * Stands in for the host platform: the bill types of a form, rows of the entity bos_billtype
 * (table t_bas_billtype) whose billformid is the form's number.
 */
package kd.bos.servicehelper.billtype;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class BillTypeServiceHelper {
    private BillTypeServiceHelper() {
    }

    /** The form's bill types by id (in number order), limited by the filter when one is given. */
    public static Map<Object, DynamicObject> getBillTypeObject(String formNumber, QFilter filter) {
        Map<Object, DynamicObject> types = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("billformid", "=", formNumber), filter};
        for (DynamicObject row : Store.load("bos_billtype", null, filters, "number", 0)) {
            types.put(row.getPkValue(), row);
        }
        return types;
    }
}
