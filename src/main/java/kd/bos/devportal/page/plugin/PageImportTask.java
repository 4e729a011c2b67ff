/*
 * Imports pages into a business app and unit as a scheduled task, reading zip archives that the
 * caller put in the temp file cache and that are listed in the "urlarr" task parameter. execute
 * reports progress, runs install and sends back a success flag plus one result message per
 * archive. install reads each archive twice: a first pass only looks at the first entry to turn
 * away empty archives and whole-app packages, and a second pass deploys every metadata and script
 * entry inside one transaction. After that transaction closes, the runtime metadata of the page is
 * rebuilt, and the outcome is recorded in the message.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 导入页面
 */
public class PageImportTask extends AbstractTask {

    /** 统一资源文件名称 */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Byte cap applied by readEntryContent to each decompressed entry: 20 * 1024 * 1024 =
     * 20,971,520 bytes, which fits in an int before it is widened to long.
     */
    private final long LIMITSIZE = 20 * 1024 * 1024;
    private static final String URLARR = "urlarr";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final Log logger = LogFactory.getLog(PageImportTask.class);

    /**
     * Always ends in feedbackCustomdata. Any exception from install becomes success "false" with
     * the exception text under "error". Otherwise success is "true", and "installMsg" carries the
     * per-archive messages. Exceptions are not thrown out to the scheduler.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDBizException {

        // 执行时，进行反馈进度显示
        feedbackProgress(50, ResManager.loadKDString("页面导入已经进入任务执行环节。", "PageImportTask_0", BOS_DEVPORTAL_PLUGIN), null);
        List<JSONObject> message;
        JSONObject installMsg = new JSONObject();

        try {
            message = this.install(map);
            installMsg.put("installMsg", message);
        } catch (Exception e) {
            // installMsg is still empty at this point, because it is only filled after install
            // returns, so a failed run sends back just the flag and the error.
            Map<String, Object> result = new HashMap<>(2);

            result.putAll(installMsg);
            result.put("success", "false");
            result.put("error", e.getMessage());
            // 回传执行结果
            feedbackCustomdata(result);
            return;
        }

        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("success", "true");
        result.putAll(installMsg);
        // 回传执行结果
        feedbackCustomdata(result);

    }

    /**
     * Returns one JSONObject per archive. Each holds bizappid and bizunitid, plus either ERROR,
     * SUCCESS or RUNTIMEERROR, and the page id, number and previous unit id once the second pass
     * has run. A missing or empty url array gives an empty list.
     */
    private List<JSONObject> install(Map<String, Object> map) {
        JSONArray urlArr = JSONArray.parseArray((String)map.get(URLARR));
        List<JSONObject> messageList = new ArrayList<JSONObject>(10);
        String bizunitId = (String)map.get(BIZUNITID);
        String bizAppId = (String)map.get(BIZAPPID);
        String number = "";
        // Generated once per call, so every metadata log written during this run shares the same
        // log id.
        long logId = DB.genGlobalLongId();
        if (urlArr == null || urlArr.size() <= 0) {
            return messageList;
        }
        for (int i = 0; i < urlArr.size(); i++) {
            JSONObject urlObj = (JSONObject)urlArr.get(i);
            // Each element of urlarr is an object mapping a display name to a cache key, and an
            // element can hold several archives.
            for (String urlName : urlObj.keySet()) {
                JSONObject message = new JSONObject();
                number = "";
                message.put(BIZAPPID, bizAppId);
                message.put(BIZUNITID, bizunitId);
                String url = urlObj.getString(urlName);
                logger.debug("url=" + url);
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // Probe pass. ZipInputStream cannot be rewound, so the archive is opened here only
                // to check its first entry, then opened again below for the real import.
                try (InputStream is = cache.getInputStream(url);
                    ZipInputStream zis = new ZipInputStream(is);) {

                    ZipEntry firstEntry = zis.getNextEntry();
                    if (firstEntry == null) {
                        logger.debug("ERROR", String.format("zipName：%1$s；urlArr：%2$s", urlName, urlArr));
                        message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_1", BOS_DEVPORTAL_PLUGIN), urlName));
                        messageList.add(message);
                        continue;
                    }
                    String metaName = firstEntry.getName();
                    // Only the first entry is checked. An archive whose first entry is a package
                    // or app descriptor is treated as an application, not a page, and is skipped
                    // with an error.
                    if ("kdpkgs.xml".equals(metaName) || "appInfo.xml".equals(metaName)) {
                        message.put("ERROR", String.format(ResManager.loadKDString("请勿安装应用【%s】。", "PageImportTask_2", BOS_DEVPORTAL_PLUGIN), urlName));
                        messageList.add(message);
                        continue;
                    }
                    // A nested zip whose name starts with "dm" in the first position is also taken
                    // as an application package, for example "dm_x.zip".
                    if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
                        message.put("ERROR", String.format(ResManager.loadKDString("请勿安装应用【%s】。", "PageImportTask_2", BOS_DEVPORTAL_PLUGIN), urlName));
                        messageList.add(message);
                        continue;
                    }
                } catch (IOException redisException) {
                    logger.warn("ERROR", "redisException：" + redisException.getMessage());
                    message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_3", BOS_DEVPORTAL_PLUGIN), urlName));
                    messageList.add(message);
                    continue;
                } catch (Exception e) {
                    message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。", "PageImportTask_3", BOS_DEVPORTAL_PLUGIN), urlName));
                    messageList.add(message);
                    continue;
                }

                String formId = null;
                String oldUnitId = null;
                String curRebuildFormId = "";
                String pageNum = "";
                // One transaction covers all entries of this archive. Any exception below marks it
                // for rollback, so a partly deployed archive leaves nothing behind, and finally
                // always closes it.
                TXHandle tx = TX.required("mdl_BizImportPagePlugin_asynInstall");

                try (InputStream inStream = cache.getInputStream(url); ZipInputStream zipIn = new ZipInputStream(inStream);) {
                    ZipEntry zipEntry;
                    while ((zipEntry = zipIn.getNextEntry()) != null) {
                        if (zipEntry.isDirectory()) {
                            continue;
                        }
                        String metaName = zipEntry.getName();
                        // Turns the platform separator into "/". On a Windows host this changes
                        // backslashes, and elsewhere the call leaves the name unchanged.
                        metaName = metaName.replace(File.separator, "/");
                        logger.debug("metaName=" + metaName);
                        // Both main (.dym) and extension (.dymx) metadata are deployed. Only names
                        // ending in "dym" reach the validation block, because "x.dymx" does not
                        // end with "dym".
                        if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
                            String content = readEntryContent(zipIn);

                            if (metaName.endsWith("dym")) { // 主文件
                                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                                serializer.setColloctionIgnorePKValue(true);
                                // Collection primary keys are ignored during deserialization, and
                                // the first design meta is taken as the page being imported. A
                                // malformed file surfaces as OrmException and is reported as a
                                // wrong page file.
                                DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
                                DesignMeta meta = (DesignMeta)deployNew.getDesignMetas().get(0);
                                String metaISV = meta.getIsv();
                                pageNum = meta.getNumber();
                                // A non-null return is a message that blocks the import. It is
                                // thrown as KDException, so it ends up in that catch block with
                                // the page number prefixed.
                                String pageIsExistMsg = DevportalUtil.checkPageIsExist(meta.getInheritPath(), pageNum);
                                if (pageIsExistMsg != null) {
                                    throw new KDException(new ErrorCode("page_notExist", pageIsExistMsg));
                                }

                                formId = deployNew.getId();
                                QFilter qFilter = new QFilter("form", "=", formId);
                                // If the form is already linked to a business unit, that unit is
                                // remembered and returned as "oldunitid", so the caller can see
                                // where the page lived before the import.
                                if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] {qFilter})) {
                                    oldUnitId =
                                        Objects.requireNonNull(BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform", "bizunit", new QFilter[] {qFilter}))
                                            .getString("bizUnit");
                                }

                                // 获取页面类型
                                String metaType = meta.getDevType();
                                // 开发类型为 2 时以 masterId 重建
                                if ("2".equals(metaType)) {
                                    // For dev type "2" the rebuild below targets the master form
                                    // id rather than this form's own id.
                                    curRebuildFormId = deployNew.getMasterId();
                                } else {
                                    curRebuildFormId = formId;
                                }
                                // 对正在导入的表单开发商标识进行校验
                                if (StringUtils.isBlank(metaISV)) {
                                    // 部署页面的开发商标识为空，无法部署
                                    throw new KDException(
                                        new ErrorCode("devp_isv", String.format(ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。", "PageImportTask_4", BOS_DEVPORTAL_PLUGIN), pageNum)));
                                }
                                String appIsv = AppUtils.getIsvByAppId(bizAppId);
                                // The page's ISV must match the ISV of the target app. For
                                // example, a page with ISV "a" cannot go into an app whose ISV is
                                // "b".
                                if (!appIsv.equals(metaISV)) {
                                    // 部署页面的开发商标识 与 部署的目标应用的开发商标识不一致
                                    throw new KDException(new ErrorCode("devp_isv",
                                        String.format(
                                            ResManager.loadKDString("当前导入页面\"%1$s\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。", "PageImportTask_5", BOS_DEVPORTAL_PLUGIN),
                                            pageNum, metaISV, appIsv)),
                                        ResManager.loadKDString("部署页面不属于当前开发商。", "BizImportPagePlugin_10", BOS_DEVPORTAL_PLUGIN));
                                }
                            }
                            // Runs for both .dym and .dymx entries. A .dymx entry logs with the
                            // formId and pageNum of the last .dym already read, or with null and
                            // "" if none came before it.
                            MetadataDao.deployMetadata(content, bizunitId, bizAppId);
                            // 保存元数据日志
                            writeLog(formId, pageNum, content, logId);
                        } else if (metaName.endsWith("ks")) {
                            String scriptContent = readEntryContent(zipIn);
                            // Script entries are deployed with null for both extra arguments.
                            MetadataDao.deployScript(scriptContent, null, null);
                        }
                    }
                } catch (NullPointerException e) {
                    logger.error(e);
                    tx.markRollback();
                    if (StringUtils.isNotBlank(pageNum)) {
                        message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。", "PageImportTask_6", BOS_DEVPORTAL_PLUGIN), pageNum));
                    } else {
                        message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。", "PageImportTask_6", BOS_DEVPORTAL_PLUGIN), formId));
                    }
                } catch (KDException e) {
                    logger.error(e);
                    tx.markRollback();
                    String retInfo = "";
                    if (StringUtils.isNotBlank(pageNum)) {
                        retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), pageNum);
                    } else {
                        retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), formId);
                    }
                    message.put("ERROR", retInfo + e.getMessage());

                } catch (OrmException e) {
                    logger.error(e);
                    tx.markRollback();
                    String retInfo = ResManager.loadKDString("请上传正确的页面文件。", "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN);
                    logger.error("页面元数据反序列化出错" + e.getMessage());
                    message.put("ERROR", retInfo);
                } catch (Exception e) {
                    logger.error(e);
                    tx.markRollback();
                    String retInfo = "";
                    // A SQLException is reported as an existing form with the same page number,
                    // and the driver message is not shown.
                    if (e instanceof SQLException) {
                        if (StringUtils.isNotBlank(pageNum)) {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), pageNum);
                        } else {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), formId);
                        }
                        message.put("ERROR", String.format(ResManager.loadKDString("%s系统中已经存在相同“页面编码”的表单。", "PageImportTask_8", BOS_DEVPORTAL_PLUGIN), retInfo));
                    } else {
                        if (StringUtils.isNotBlank(pageNum)) {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), pageNum);
                        } else {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：", "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), formId);
                        }
                        message.put("ERROR", retInfo + e.getMessage());
                    }
                } finally {
                    // Closing the handle commits or rolls back, depending on whether markRollback
                    // was called.
                    tx.close();
                }
                // Runs even when the import above failed. curRebuildFormId stays "" if no main
                // file was read.
                try {
                    // 重建运行期元数据
                    List<String> formIdList = new ArrayList<String>();
                    formIdList.add(curRebuildFormId);
                    // 根据page_id获取number
                    number = MetadataDao.getNumberById(curRebuildFormId);
                    // Child runtime metadata is cleared before the immediate rebuild, so the
                    // rebuild starts from the newly deployed design metadata.
                    MetadataDao.clearSubRuntimeMeta(formIdList);
                    // 立刻重建元数据
                    MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
                    // 判断是否导入成功 导入成功的话 由于导入失败的已经在导入异常中捕获
                    if (StringUtils.isBlank(message.getString("ERROR"))) {
                        message.put("SUCCESS", ResManager.loadKDString("导入成功。", "BizImportPagePlugin_1", BOS_DEVPORTAL_PLUGIN));
                    }
                } catch (Exception runtimeException) {
                    logger.error(runtimeException);
                    String retInfo = "";
                    // The message names the page by number when the lookup succeeded, and
                    // otherwise by the rebuild form id.
                    if (StringUtils.isNotBlank(number)) {
                        retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s", "PageImportTask_9", BOS_DEVPORTAL_PLUGIN), number,
                            runtimeException.getMessage());
                    } else {
                        retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s", "PageImportTask_9", BOS_DEVPORTAL_PLUGIN), curRebuildFormId,
                            runtimeException.getMessage());
                    }
                    message.put("RUNTIMEERROR", retInfo);
                }
                // These fields are written on every archive that reached the second pass, whether
                // it succeeded or not. Archives rejected in the probe pass return earlier with
                // only bizappid, bizunitid and ERROR.
                message.put(BIZAPPID, bizAppId);
                message.put(BIZUNITID, bizunitId);
                message.put("bizpageid", formId);
                message.put("bizpagenumber", number);
                message.put("oldunitid", oldUnitId);
                messageList.add(message);
            }
        }
        return messageList;
    }

    /**
     * Reads only the current entry. ZipInputStream returns -1 at the end of each entry, not at the
     * end of the archive, so the caller's getNextEntry loop can go on afterwards.
     */
    private String readEntryContent(ZipInputStream zipIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long total = 0;
        int n;
        while ((n = zipIn.read(chunk)) != -1) {
            total += n;
            // The running total is checked before the chunk is buffered. An entry of 20,971,521
            // bytes fails on its last read, so at most LIMITSIZE bytes are ever held in memory.
            if (total > LIMITSIZE) {
                throw new KDException(new ErrorCode("page_sizeLimit",
                    ResManager.loadKDString("请上传正确的页面文件。", "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN)));
            }
            out.write(chunk, 0, n);
        }
        // Entry bytes are decoded as UTF-8 regardless of any encoding declared inside the XML.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 调用元数据日志接口记录日志
     */
    private void writeLog(String formId, String formNumber, String content, long logId) {
        // Every failure is logged and swallowed, so a logging error never rolls back the import
        // transaction it runs inside.
        try {
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, content, MetaLogType.PageImport.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
