/*
 * Host stand-in: the metadata store. An app's metadata lives with the app's row (bos_devportal_bizapp,
 * table t_meta_bizapp): the row's columns hold the app's own fields, the column fdata the rest of it
 * (function groups, menus, home page) as JSON; the menus are also written to t_meta_menuruntime(_l).
 * Form metadata are the rows of bos_formmeta (t_meta_formdesign). Nothing is cached: what one job
 * saves is what the next one loads.
 */
package kd.bos.stub;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;

/**
 * Apps and forms are read from and written to database rows through Store and Database. A blank id
 * or a missing row makes a loader return null. The helpers str, locale and put skip any key the
 * row's entity type does not define, so such a field reads as null and is never written. Saving an
 * app first deletes all of the app's menu runtime rows and their texts, then inserts one row per
 * menu and one text row per locale name. saveFormMetadata likewise deletes and rewrites the form's
 * entity design rows.
 */
public final class MetaStore {
    public static final String APP = "bos_devportal_bizapp";
    public static final String FORM = "bos_formmeta";
    public static final String UNITRELFORM = "bos_devportal_unitrelform";

    private MetaStore() {
    }

    private static boolean blank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    private static String str(DynamicObject row, String key) {
        if (!row.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Object v = row.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : v.toString();
    }

    private static LocaleString locale(DynamicObject row, String key) {
        Object v = row.getDataEntityType().getProperties().containsKey(key) ? row.get(key) : null;
        return v instanceof LocaleString ? LocaleString.fromMap((LocaleString) v) : v == null ? null : new LocaleString(v.toString());
    }

    private static void put(DynamicObject row, String key, Object value) {
        if (row.getDataEntityType().getProperties().containsKey(key)) {
            row.set(key, value);
        }
    }

    // ---- apps

    /** An app's metadata by its id, or null when there is no such app. */
    public static AppMetadata loadApp(String appId) {
        if (blank(appId)) {
            return null;
        }
        DynamicObject row = Store.loadById(APP, appId, null);
        if (row == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(String.valueOf(row.getPkValue()));
        meta.setNumber(str(row, "number"));
        meta.setName(locale(row, "name"));
        meta.setBizCloudID(str(row, "bizcloud") != null ? str(row, "bizcloud") : rawColumn(meta.getId(), "bizcloud"));
        meta.setDevType(str(row, "type"));
        meta.setIsv(str(row, "isv"));
        meta.setParentId(str(row, "parentid"));
        meta.setMasterId(str(row, "masterid"));
        meta.setInheritPath(str(row, "inheritpath"));
        List<Map<String, Object>> data = Database.rows("select fdata from t_meta_bizapp where fid = ?", meta.getId());
        Object json = data.isEmpty() ? null : data.get(0).get("fdata");
        JSONObject d = blank(json) ? new JSONObject() : JSON.parseObject(clob(json));
        AppElement e = d.getJSONObject("appElement") == null ? new AppElement() : d.getObject("appElement", AppElement.class);
        e.setId(meta.getId());
        e.setNumber(meta.getNumber());
        e.setName(meta.getName());
        e.setSimpleNumber(str(row, "simplenumber"));
        e.setDescription(locale(row, "description"));
        e.setDeployStatus(str(row, "deploystatus"));
        e.setVisible(str(row, "visible"));
        String mainFormId = str(row, "mainformid");
        if (mainFormId != null) {
            e.setMainFormID(mainFormId);
        }
        meta.setAppElement(e);
        if (d.getJSONArray("appFunctionPackets") != null) {
            meta.setAppFunctionPackets(new ArrayList<>(d.getJSONArray("appFunctionPackets").toJavaList(AppFunctionPacketElement.class)));
        }
        if (d.getJSONArray("appMenus") != null) {
            meta.setAppMenus(new ArrayList<>(d.getJSONArray("appMenus").toJavaList(AppMenuElement.class)));
        }
        return meta;
    }

    /** A reference's stored id when the row it names is gone. */
    private static String rawColumn(String appId, String key) {
        String col = ((DynamicProperty) Entities.type(APP).getProperty(key)).getAlias();
        List<Map<String, Object>> r = Database.rows("select " + col + " v from t_meta_bizapp where fid = ?", appId);
        return r.isEmpty() || r.get(0).get("v") == null ? null : r.get(0).get("v").toString();
    }

    /** JSON of metadata parts (shared texts written out each time). */
    public static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static String clob(Object v) {
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return v.toString();
    }

    /** Saves an app's metadata: the app's row, its JSON part and the menus' runtime rows. */
    public static void saveApp(AppMetadata meta) {
        if (blank(meta.getId())) {
            meta.setId(String.valueOf(Store.newId(APP)));
        }
        DynamicObject row = Store.loadById(APP, meta.getId(), null);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(APP));
            row.set("id", meta.getId());
        }
        AppElement e = meta.getAppElement() == null ? new AppElement() : meta.getAppElement();
        put(row, "number", meta.getNumber());
        if (meta.getName() != null) {
            put(row, "name", meta.getName());
        }
        put(row, "bizcloud", meta.getBizCloudID());
        put(row, "type", meta.getDevType());
        put(row, "isv", meta.getIsv());
        put(row, "parentid", meta.getParentId());
        put(row, "masterid", meta.getMasterId());
        put(row, "inheritpath", meta.getInheritPath());
        if (e.getSimpleNumber() != null) {
            put(row, "simplenumber", e.getSimpleNumber());
        }
        if (e.getDescription() != null) {
            put(row, "description", e.getDescription());
        }
        if (e.getDeployStatus() != null) {
            put(row, "deploystatus", e.getDeployStatus());
        }
        if (e.getVisible() != null) {
            put(row, "visible", "1".equals(e.getVisible()) || "true".equalsIgnoreCase(e.getVisible()));
        }
        if (e.getMainFormID() != null) {
            put(row, "mainformid", e.getMainFormID());
        }
        Store.save(row);
        JSONObject d = new JSONObject();
        JSONObject je = new JSONObject();
        je.put("mainFormID", e.getMainFormID());
        je.put("openType", e.getOpenType());
        je.put("homeURL", e.getHomeURL());
        d.put("appElement", je);
        d.put("appFunctionPackets", meta.getAppFunctionPackets());
        d.put("appMenus", meta.getAppMenus());
        Database.execute("update t_meta_bizapp set fdata = ? where fid = ?", json(d), meta.getId());
        Database.execute("delete from t_meta_menuruntime_l where fid in (select fid from t_meta_menuruntime where fbizappid = ?)", meta.getId());
        Database.execute("delete from t_meta_menuruntime where fbizappid = ?", meta.getId());
        for (AppMenuElement m : meta.getAppMenus()) {
            Database.execute("insert into t_meta_menuruntime (fid, fbizappid, fparentid, fseq, fformid, fdata) values (?,?,?,?,?,?)",
                    m.getId(), meta.getId(), m.getParentId(), (int) m.getSeq(), m.getFormId(), json(m));
            if (m.getName() != null) {
                for (Map.Entry<String, String> n : m.getName().entrySet()) {
                    Database.execute("insert into t_meta_menuruntime_l (fpkid, fid, flocaleid, fname) values (?,?,?,?)",
                            UUID.randomUUID().toString(), m.getId(), n.getKey(), n.getValue());
                }
            }
        }
    }

