/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class);
    }

    public ComboProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
