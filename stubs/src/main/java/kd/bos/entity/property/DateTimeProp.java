/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    public DateTimeProp(String name, Object defaultValue) {
        super(name, java.util.Date.class, defaultValue);
    }
}
