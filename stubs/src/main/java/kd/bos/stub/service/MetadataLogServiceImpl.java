/* Host stand-in: the metadata log service; each entry is a row of t_meta_metalog. */
package kd.bos.stub.service;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.stub.Database;

public class MetadataLogServiceImpl implements MetadataLogService {
    @Override
    public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
        addMetaLog(appId, null, null, logType, logId, metaType);
    }

    @Override
    public void addMetaLog(String formId, String number, String content, String logType, long logId, String metaType) {
        Database.execute("insert into t_meta_metalog (fid, fmetaid, fnumber, flogtype, fmetatype, fcontent, fuserid, fcreatetime) values (?,?,?,?,?,?,?,?)",
                Database.newId(), formId, number, logType, metaType, content, RequestContext.get().getCurrUserId(),
                new Timestamp(System.currentTimeMillis()));
    }
}
