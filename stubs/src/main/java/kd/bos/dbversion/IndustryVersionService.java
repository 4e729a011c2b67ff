/* Stands in for the host platform: the installed product versions, rows of t_stub_industryversion under a product-line prefix. */
package kd.bos.dbversion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Database;

public final class IndustryVersionService {
    private IndustryVersionService() {
    }

    public static List<IndustryVersionInfo> getVersionInfosFromDB(String prefix) {
        List<IndustryVersionInfo> versions = new ArrayList<>();
        for (Map<String, Object> r : Database.rows("select fproduct, fversion from t_stub_industryversion where fprefix = ? order by fproduct", prefix)) {
            versions.add(new IndustryVersionInfo((String) r.get("fproduct"), (String) r.get("fversion")));
        }
        return versions;
    }

    public static Map<String, IndustryVersionInfo> getAllVersionInfosFromDB(String prefix) {
        Map<String, IndustryVersionInfo> map = new LinkedHashMap<>();
        for (IndustryVersionInfo v : getVersionInfosFromDB(prefix)) {
            map.put(v.getProductNumber(), v);
        }
        return map;
    }
}
