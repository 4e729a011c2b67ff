/* Stands in for the host platform: a forward-only set of rows from a query. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    /** The rows of flat query results. */
    public static DataSet of(List<DynamicObject> objs) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : objs) {
            rows.add(new Row(o.values()));
        }
        return new DataSet(rows);
    }

    /** The rows of SQL results (maps of lower-case column to value). */
    public static DataSet ofMaps(List<Map<String, Object>> maps) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            rows.add(new Row(new LinkedHashMap<>(m)));
        }
        return new DataSet(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /** Counts the rows not read yet whose field is not null (each value once when distinct); the rows are read. */
    public int count(String field, boolean distinct) {
        java.util.Set<Object> seen = new java.util.HashSet<>();
        int n = 0;
        while (rows.hasNext()) {
            Object v = rows.next().get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
    }
}
