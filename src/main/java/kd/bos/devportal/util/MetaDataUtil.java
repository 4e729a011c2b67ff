package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the metadata of a new page from a request map and saves it as form metadata.
 *
 * The request map: id (the new page's number), name (multilingual), modelType, bizappid, and
 * optionally parentId (the page it inherits from or extends), devType ("2": an extension),
 * entityId (the page whose entity it shows, for a layout) and pagetype. The content built is a map
 * with id (the new form id), number, name, modelType, bizappid, isv, parentId, masterId, devType,
 * entityId and inheritPath, which save stores.
 */
public class MetaDataUtil {
    private static final String FORMMETA = "bos_formmeta";
    private static final String BILL_MODEL = "BillFormModel";
    private static final String BASE_MODEL = "BaseFormModel";
    private static final String PRINT_MODEL = "PrintModel";

    /** A new page: blank, or inheriting from (or, with devType "2", extending) its parent page. */
    public Map<String, Object> createBlankModel(Map<String, Object> map) {
        return model(map, str(map.get("parentId")), str(map.get("modelType")));
    }

    /** A new print template. */
    public Map<String, Object> createPrintModel(Map<String, Object> map) {
        return model(map, str(map.get("parentId")), PRINT_MODEL);
    }

    /** A new layout that inherits the layout of the page it belongs to (entityId). */
    public Map<String, Object> createOriginalLayout(Map<String, Object> map) {
        return model(map, str(map.get("entityId")), str(map.get("modelType")));
    }

    private Map<String, Object> model(Map<String, Object> map, String parentId, String modelType) {
        String id = DB.genStringId("t_meta_formdesign");
        String devType = StringUtils.isBlank(map.get("devType")) ? "0" : str(map.get("devType"));
        String masterId = id;
        String inheritPath = null;
        if (StringUtils.isNotBlank(parentId)) {
            DynamicObject parent = QueryServiceHelper.queryOne(FORMMETA, "number,masterid,inheritpath",
                    new QFilter[]{new QFilter("id", "=", parentId)});
            String parentPath = parent == null ? null : parent.getString("inheritpath");
            inheritPath = (StringUtils.isBlank(parentPath) ? "" : parentPath) + "/" + parentId;
            if ("2".equals(devType)) {
                String parentMaster = parent == null ? null : parent.getString("masterid");
                masterId = StringUtils.isBlank(parentMaster) ? parentId : parentMaster;
            }
            // a page made from a system template takes the template's kind
            String parentNumber = parent == null ? null : parent.getString("number");
            if (SystemTemplateUtil.isBillTemplate(parentNumber)) {
                modelType = BILL_MODEL;
            } else if (SystemTemplateUtil.isBaseTemplate(parentNumber)) {
                modelType = BASE_MODEL;
            }
        }
        String bizAppId = str(map.get("bizappid"));
        String isv = AppUtils.getIsvByAppId(bizAppId);
        Map<String, Object> content = new HashMap<>();
        content.put("id", id);
        content.put("number", str(map.get("id")));
        content.put("name", map.get("name") == null ? null : LocaleString.fromMap((Map<String, String>) map.get("name")));
        content.put("modelType", modelType);
        content.put("bizappid", bizAppId);
        content.put("isv", StringUtils.isBlank(isv) ? ISVService.getISVInfo().getId() : isv);
        content.put("parentId", parentId);
        content.put("masterId", masterId);
        content.put("devType", devType);
        content.put("entityId", StringUtils.isBlank(map.get("entityId")) ? id : str(map.get("entityId")));
        content.put("inheritPath", inheritPath);
        return content;
    }

    /** Saves the content as the new page's form metadata: {success} or {success: false, errors: [ErrorInfo]}. */
    public Map<String, Object> save(Map<String, Object> content) {
        AbstractMetadata meta = PRINT_MODEL.equals(content.get("modelType")) ? new PrintMetadata() : new FormMetadata();
        meta.setId(str(content.get("id")));
        meta.setNumber(str(content.get("number")));
        meta.setName((LocaleString) content.get("name"));
        meta.setModelType(str(content.get("modelType")));
        meta.setBizappId(str(content.get("bizappid")));
        meta.setIsv(str(content.get("isv")));
        meta.setParentId(str(content.get("parentId")));
        meta.setMasterId(str(content.get("masterId")));
        meta.setDevType(str(content.get("devType")));
        meta.setEntityId(str(content.get("entityId")));
        meta.setInheritPath(str(content.get("inheritPath")));
        return MetadataDao.save(meta);
    }

    /** Whether the number is taken: a form holds it, or it is one of the platform's system templates. */
    public boolean checkNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return false;
        }
        return SystemTemplateUtil.getSystemTemplate().contains(number)
                || QueryServiceHelper.exists(FORMMETA, new QFilter[]{new QFilter("number", "=", number)});
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
