/* Stands in for the host platform: the metadata log service (kd.bos.stub.service.MetadataLogServiceImpl). */
package kd.bos.service.metadata;

public interface MetadataLogService {
    void addAppMetaLog(String appId, String logType, long logId, String metaType);

    void addMetaLog(String formId, String number, String content, String logType, long logId, String metaType);
}
