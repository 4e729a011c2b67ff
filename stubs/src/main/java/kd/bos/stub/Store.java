/*
 * Host stand-in: the entity store. It loads, queries, saves and deletes data entities of the
 * entities in entities.json on the tables of the one database, turning QFilters into SQL.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final int REF_DEPTH = 2;

    private Store() {
    }

    // ---- conditions

    /** The SQL condition of filters on an entity's table under an alias; values go to params. */
    public static String where(String entity, String alias, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add(cond(entity, alias, f, params));
                }
            }
        }
        return parts.isEmpty() ? "1=1" : String.join(" and ", parts);
    }

    private static String cond(String entity, String alias, QFilter f, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(single(entity, alias, f, params));
        for (Object[] n : f.getNests()) {
            sb.append(' ').append(n[0]).append(' ').append(cond(entity, alias, (QFilter) n[1], params));
        }
        return sb.append(')').toString();
    }

    private static String single(String entity, String alias, QFilter f, List<Object> params) {
        String cp = f.getCP().trim().toLowerCase();
        String path = f.getProperty().trim();
        Object value = f.getValue();
        MainEntityType type = Entities.type(entity);
        String seg = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        IDataEntityProperty p = type.getProperty(seg);
        if (p instanceof MulBasedataProp) {
            List<Object> inner = new ArrayList<>();
            String c = compare("m.fbasedataid", cp, value, inner);
            params.addAll(inner);
            return "exists (select 1 from " + ((DynamicProperty) p).getAlias() + " m where m.fid = " + alias + ".fid and " + c + ")";
        }
        String expr = column(entity, alias, path, params);
        return compare(expr, cp, value, params);
    }

    private static String compare(String expr, String cp, Object value, List<Object> params) {
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return expr + " " + cp;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            for (Object v : values) {
                params.add(sqlValue(v));
            }
            return expr + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return expr + ("=".equals(cp) ? " is null" : " is not null");
        }
        if (value instanceof String && ((String) value).endsWith(" ") && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            // the host's database ignores trailing blanks when comparing text: a saved "" is found by " "
            params.add(((String) value).stripTrailing());
            return "rtrim(" + expr + ") " + cp + " ?";
        }
        params.add(sqlValue(value));
        return expr + " " + ("ftlike".equals(cp) ? "like" : cp) + " ?";
    }

    static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> one = new ArrayList<>();
        if (value != null) {
            one.add(value);
        }
        return one;
    }

    static Object sqlValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static int aliasSeq;

    /** The SQL expression of a property path ("name", "bizcloud", "bizcloud_id", "bizcloud.number"). */
    static String column(String entity, String alias, String path, List<Object> params) {
        MainEntityType type = Entities.type(entity);
        String seg = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        String rest = path.contains(".") ? path.substring(path.indexOf('.') + 1) : null;
        if (seg.toLowerCase().endsWith("_id") && type.getProperty(seg) == null) {
            seg = seg.substring(0, seg.length() - 3);
            rest = "id";
        }
        if ("id".equalsIgnoreCase(seg)) {
            return alias + ".fid";
        }
        IDataEntityProperty p = type.getProperty(seg);
        if (p == null) {
            throw new IllegalArgumentException("entity " + entity + " has no property " + seg);
        }
        String col = ((DynamicProperty) p).getAlias();
        if (p instanceof MuliLangTextProp) {
            params.add(Lang.get().name());
            return "(select l." + col + " from " + type.getAlias() + "_l l where l.fid = " + alias + ".fid and l.flocaleid = ?)";
        }
        if (p instanceof BasedataProp && rest != null && !"id".equalsIgnoreCase(rest)) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            String a = "r" + (++aliasSeq);
            return "(select " + column(ref, a, rest, params) + " from " + Entities.table(ref) + " " + a + " where " + a + ".fid = "
                    + alias + "." + col + ")";
        }
        return alias + "." + col;
    }

    // ---- loading

    /** The type holding the selected top-level properties (all when the list is blank). */
    public static DynamicObjectType selected(String entity, String select) {
        MainEntityType full = Entities.type(entity);
        if (select == null || select.isBlank() || "*".equals(select.trim())) {
            return full;
        }
        MainEntityType t = new MainEntityType(entity);
        t.setAlias(full.getAlias());
        t.addProperty(full.getPrimaryKey());
        for (String s : select.split(",")) {
            String name = s.trim().split("\\s+")[0];
            name = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            if (name.toLowerCase().endsWith("_id") && full.getProperty(name) == null) {
                name = name.substring(0, name.length() - 3);
            }
            IDataEntityProperty p = full.getProperty(name);
            if (p != null && t.getProperty(name) == null) {
                t.getProperties().add(p);
            }
        }
        return t;
    }

    public static List<DynamicObject> load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String table = Entities.table(entity);
        String sql = "select " + (top > 0 ? "top " + top + " " : "") + "a.* from " + table + " a where " + where(entity, "a", filters, params)
                + (orderBy == null || orderBy.isBlank() ? " order by a.fid" : " order by " + order(entity, orderBy, params));
        DynamicObjectType t = selected(entity, select);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : Database.rows(sql, params.toArray())) {
            list.add(read(t, row, 0));
        }
        return list;
    }

    private static String order(String entity, String orderBy, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (String s : orderBy.split(",")) {
            String[] w = s.trim().split("\\s+");
            parts.add(column(entity, "a", w[0], params) + (w.length > 1 ? " " + w[1] : ""));
        }
        return String.join(",", parts);
    }

    public static DynamicObject loadById(String entity, Object id, String select) {
        if (id == null || !Entities.exists(entity)) {
            return null;
        }
        List<DynamicObject> list = load(entity, select, new QFilter[]{new QFilter("id", "=", id(entity, id))}, null, 0);
        return list.isEmpty() ? null : list.get(0);
    }

    /** An id in the entity's id type. */
    public static Object id(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (Entities.stringId(entity)) {
            return id.toString();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static DynamicObject read(DynamicObjectType t, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(t);
        String entity = t.getName();
        Object id = row.get("fid");
        obj.set("id", id);
        for (IDataEntityProperty p : t.getProperties()) {
            String col = ((DynamicProperty) p).getAlias().toLowerCase();
            if ("id".equals(p.getName())) {
                continue;
            }
            if (p instanceof MuliLangTextProp) {
                LocaleString s = new kd.bos.dataentity.entity.OrmLocaleValue();
                for (Map<String, Object> l : Database.rows("select flocaleid, " + col + " from " + t.getAlias() + "_l where fid = ?", id)) {
                    if (l.get(col) != null) {
                        s.put((String) l.get("flocaleid"), l.get(col).toString());
                    }
                }
                obj.set(p.getName(), s);
            } else if (p instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) p;
                DynamicObjectCollection rows = new DynamicObjectCollection(mp.getItemType(), obj);
                for (Map<String, Object> m : Database.rows("select fpkid, fbasedataid from " + mp.getAlias() + " where fid = ? order by fpkid", id)) {
                    DynamicObject item = new DynamicObject(mp.getItemType());
                    item.set("pkid", m.get("fpkid"));
                    item.set("fbasedataid", reference(mp.getBaseEntityId(), m.get("fbasedataid"), depth + 1));
                    rows.add(item);
                }
                obj.set(p.getName(), rows);
            } else if (p instanceof EntryProp) {
                EntryProp ep = (EntryProp) p;
                DynamicObjectCollection rows = new DynamicObjectCollection(ep.getItemType(), obj);
                for (Map<String, Object> r : Database.rows("select * from " + ep.getAlias() + " where fid = ? order by fseq", id)) {
                    r.put("fid", r.get("fentryid"));
                    DynamicObject item = read(ep.getItemType(), r, depth);
                    item.setParent(obj);
                    rows.add(item);
                }
                obj.set(p.getName(), rows);
            } else if (p instanceof BasedataProp) {
                obj.set(p.getName(), reference(((BasedataProp) p).getBaseEntityId(), row.get(col), depth + 1));
            } else {
                obj.set(p.getName(), fromColumn(p, row.get(col)));
            }
        }
        obj.setFromDatabase(true);
        return obj;
    }

    private static DynamicObject reference(String entity, Object id, int depth) {
        if (id == null || "".equals(id) || "0".equals(id.toString()) || !Entities.exists(entity)) {
            return null;
        }
        Object key = id(entity, id);
        if (depth > REF_DEPTH) {
            DynamicObject stub = new DynamicObject(Entities.type(entity));
            stub.set("id", key);
            return stub;
        }
        List<Map<String, Object>> rows = Database.rows("select * from " + Entities.table(entity) + " where fid = ?", key);
        return rows.isEmpty() ? null : read(Entities.type(entity), rows.get(0), depth);
    }

    private static Object fromColumn(IDataEntityProperty p, Object v) {
        if (p instanceof BooleanProp) {
            return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
        }
        if (v == null) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        if (p instanceof IntegerProp && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (p instanceof LongProp && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.sql.Timestamp) {
            return new java.util.Date(((java.sql.Timestamp) v).getTime());
        }
        return v;
    }

    /** Flat rows of the selected paths ("a.b as x"): references give their id, texts the current language. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String s : select.split(",")) {
            String[] w = s.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                columns.put(w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : w[0], w[0]);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.keySet().forEach(k -> rowType.registerSimpleProperty(k, Object.class, null));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : load(entity, null, filters, orderBy, top)) {
            DynamicObject r = new DynamicObject(rowType);
            columns.forEach((k, path) -> r.set(k, path(obj, path)));
            rows.add(r);
        }
        return rows;
    }

    /** The value at a path of a data entity, as a flat query gives it. */
    public static Object path(DynamicObject obj, String path) {
        Object v = obj;
        for (String seg : path.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(seg);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static List<Object> ids(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : Database.rows("select a.fid from " + Entities.table(entity) + " a where " + where(entity, "a", filters, params),
                params.toArray())) {
            ids.add(r.get("fid"));
        }
        return ids;
    }

    // ---- saving and deleting

    public static Object newId(String entity) {
        return Entities.stringId(entity) ? UUID.randomUUID().toString().replace("-", "").substring(0, 16) : Database.newId();
    }

    private static boolean emptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    /** Inserts or updates a data entity (only the properties its type holds), with its texts, rows and multi-selects. */
    public static void save(DynamicObject obj) {
        DynamicObjectType t = obj.getDataEntityType();
        String entity = t.getName();
        if (emptyId(obj.getPkValue())) {
            obj.set("id", newId(entity));
        }
        Object id = id(entity, obj.getPkValue());
        boolean exists = !Database.rows("select fid from " + Entities.table(entity) + " where fid = ?", id).isEmpty();
        writeRow(t, Entities.table(entity), "fid", id, null, 0, obj, exists);
        obj.setFromDatabase(true);
    }

    private static void writeRow(DynamicObjectType t, String table, String idColumn, Object id, Object parentId, int seq, DynamicObject obj,
            boolean exists) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            String col = ((DynamicProperty) p).getAlias();
            if ("id".equals(p.getName()) || p instanceof MuliLangTextProp || p instanceof MulBasedataProp || p instanceof EntryProp) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (p instanceof BasedataProp) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v != null ? v : obj.get(p.getName() + "_id");
                v = v == null ? null : v.toString();
            }
            cols.add(col);
            vals.add(sqlValue(v));
        }
        if (exists) {
            if (!cols.isEmpty()) {
                vals.add(id);
                Database.execute("update " + table + " set " + String.join(" = ?, ", cols) + " = ? where " + idColumn + " = ?", vals.toArray());
            }
        } else {
            cols.add(0, idColumn);
            vals.add(0, id);
            if (parentId != null) {
                cols.add("fid");
                vals.add(parentId);
                cols.add("fseq");
                vals.add(seq);
            }
            Database.execute("insert into " + table + " (" + String.join(",", cols) + ") values ("
                    + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
        Object ownerId = id;
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp && parentId == null) {
                String col = ((DynamicProperty) p).getAlias();
                Object v = obj.get(p.getName());
                LocaleString s = v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
                for (Map.Entry<String, String> e : s.entrySet()) {
                    List<Map<String, Object>> l = Database.rows("select fpkid from " + table + "_l where fid = ? and flocaleid = ?", ownerId, e.getKey());
                    if (l.isEmpty()) {
                        Database.execute("insert into " + table + "_l (fpkid, fid, flocaleid, " + col + ") values (?,?,?,?)",
                                UUID.randomUUID().toString(), ownerId, e.getKey(), e.getValue());
                    } else {
                        Database.execute("update " + table + "_l set " + col + " = ? where fpkid = ?", e.getValue(), l.get(0).get("fpkid"));
                    }
                }
            } else if (p instanceof MulBasedataProp) {
                String mt = ((DynamicProperty) p).getAlias();
                Database.execute("delete from " + mt + " where fid = ?", ownerId);
                for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                    Object ref = item.get("fbasedataid_id");
                    Database.execute("insert into " + mt + " (fpkid, fid, fbasedataid) values (?,?,?)", Database.newId(), ownerId,
                            ref == null ? null : ref.toString());
                }
            } else if (p instanceof EntryProp) {
                EntryProp ep = (EntryProp) p;
                Database.execute("delete from " + ep.getAlias() + " where fid = ?", ownerId);
                int i = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (emptyId(row.getPkValue())) {
                        row.set("id", Database.newId());
                    }
                    writeRow(ep.getItemType(), ep.getAlias(), "fentryid", row.getPkValue(), ownerId, i++, row, false);
                }
            }
        }
    }

    /** Deletes data entities by id, with their texts, rows and multi-selects. */
    public static int delete(String entity, Object[] ids) {
        MainEntityType t = Entities.type(entity);
        int n = 0;
        for (Object raw : ids) {
            Object id = id(entity, raw);
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof MulBasedataProp || p instanceof EntryProp) {
                    Database.execute("delete from " + ((DynamicProperty) p).getAlias() + " where fid = ?", id);
                }
            }
            if (t.getProperties().stream().anyMatch(p -> p instanceof MuliLangTextProp)) {
                Database.execute("delete from " + t.getAlias() + "_l where fid = ?", id);
            }
            n += Database.execute("delete from " + t.getAlias() + " where fid = ?", id);
        }
        return n;
    }
}
