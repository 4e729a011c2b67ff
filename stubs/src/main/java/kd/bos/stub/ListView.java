/*
 * Host stand-in: a list page. Its form definition names the entity and, under "list", the grid
 * control ("control"), the shown fields ("fields"), the order ("orderBy") and, for a tree list, the
 * tree control ("tree"). The rows are the entity's rows under the list's filter parameter, the grid's
 * query filter, the conditions of setFilter and, for a tree list, those buildTreeListFilter gives for
 * the current node; beforePackageData may change them before they are shown. A node click makes that
 * node current and loads the rows again. The user selects rows by their keys; the operations "new"
 * and "modify" open the bill form ("billForm" under "list", else the entity's) for a new row or the
 * first selected one, after beforeShowBill; "delete" deletes the selected rows; "refresh" reloads.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements ITreeListView {
    private final JSONObject list;
    private final TreeModel treeModel = new TreeModel();
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(FormDef def, FormShowParameter parameter, FormView parent) {
        super(def, listParameter(parameter), parent);
        JSONObject l = def.json.getJSONObject("list");
        this.list = l == null ? new JSONObject() : l;
        TreeView tree = getTreeView();
        if (tree != null) {
            tree.addNodeClickHandler(nodeId -> {
                treeModel.setCurrentNodeId(nodeId);
                refresh();
            });
        }
    }

    /** A list is opened with a list show parameter; a plain one is taken over as it is. */
    static ListShowParameter listParameter(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            return (ListShowParameter) p;
        }
        ListShowParameter l = new ListShowParameter();
        l.setFormId(p.getFormId());
        l.setPageId(p.getPageId());
        l.setParentPageId(p.getParentPageId());
        l.setCaption(p.getCaption());
        l.setAppId(p.getAppId());
        l.setStatus(p.getStatus());
        l.setOpenStyle(p.getOpenStyle());
        l.setCloseCallBack(p.getCloseCallBack());
        l.setShowTitle(p.isShowTitle());
        l.setHasRight(p.isHasRight());
        l.setCustomParams(p.getCustomParams());
        return l;
    }

    public boolean isTree() {
        return getTreeView() != null;
    }

    /** The rows shown now. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public TreeView getTreeView() {
        String key = list.getString("tree");
        return key == null ? null : getControl(key);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** The list's life: the tree is built before the data is created; the rows are loaded after binding. */
    @Override
    void start() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : getPlugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : getPlugins()) {
            p.registerListener(e);
        }
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof StandardTreeListPlugin && isTree()) {
                ((StandardTreeListPlugin) p).initializeTree(e);
            }
        }
        if (treeModel.getRoot() != null) {
            record("tree: " + tree(treeModel.getRoot()));
        }
        getFormModel().beginInit();
        for (AbstractFormPlugin p : getPlugins()) {
            p.afterCreateNewData(e);
        }
        getFormModel().endInit();
        getFormModel().setDataChanged(false);
        for (AbstractFormPlugin p : getPlugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : getPlugins()) {
            p.afterBindData(e);
        }
        if (!isClosed()) {
            refresh();
        }
    }

    /** The user selects the rows of these primary keys (instead of those selected before). */
    public void select(List<?> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(Store.id(getDef().getEntity(), pk)));
        }
        record("selected: " + Host.show(pks));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public void refreshWithSelected() {
        refresh();
        selected.removeIf(s -> rows.stream().noneMatch(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(s.getPrimaryKeyValue()))));
    }

    /** The work of a list operation. */
    OperationResult runOperation(String type) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "new":
                showBill(OperationStatus.ADDNEW, BillOperationStatus.ADDNEW, null);
                break;
            case "modify":
            case "delete":
                if (selected.isEmpty()) {
                    showTipNotification("请选择要执行操作的数据。");
                    result.setSuccess(false);
                } else if ("modify".equals(type)) {
                    showBill(OperationStatus.EDIT, BillOperationStatus.EDIT, selected.get(0).getPrimaryKeyValue());
                } else {
                    Object[] pks = selected.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                    Store.delete(getDef().getEntity(), pks);
                    result.getSuccessPkIds().addAll(List.of(pks));
                    selected.clear();
                    refresh();
                }
                break;
            case "refresh":
                refresh();
                break;
            default:
                break;
        }
        return result;
    }

    private void showBill(OperationStatus status, BillOperationStatus billStatus, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(list.getString("billForm") != null ? list.getString("billForm") : getDef().getEntity());
        p.setStatus(status);
        p.setBillStatus(billStatus);
        p.setPkId(pk);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        showForm(p);
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        String gridKey = list.getString("control");
        BillList grid = gridKey == null ? null : getControl(gridKey);
        if (grid != null && grid.getQueryFilterParameter() != null) {
            filters.addAll(grid.getQueryFilterParameter().getQFilters());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        }
        filters.addAll(setFilter.getCustomQFilters());
        if (isTree()) {
            BuildTreeListFilterEvent treeFilter = new BuildTreeListFilterEvent(this, treeModel.getCurrentNodeId());
            for (AbstractFormPlugin p : getPlugins()) {
                if (p instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) p).buildTreeListFilter(treeFilter);
                }
            }
            filters.addAll(treeFilter.getQFilters());
        }
        rows = query(getDef().getEntity(), list.getString("fields"), filters, list.getString("orderBy"));
        BeforePackageDataEvent packageData = new BeforePackageDataEvent(this, rows);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(packageData);
            }
        }
        record("rows: " + rows.size());
        for (DynamicObject r : rows) {
            record("  " + Host.show(r.values()));
        }
    }

    /** A node as the tree shows it: id(text) and its children in brackets. */
    static String tree(TreeNode node) {
        StringBuilder sb = new StringBuilder(node.getId() + "(" + node.getText() + ")");
        if (node.getChildren() != null) {
            List<String> children = new ArrayList<>();
            node.getChildren().forEach(c -> children.add(tree(c)));
            sb.append(" ").append(children);
        }
        return sb.toString();
    }

    /** The rows as the grid shows them: a text in the current language only, a reference as its id. */
    static DynamicObjectCollection query(String entity, String fields, List<QFilter> filters, String orderBy) {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        for (String f : (fields == null ? "" : fields).split(",")) {
            if (!f.isBlank() && !keys.contains(f.trim())) {
                keys.add(f.trim());
            }
        }
        List<Object> params = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < keys.size(); i++) {
            columns.add(Store.column(entity, "a", keys.get(i), params) + " as c" + i);
            rowType.registerSimpleProperty(keys.get(i), Object.class, null);
        }
        String where = Store.where(entity, "a", filters.toArray(new QFilter[0]), params);
        String order = orderBy == null || orderBy.isBlank() ? "a.fid" : Store.column(entity, "a", orderBy.trim(), params);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : Database.rows("select " + String.join(", ", columns) + " from " + Entities.table(entity) + " a where "
                + where + " order by " + order, params.toArray())) {
            DynamicObject r = new DynamicObject(rowType);
            for (int i = 0; i < keys.size(); i++) {
                r.set(keys.get(i), row.get("c" + i));
            }
            result.add(r);
        }
        return result;
    }

    /** The tree of a tree list: its root (the plug-in builds it) and the current node. */
    static class TreeModel implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    }
}