    /** Deletes an app's row, its texts and menus. */
    public static void deleteApp(String appId) {
        Database.execute("delete from t_meta_menuruntime_l where fid in (select fid from t_meta_menuruntime where fbizappid = ?)", appId);
        Database.execute("delete from t_meta_menuruntime where fbizappid = ?", appId);
        Store.delete(APP, new Object[]{appId});
    }

    public static String appNumber(String appId) {
        List<Map<String, Object>> r = blank(appId) ? List.of() : Database.rows("select fnumber from t_meta_bizapp where fid = ?", appId);
        return r.isEmpty() ? null : (String) r.get(0).get("fnumber");
    }

    // ---- forms

    /** A form's design metadata by id (a PrintMetadata for a print template), or null. */
    public static AbstractMetadata loadForm(String formId) {
        DynamicObject row = blank(formId) ? null : Store.loadById(FORM, formId, null);
        if (row == null) {
            return null;
        }
        String modelType = str(row, "modeltype");
        AbstractMetadata m = "PrintModel".equals(modelType) ? new PrintMetadata() : new FormMetadata();
        m.setId(formId);
        m.setNumber(str(row, "number"));
        m.setName(locale(row, "name"));
        m.setModelType(modelType);
        m.setBizappId(str(row, "bizappid"));
        m.setIsv(str(row, "isv"));
        m.setDevType(str(row, "type"));
        m.setParentId(str(row, "parentid"));
        m.setMasterId(str(row, "masterid"));
        m.setInheritPath(str(row, "inheritpath"));
        m.setEntityId(str(row, "basedatafield"));
        return m;
    }

