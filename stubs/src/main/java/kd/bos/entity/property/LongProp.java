/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name, Object defaultValue) {
        super(name, Long.class, defaultValue);
    }
}
