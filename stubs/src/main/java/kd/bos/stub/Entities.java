/*
 * Host stand-in: the entities the code reads and writes, from entities.json. An entity has a table
 * ("table"), an id type ("idType": "long" or "string"), fields and entries. A field's column is "f" +
 * its key unless "column" says otherwise; a multilingual field lives in <table>_l (fpkid, fid,
 * flocaleid, columns); a multi-select field in its own "table" (fpkid, fid, fbasedataid); an entry in its
 * "table" (fentryid, fid, fseq, columns).
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Entities {
    private static JSONObject all;
    private static final Map<String, MainEntityType> types = new LinkedHashMap<>();

    private Entities() {
    }

    static synchronized JSONObject all() {
        if (all == null) {
            try (InputStream in = Entities.class.getClassLoader().getResourceAsStream("entities.json")) {
                all = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    public static boolean exists(String entity) {
        return entity != null && all().containsKey(entity);
    }

    public static JSONObject def(String entity) {
        JSONObject d = all().getJSONObject(entity);
        if (d == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return d;
    }

    public static String table(String entity) {
        return def(entity).getString("table");
    }

    public static boolean stringId(String entity) {
        return "string".equals(def(entity).getString("idType"));
    }

    private static JSONObject field(JSONObject fields, String key) {
        Object f = fields == null ? null : fields.get(key);
        return f == null ? null : f instanceof JSONObject ? (JSONObject) f : new JSONObject(Map.of("type", f));
    }

    /** The runtime type of an entity. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = types.get(entity);
        if (t == null) {
            JSONObject d = def(entity);
            t = new MainEntityType(entity);
            t.setAlias(d.getString("table"));
            fill(t, d.getJSONObject("fields"), stringId(entity));
            JSONObject entries = d.getJSONObject("entries");
            if (entries != null) {
                for (String e : entries.keySet()) {
                    JSONObject ed = entries.getJSONObject(e);
                    DynamicObjectType rowType = new DynamicObjectType(e);
                    rowType.setAlias(ed.getString("table"));
                    fill(rowType, ed.getJSONObject("fields"), false);
                    ((DynamicProperty) rowType.getProperty("id")).setAlias("fentryid");
                    t.addProperty(new EntryProp(e, rowType)).setAlias(ed.getString("table"));
                }
            }
            types.put(entity, t);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject fields, boolean stringId) {
        t.addProperty(stringId ? new TextProp("id", null) : new LongProp("id", 0L)).setPrimaryKey(true);
        ((DynamicProperty) t.getProperty("id")).setAlias("fid");
        if (fields != null) {
            for (String key : fields.keySet()) {
                t.addProperty(property(key, field(fields, key)));
            }
        }
    }

    /** A property for a field definition ({"type", "entity", "column", "table", "default"}). */
    public static DynamicProperty property(String key, JSONObject f) {
        String type = f.getString("type") == null ? "text" : f.getString("type");
        Object def = f.get("default");
        DynamicProperty p;
        switch (type) {
            case "multilang":
                p = new MuliLangTextProp(key);
                break;
            case "basedata":
                p = new BasedataProp(key, f.getString("entity"));
                break;
            case "creater":
                p = new kd.bos.entity.property.CreaterProp(key, f.getString("entity"));
                break;
            case "mulbasedata":
                p = new MulBasedataProp(key, f.getString("entity"));
                p.setAlias(f.getString("table"));
                return p;
            case "integer":
                p = new IntegerProp(key, def == null ? 0 : ((Number) def).intValue());
                break;
            case "long":
                p = new LongProp(key, def == null ? 0L : ((Number) def).longValue());
                break;
            case "decimal":
                p = new DecimalProp(key, def == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(def.toString()));
                break;
            case "boolean":
                p = new BooleanProp(key, def != null && Boolean.parseBoolean(def.toString()));
                break;
            case "date":
                p = new DateTimeProp(key, null);
                break;
            case "combo":
                p = new ComboProp(key, def == null ? null : def.toString());
                break;
            default:
                p = new TextProp(key, def == null ? "" : def.toString());
        }
        if (f.getString("column") != null) {
            p.setAlias(f.getString("column"));
        }
        return p;
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof IntegerProp) {
            return "INT";
        }
        if (p instanceof LongProp) {
            return "BIGINT";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1)";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(23,10)";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        if (p instanceof BasedataProp) {
            return "VARCHAR(64)";
        }
        return "VARCHAR(4000)";
    }

    /** The tables and columns of every entity, made if missing. */
    static List<String> ddl() {
        List<String> sql = new ArrayList<>();
        for (String entity : all().keySet()) {
            MainEntityType t = type(entity);
            table(sql, t.getAlias(), stringId(entity) ? "VARCHAR(64)" : "BIGINT", null, t);
        }
        return sql;
    }

    private static void table(List<String> sql, String table, String idType, String parentColumns, DynamicObjectType t) {
        sql.add("CREATE TABLE IF NOT EXISTS " + table + " (fid " + idType + " NOT NULL"
                + (parentColumns == null ? ", PRIMARY KEY (fid)" : parentColumns) + ")");
        boolean hasLocale = false;
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("id".equals(p.getName())) {
                continue;
            }
            if (p instanceof MuliLangTextProp) {
                if (!hasLocale) {
                    sql.add("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR(64) NOT NULL, fid " + idType
                            + " NOT NULL, flocaleid VARCHAR(20), PRIMARY KEY (fpkid))");
                    hasLocale = true;
                }
                sql.add("ALTER TABLE " + table + "_l ADD COLUMN IF NOT EXISTS " + dp.getAlias() + " VARCHAR(4000)");
            } else if (p instanceof MulBasedataProp) {
                sql.add("CREATE TABLE IF NOT EXISTS " + dp.getAlias() + " (fpkid BIGINT NOT NULL, fid " + idType
                        + " NOT NULL, fbasedataid VARCHAR(64), PRIMARY KEY (fpkid))");
            } else if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                table(sql, dp.getAlias(), idType, ", fentryid BIGINT NOT NULL, fseq INT, PRIMARY KEY (fentryid)", rowType);
            } else {
                sql.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + dp.getAlias() + " " + sqlType(p));
            }
        }
    }
}
