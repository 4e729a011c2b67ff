/* Stands in for the host platform: a field of an entity, stored in a column. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public DecimalProp(String name, Object defaultValue) {
        super(name, java.math.BigDecimal.class, defaultValue);
    }
}
