/*
 * Stands in for the host platform: the metadata store (kd.bos.stub.MetaStore). The stand-in keeps no
 * metadata cache and no separate runtime metadata (the design rows are read directly), so the cache
 * cleaning calls have nothing to drop and a runtime rebuild only checks that the form is there.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.AppInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.stub.Database;
import kd.bos.stub.Entities;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Store;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static void cleanAppCache(String appId, String masterId) {
        // nothing cached
    }

    public static void cleanAppCache(String appId, String masterId, String appNumber) {
        // nothing cached
    }

    public static void cleanAllAppMetadataCache() {
        // nothing cached
    }

    public static void cleanAllPortalAppCache() {
        // nothing cached
    }

    public static String getNumberById(String id) {
        return MetaStore.formNumber(id);
    }

    public static String getAppNumberByAppId(String appId) {
        return MetaStore.appNumber(appId);
    }

    /** The info of the app's master app (the app itself when it has no master), or null for no app. */
    public static AppInfo getMasterAppInfo(String appId) {
        AppMetadata app = MetaStore.loadApp(appId);
        if (app != null && app.getMasterId() != null && !app.getMasterId().trim().isEmpty() && !app.getMasterId().equals(appId)) {
            AppMetadata master = MetaStore.loadApp(app.getMasterId());
            app = master != null ? master : app;
        }
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getId());
        info.setNumber(app.getNumber());
        info.setIsv(app.getIsv());
        return info;
    }

    /** A form's metadata (FormMetadata, or PrintMetadata for a print template); null when missing. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return MetaStore.loadForm(id);
    }

    /**
     * Deploys a package (DCXML): its design metas become form rows of the app, in the group given. A
     * number held by another form is refused as the host's database refuses it: with the
     * java.sql.SQLException of its unique key on the form number, passed on unwrapped.
     */
    public static void deployMetadata(String content, String bizUnitId, String bizAppId) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        DeployMetadata d = (DeployMetadata) serializer.deserializeFromString(content, null);
        boolean first = true;
        for (Object o : d.getDesignMetas()) {
            DesignMeta m = (DesignMeta) o;
            if (first && d.getId() != null) {
                m.setId(d.getId());
            }
            if (m.getMasterId() == null) {
                m.setMasterId(d.getMasterId());
            }
            List<Map<String, Object>> held = Database.rows("select fid from t_meta_formdesign where fnumber = ? and fid <> ?",
                    m.getNumber(), String.valueOf(m.getId()));
            if (!held.isEmpty()) {
                throw MetadataDao.<RuntimeException>unchecked(new java.sql.SQLException("unique key t_meta_formdesign.fnumber: '"
                        + m.getNumber() + "' is held by form " + held.get(0).get("fid"), "23505"));
            }
            MetaStore.saveForm(m, bizAppId, first ? bizUnitId : null, content);
            first = false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E unchecked(Exception e) throws E {
        throw (E) e;
    }

    /** Deploys a script: a JSON object of an ide_pluginscript row. */
    public static void deployScript(String content, String bizAppId, String bizUnitId) {
        JSONObject json = JSON.parseObject(content);
        DynamicObject row = new DynamicObject(Entities.type("ide_pluginscript"));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (row.getDataEntityType().getProperties().containsKey(e.getKey())) {
                row.set(e.getKey(), e.getValue());
            }
        }
        Store.save(row);
    }

    /**
     * Saves a form's design metadata (kd.bos.stub.MetaStore.saveFormMetadata): {success} and, when it
     * cannot be saved (no number, a number another form holds, a parent form that does not exist),
     * {success: false, errors: [ErrorInfo]}.
     */
    public static Map<String, Object> save(AbstractMetadata meta) {
        List<ErrorInfo> errors = new ArrayList<>();
        if (meta.getNumber() == null || meta.getNumber().trim().isEmpty()) {
            errors.add(error("The form number is empty."));
        } else if (!Database.rows("select fid from t_meta_formdesign where fnumber = ? and fid <> ?", meta.getNumber(), meta.getId()).isEmpty()) {
            errors.add(error("The form number " + meta.getNumber() + " already exists."));
        }
        if (meta.getParentId() != null && !meta.getParentId().trim().isEmpty() && MetaStore.formNumber(meta.getParentId()) == null) {
            errors.add(error("The parent form " + meta.getParentId() + " does not exist."));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            result.put("errors", errors);
            return result;
        }
        MetaStore.saveFormMetadata(meta);
        return result;
    }

    private static ErrorInfo error(String text) {
        ErrorInfo e = new ErrorInfo();
        e.setError(text);
        return e;
    }

    public static void clearSubRuntimeMeta(List<String> formIds) {
        // no runtime metadata kept apart from the design rows
    }

    /** Rebuilds a form's runtime metadata: the form must exist. */
    public static void rebuildRuntimeMetaById(String formId) {
        if (MetaStore.formNumber(formId) == null) {
            throw new KDException(new ErrorCode("bos.metadata.notExist", "metadata " + formId + " does not exist"));
        }
    }

    /** The files of an app's deploy package: the app (<number>.dya, JSON) and its forms (<number>.dym, DCXML). */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<DeployFile> files = new ArrayList<>();
        AppMetadata app = MetaStore.loadApp(appId);
        if (app == null) {
            return files;
        }
        DeployFile f = new DeployFile();
        f.setFileName(app.getNumber() + ".dya");
        f.setContent(MetaStore.json(app));
        files.add(f);
        for (Map<String, Object> row : Database.rows("select fid, fnumber from t_meta_formdesign where fbizappid = ? order by fnumber", appId)) {
            AbstractMetadata form = MetaStore.loadForm((String) row.get("fid"));
            DeployMetadata d = new DeployMetadata();
            d.setId(form.getId());
            DesignMeta m = new DesignMeta();
            m.setId(form.getId());
            m.setNumber(form.getNumber());
            m.setName(form.getName());
            m.setModelType(form.getModelType());
            m.setIsv(app.getIsv());
            d.getDesignMetas().add(m);
            DeployFile ff = new DeployFile();
            ff.setFileName(form.getNumber() + ".dym");
            ff.setContent(d.toXml());
            files.add(ff);
        }
        return files;
    }
}