    /**
     * Saves a form's metadata as its bos_formmeta row (t_meta_formdesign), enabled; a form with its
     * own entity (entity id = its id, or none) also gets its entity's design row t_meta_entitydesign
     * with its names in t_meta_entitydesign_l (not a template).
     */
    public static void saveFormMetadata(AbstractMetadata m) {
        DynamicObject row = Store.loadById(FORM, m.getId(), null);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(FORM));
            row.set("id", m.getId());
        }
        String entityId = blank(m.getEntityId()) ? m.getId() : m.getEntityId();
        put(row, "number", m.getNumber());
        put(row, "name", m.getName());
        put(row, "bizappid", m.getBizappId());
        put(row, "modeltype", m.getModelType());
        put(row, "type", m.getDevType());
        put(row, "isv", m.getIsv());
        put(row, "masterid", m.getMasterId());
        put(row, "parentid", blank(m.getParentId()) ? null : m.getParentId());
        put(row, "basedatafield", entityId);
        put(row, "inheritpath", m.getInheritPath());
        put(row, "enabled", Boolean.TRUE);
        Store.save(row);
        Database.execute("delete from t_meta_entitydesign_l where fid = ?", m.getId());
        Database.execute("delete from t_meta_entitydesign where fid = ?", m.getId());
        if (entityId.equals(m.getId())) {
            Database.execute("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fistemplate, fmodeltype, ftype, finheritpath) "
                    + "values (?,?,?,?,?,?,?)", m.getId(), m.getNumber(), m.getBizappId(), "0", m.getModelType(), m.getDevType(), m.getInheritPath());
            if (m.getName() != null) {
                for (Map.Entry<String, String> n : m.getName().entrySet()) {
                    Database.execute("insert into t_meta_entitydesign_l (fpkid, fid, fnumber, flocaleid, fname) values (?,?,?,?,?)",
                            UUID.randomUUID().toString(), m.getId(), m.getNumber(), n.getKey(), n.getValue());
                }
            }
        }
    }

    public static String formNumber(String formId) {
        List<Map<String, Object>> r = blank(formId) ? List.of() : Database.rows("select fnumber from t_meta_formdesign where fid = ?", formId);
        return r.isEmpty() ? null : (String) r.get(0).get("fnumber");
    }

    /**
     * Saves a form's row from a design meta (in the app given, the content kept in fdata) and, when a
     * group is given, puts the form in that group of the app.
     */
    public static void saveForm(DesignMeta meta, String bizAppId, String bizUnitId, String content) {
        DynamicObject row = Store.loadById(FORM, meta.getId(), null);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(FORM));
            row.set("id", meta.getId());
        }
        put(row, "number", meta.getNumber());
        if (meta.getName() != null) {
            put(row, "name", meta.getName());
        }
        put(row, "bizappid", bizAppId);
        put(row, "modeltype", meta.getModelType());
        put(row, "isv", meta.getIsv());
        put(row, "masterid", meta.getMasterId());
        put(row, "inheritpath", meta.getInheritPath());
        if (!blank(meta.getParentId())) {
            put(row, "parentid", meta.getParentId());
        }
        Store.save(row);
        if (content != null) {
            Database.execute("update t_meta_formdesign set fdata = ? where fid = ?", content, meta.getId());
        }
        if (!blank(bizUnitId)) {
            Store.delete(UNITRELFORM, Store.ids(UNITRELFORM, new QFilter[]{new QFilter("form", "=", meta.getId())}).toArray());
            DynamicObject rel = new DynamicObject(EntityMetadataCache.getDataEntityType(UNITRELFORM));
            rel.set("bizapp", bizAppId);
            rel.set("bizunit", bizUnitId);
            rel.set("form", meta.getId());
            Store.save(rel);
        }
    }
}
