/* Stands in for the host platform: a usage-data collector the portal's data-collect framework calls (found through the service registry). */
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

public interface IDataCollectService {
    Map<String, Object> collectData();

    List<Map<String, Object>> collectBatchData();
}
