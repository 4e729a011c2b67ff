/*
 * Host stand-in: the metadata service. A form's permission control (runtime type
 * PermissionControlType) is the JSON in its row's column fpermctrl (t_meta_formdesign), found by number.
 */
package kd.bos.stub.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.RuntimeMetaType;
import kd.bos.service.metadata.MetadataService;
import kd.bos.stub.Database;

public class MetadataServiceImpl implements MetadataService {
    @Override
    public String loadEntityRuntimeMeta(String number, int type, String key) {
        if (type != RuntimeMetaType.PermissionControlType.getValue()) {
            return null;
        }
        List<Map<String, Object>> rows = Database.rows("select fpermctrl from t_meta_formdesign where fnumber = ?", number);
        return rows.isEmpty() ? null : (String) rows.get(0).get("fpermctrl");
    }
}
