/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }

    public TextProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
