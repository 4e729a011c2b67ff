/* Stands in for the host platform: a reference to an entity of another type (basedata), stored as its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** How a referenced entity is shown: its name, else its number, else its id. */
    public String getDisplayValue(DynamicObject value) {
        if (value == null) {
            return "";
        }
        for (String key : new String[]{"name", "number"}) {
            Object v = value.containsProperty(key) ? value.get(key) : null;
            String s = v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v == null ? null : v.toString();
            if (s != null && !s.isEmpty()) {
                return s;
            }
        }
        return String.valueOf(value.getPkValue());
    }
}
