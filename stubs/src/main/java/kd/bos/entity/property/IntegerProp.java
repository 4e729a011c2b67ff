/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public IntegerProp(String name, Object defaultValue) {
        super(name, Integer.class, defaultValue);
    }
}
