/* Stands in for the host platform: metadata operations (kd.bos.stub.MetaStore). */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.stub.Database;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Store;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    /**
     * Copies a (mobile) template form as a new form of the app in the group given:
     * {success, message, formid, formname}.
     */
    public static Map<String, Object> copyMobleFormMetadata(String templateFormId, String bizAppId, String bizUnitId, String number,
            LocaleString name) {
        Map<String, Object> result = new HashMap<>();
        AbstractMetadata template = MetaStore.loadForm(templateFormId);
        if (template == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "template form " + templateFormId + " does not exist");
            return result;
        }
        if (!Database.rows("select fid from t_meta_formdesign where fnumber = ?", number).isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "form number " + number + " already exists");
            return result;
        }
        DesignMeta m = new DesignMeta();
        m.setId(String.valueOf(Store.newId(MetaStore.FORM)));
        m.setNumber(number);
        m.setName(name);
        m.setModelType(template.getModelType());
        m.setIsv(ISVService.getISVInfo().getId());
        m.setParentId(templateFormId);
        m.setMasterId(m.getId());
        MetaStore.saveForm(m, bizAppId, bizUnitId, null);
        result.put("success", Boolean.TRUE);
        result.put("message", "copied");
        result.put("formid", m.getId());
        result.put("formname", name);
        return result;
    }
}
