/* Stands in for the host platform: a typed SQL parameter; parameters bind in order to the statement's "?". */
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
