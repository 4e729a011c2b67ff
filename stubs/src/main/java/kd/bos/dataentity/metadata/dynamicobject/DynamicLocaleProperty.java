/* Stands in for the host platform: a multilingual text property of a dynamic entity type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty() {
        setPropertyType(LocaleString.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, LocaleString.class, null);
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new LocaleString();
    }
}
