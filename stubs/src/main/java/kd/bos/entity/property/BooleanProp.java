/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    public BooleanProp(String name, Object defaultValue) {
        super(name, Boolean.class, defaultValue);
    }
}
