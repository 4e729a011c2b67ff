/*
 * Backs a dialog for reordering the parallel extensions of a page, where each row's subsystem id
 * acts as its order value. afterCreateNewData fills the rows from the params JSON and keeps each
 * row's original id in a copy column. Moving a row up or down swaps subsystem ids with its
 * neighbour, so the lower row always holds the larger one. Pressing OK writes every changed id to
 * the form and entity design tables in a new transaction, rebuilds the runtime metadata of the
 * form passed as formId, and returns a success map to the parent view.
 */
package kd.bos.devportal.plugin.inherit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParallelExpansionPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String NAME = "name";
    private static final String ISV = "isv";
    /**
     * SUBSYSIDCOPY keeps the subsystem id each row had when the dialog opened; rows where it still
     * equals SUBSYSID are skipped when saving.
     */
    private static final String SUBSYSID = "subsysid";
    private static final String SUBSYSIDCOPY = "subsysidcopy";
    private static final String ID = "formid";
    private static final String ENTITY_ID = "entityid";
    private static final String LABELAP = "labelap";
    private static final String BTN_OK = "btnok";

    private static final Log log = LogFactory.getLog(ParallelExpansionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initLabel();
        initEntry();
    }

    /**
     * Fills one grid row per page from the JSON string passed as the custom parameter params;
     * without it the grid stays empty. Rows are created in one batch first, so index i of the list
     * addresses row i.
     */
    private void initEntry() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object params = parameter.getCustomParam("params");
        if (params == null) {
            return;
        }
        List<PageInfo> pageInfoList = SerializationUtils.fromJsonStringToList((String) params, PageInfo.class);
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, pageInfoList.size());
        for (int i = 0; i < pageInfoList.size(); i++) {
            PageInfo pageInfo = pageInfoList.get(i);
            getModel().setValue(ID, pageInfo.getId(), i);
            getModel().setValue(ENTITY_ID, pageInfo.getEntityId(), i);
            getModel().setValue(NAME, pageInfo.getName(), i);
            getModel().setValue(ISV, pageInfo.getIsv(), i);
            getModel().setValue(SUBSYSID, pageInfo.getSubSysId(), i);
            getModel().setValue(SUBSYSIDCOPY, pageInfo.getSubSysId(), i);
        }
    }

    /**
     * The label keeps its designed text unless a non-blank originName parameter was passed.
     */
    private void initLabel() {
        Label label = getView().getControl(LABELAP);
        FormShowParameter parameter = getView().getFormShowParameter();
        String originName = parameter.getCustomParam("originName");
        if (StringUtils.isNotBlank(originName)) {
            label.setText(originName);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // 保存调整后的平行扩展顺序
            if (adjustParallelExtend()) {
                Map<String, Object> result = new HashMap<>(1);
                FormShowParameter parameter = getView().getFormShowParameter();
                String formId = parameter.getCustomParam("formId");
                String selectFormId = parameter.getCustomParam("selectFormId");
                result.put("success", true);
                result.put("formId", formId);
                result.put("selectFormId", selectFormId);
                getView().returnDataToParent(result);
                getView().close();
            }
        }
    }

    /**
     * Collects every row whose subsystem id differs from its copy and that has both ids; for
     * example, a row opened with 3 and now holding 4 gives (4, formid, entityid). These are
     * written in a new transaction, and runtime metadata is rebuilt only if the writes succeeded.
     * Loading is shown only after the empty check, so every path after it reaches hideLoading.
     */
    private boolean adjustParallelExtend() {
        boolean adjustResult = true;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        List<ThreeTuple<Integer, String, String>> threeTuples = new ArrayList<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            int subSysId = object.getInt(SUBSYSID);
            int subSysIdCopy = object.getInt(SUBSYSIDCOPY);
            if (subSysId == subSysIdCopy) {
                continue;
            }
            String formId = object.getString(ID);
            String entityId = object.getString(ENTITY_ID);
            if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(entityId)) {
                threeTuples.add(new ThreeTuple<>(subSysId, formId, entityId));
            }
        }
        // Rows with a blank form or entity id are left out, so changes made only to such rows also
        // end here.
        if (threeTuples.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先调整平行扩展的顺序。", "ParallelExpansionPlugin_1", "bos-devportal-plugin"));
            return false;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在调整平行扩展顺序。", "ParallelExpansionPlugin_0", "bos-devportal-plugin")));
        // Any exception marks the transaction for rollback and sets the result to false, which
        // skips the rebuild below.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String formTable = "T_META_FORMDESIGN";
                String entityTable = "T_META_ENTITYDESIGN";
                for (ThreeTuple<Integer, String, String> tuple : threeTuples) {
                    Integer subSysId = tuple.item1;
                    String formId = tuple.item2;
                    String entityId = tuple.item3;
                    updateSubSysId(formTable, subSysId, formId);
                    updateSubSysId(entityTable, subSysId, entityId);
                }
            } catch (Exception e) {
                tx.markRollback();
                adjustResult = false;
                getView().showErrorNotification(e.getMessage());
                log.error(e);
            }
        }
        if (adjustResult) {
            // 重建
            try {
                String formId = getRebuildFormId();
                if (StringUtils.isNotBlank(formId)) {
                    MetadataDao.rebuildRuntimeMetaById(formId);
                    // The runtime metadata is rebuilt directly, then a PageRebuild task for the
                    // same id is handed to the PageRebuild.es executor.
                    PageRebuild.es.execute(new PageRebuild(RequestContext.get(), Collections.singletonList(formId)));
                }
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
                log.error(e);
                adjustResult = false;
            }
        }
        getView().hideLoading();
        return adjustResult;
    }

    /**
     * Returns null for a blank formId parameter, which skips the rebuild. Otherwise the form's
     * bos_formmeta record is loaded from cache, and when its type is "2" its masterid is rebuilt
     * instead of the form itself.
     */
    private String getRebuildFormId() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String formId = parameter.getCustomParam("formId");
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "type, masterid");
        String type = object.getString("type");
        if ("2".equals(type)) {
            return object.getString("masterid");
        }
        return formId;
    }


    /**
     * The table name is formatted into the SQL text and only comes from the two names set in
     * adjustParallelExtend; the values are bound as parameters on the meta route.
     */
    private void updateSubSysId(String tableName, int subSysId, String id) {
        String sql = String.format("update %s set fsubsysid = ? where fid = ?", tableName);
        DB.execute(DBRoute.meta, sql, subSysId, id);
    }

    /**
     * Reads the first reported index and the row below it, then puts the larger value in the lower
     * row. With 5 at the index and 3 below, compareAndSwapSubSysId(3, 5) gives (5, 3), so the
     * lower row gets 5 and the index row gets 3. Only the first reported index is used.
     */
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        int nextIndex = e.getRowIndexs()[0];
        int rowIndex = nextIndex + 1;
        int currentSubSysId = (int) getModel().getValue(SUBSYSID, rowIndex);
        int nextSubSysId = (int) getModel().getValue(SUBSYSID, nextIndex);
        Tuple<Integer, Integer> tuple = compareAndSwapSubSysId(currentSubSysId, nextSubSysId);
        getModel().setValue(SUBSYSID, tuple.item1, rowIndex);
        getModel().setValue(SUBSYSID, tuple.item2, nextIndex);
    }

    /**
     * Mirrors the down case using the row above. With 2 at the index and 6 above,
     * compareAndSwapSubSysId(2, 6) gives (6, 2), so the index row gets 6 and the row above gets 2;
     * the lower row again ends with the larger value.
     */
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        int nextIndex = e.getRowIndexs()[0];
        int rowIndex = nextIndex - 1;
        int currentSubSysId = (int) getModel().getValue(SUBSYSID, rowIndex);
        int nextSubSysId = (int) getModel().getValue(SUBSYSID, nextIndex);
        Tuple<Integer, Integer> tuple = compareAndSwapSubSysId(nextSubSysId, currentSubSysId);
        getModel().setValue(SUBSYSID, tuple.item1, nextIndex);
        getModel().setValue(SUBSYSID, tuple.item2, rowIndex);
    }

    /**
     * Returns the pair as (larger, smaller). Equal inputs are first made distinct by raising the
     * first to the second plus one, so (4, 4) gives (5, 4). (3, 7) is swapped to (7, 3), and (7,
     * 3) is returned unchanged.
     */
    private Tuple<Integer, Integer> compareAndSwapSubSysId(int currentSubSysId, int nextSubSysId) {
        // 相等，则变换顺序
        if (currentSubSysId == nextSubSysId) {
            currentSubSysId = nextSubSysId + 1;
        }
        if (currentSubSysId < nextSubSysId) {
            int temp = currentSubSysId;
            currentSubSysId = nextSubSysId;
            nextSubSysId = temp;
        }
        return Tuple.create(currentSubSysId, nextSubSysId);
    }
}
