/* Stands in for the host platform: a multilingual text field; its values are kept per language in the table's _l table. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
    }

    public MuliLangTextProp(String name) {
        super(name, LocaleString.class, null);
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new kd.bos.dataentity.entity.OrmLocaleValue();
    }
}
