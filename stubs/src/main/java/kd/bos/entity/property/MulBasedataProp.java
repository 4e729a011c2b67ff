/* Stands in for the host platform: references to several entities of another type; each row holds one as "fbasedataid". */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.registerSimpleProperty("pkid", Object.class, null).setPrimaryKey(true);
        t.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return t;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The ids of the referenced entities of the rows. */
    public List<Object> getRefBasedataPkValues(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object id = row.get("fbasedataid_id");
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
