/*
 * Host stand-in: a page. It builds its model and controls from the form definition, drives its
 * plug-ins through the events the host raises, and records what the user would see.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
    private final FormDef def;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String pageId;
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlState = new LinkedHashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Object returnData;
    private Object clientReturnData;
    private boolean closed;
    private final ClientProxy clientProxy = new ClientProxy(this);

    public FormView(FormDef def, FormShowParameter parameter, FormView parent) {
        this.def = def;
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString().replace("-", "");
        parameter.setPageId(pageId);
        this.model = new FormModel(this, def);
        def.controls.forEach((key, c) -> createControl(key, c.getString("type")));
    }

    public FormDef getDef() {
        return def;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormView getParent() {
        return parent;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    /** The lines the page showed, in order (notifications, messages, forms shown, ...). */
    public List<String> getEvents() {
        return events;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Object getControlState(String key, String property) {
        Map<String, Object> s = controlState.get(key);
        return s == null ? null : s.get(property);
    }

    public Object getClientReturnData() {
        return clientReturnData;
    }

    public void record(String line) {
        events.add(line);
        Host.print("[" + def.formId + "] " + line);
    }

    public void recordControl(String key, String property, Object value) {
        controlState.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
        record(key + "." + property + " = " + Host.show(value));
    }

    private Control createControl(String key, String type) {
        String cls = type == null ? "Control" : type;
        if (!cls.contains(".")) {
            cls = Host.controlClass(cls);
        }
        try {
            Control c = (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + " of " + def.formId + ": " + cls, e);
        }
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return def.formId;
    }

    @Override
    public String getEntityId() {
        return def.getEntity() != null ? def.getEntity() : def.formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormModel getFormModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            JSONObject f = def.field(key);
            if (f != null) {
                c = createControl(key, Host.editClass(f.getString("type")));
            }
        }
        return (T) c;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Returns the same page as getView, plug-ins included, unlike the platform, which gives a
        // view built without its plug-ins. Only pages opened through Host in the current session
        // are found.
        return Host.findView(pageId);
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return Host.service(type);
    }

    /** The page's client proxy: the actions sent to the browser. */
    public ClientProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(pageId);
        p.setParentFormId(def.formId);
        shownForms.add(p);
        record("form shown: " + p.getFormId() + " " + Host.describe(p));
        children.add(Host.open(p, this));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        record("closed" + (returnData != null ? ", returned: " + Host.show(returnData) : ""));
        Host.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            AbstractFormPlugin target = parent.pluginOf(cb.getPlugin());
            if (target != null) {
                target.closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
            }
        }
    }

    private AbstractFormPlugin pluginOf(Object plugin) {
        for (AbstractFormPlugin p : plugins) {
            if (p == plugin || p.getClass().getName().equals(plugin)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void activate() {
        record("activated");
        Host.front(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setClientReturnData(Object data) {
        this.clientReturnData = data;
        record("client return data: " + Host.show(data));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
        record("visible " + String.join(",", keys) + " = " + value);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
        record("enable " + String.join(",", keys) + " = " + value);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
        record("enable " + String.join(",", keys) + " (row " + row + ") = " + value);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here and only the text is recorded, whereas the platform shows
        // the tip for the given time.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // As with tips, the duration is dropped in this stub; the platform keeps the success
        // notification up for that long.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is not recorded, so a test cannot tell an error box from an information
        // box; the platform shows the box styled by that type.
        record("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener == null) {
            showMessage(message, detail, type);
        } else {
            // With a listener, the message becomes a confirm of the default confirm type. The
            // given message type is lost, so the listener only fires when a test calls answer with
            // its callback id.
            showConfirm(message, detail, options, ConfirmTypes.Default, listener, null);
        }
    }

    @Override
    public void showErrMessage(String detail, String message) {
        record("error message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, type, listener, buttonNames);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        String id = listener == null ? null : listener.getCallBackId();
        if (id != null) {
            confirms.put(id, listener);
        }
        // No dialog is shown; the confirm is only recorded and kept by callback id. A confirm
        // whose listener has no id is recorded but can never be answered.
        record("confirm[" + id + "] " + options + ": " + message + (detail == null ? "" : " | " + detail)
                + (buttonNames == null ? "" : " " + buttonNames));
    }

    @Override
    public void showLoading(LocaleString text) {
        record("loading: " + text);
    }

    @Override
    public void showLoading(LocaleString text, int timeout, boolean showCancel) {
        // The timeout and cancel button are ignored, so the loading text stays recorded with no
        // expiry, unlike the platform.
        showLoading(text);
    }

    /**
     * Empty in this stub, so no line is recorded; the platform hides the loading mask on the
     * client.
     */
    @Override
    public void hideLoading() {
    }

    /**
     * Does nothing here, whereas the platform pushes the other view's pending client actions to
     * the browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The three updateView overloads do nothing. State set through the model or
     * setVisible/setEnable is already held in this object, while the platform would refresh the
     * client's controls.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        recordControl(key, "metadata", metadata);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        record("client callback: " + name);
    }

    @Override
    public void openUrl(String url) {
        record("open url: " + url);
    }

    @Override
    public void invokeOperation(String operationKey) {
        doOperation(operationKey);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /**
     * Empty in this stub; parent views are always reachable through Host, so nothing is cached.
     */
    @Override
    public void cacheParentView() {
    }

    // ---- what the user (the runner or a test) does

    /** Runs the page's life up to the bound data. */
    void start() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (Host.loadData(this)) {
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            model.beginInit();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
            model.endInit();
        }
        model.setDataChanged(false);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** A user types a value into a field. */
    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    /** A user clicks a control; a button bound to an operation runs it. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + def.formId);
        }
        if (!c.fireClick()) {
            return;
        }
        JSONObject cd = def.controls.get(key);
        if (cd != null && cd.getString("op") != null) {
            doOperation(cd.getString("op"));
        }
    }

    /** A user clicks an item (toolbar item, custom list action). */
    public void itemClick(String controlKey, String itemKey, String operationKey) {
        Control c = getControl(controlKey);
        if (c == null) {
            throw new IllegalArgumentException("no control " + controlKey + " on " + def.formId);
        }
        c.fireItemClick(itemKey, operationKey);
    }

    /** Runs an operation: before (may cancel), the operation's own work, after. */
    public OperationResult doOperation(String operateKey) {
        String type = def.operations.getOrDefault(operateKey, operateKey);
        AbstractOperate op = "donothing".equals(type) ? new Donothing() : new AbstractOperate();
        op.setOperateKey(operateKey);
        op.setOperateType(type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        OperationResult result = Host.runOperation(this, type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result, model.getDataEntity().getPkValue());
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** A user clicks a node of a tree. */
    public void treeNodeClick(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        if (tree == null) {
            throw new IllegalArgumentException("no tree " + treeKey + " on " + def.formId);
        }
        tree.fireNodeClick(nodeId);
    }

    /** A user clicks the hyperlink of a field in a row of a grid. */
    public void hyperLinkClick(String gridKey, String fieldKey, int row) {
        EntryGrid grid = getControl(gridKey);
        if (grid == null) {
            throw new IllegalArgumentException("no grid " + gridKey + " on " + def.formId);
        }
        grid.fireHyperLinkClick(fieldKey, row);
    }

    /** A user selects a page of a tab container. */
    public void tabSelect(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        if (tab == null) {
            throw new IllegalArgumentException("no tab " + tabKey + " on " + def.formId);
        }
        tab.fireTabSelect(pageKey);
    }

    /** A user answers a confirm that is open; false when none of that id is. */
    public boolean answer(String callBackId, MessageBoxResult result) {
        if (!confirms.containsKey(callBackId)) {
            return false;
        }
        ConfirmCallBackListener l = confirms.remove(callBackId);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        if (l != null && l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(e);
            return true;
        }
        for (IConfirmCallBack p : plugins) {
            p.confirmCallBack(e);
        }
        return true;
    }

    /** The client calls back under a name. */
    public void clientCallBack(String name, Object param) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name, param);
        for (AbstractFormPlugin p : plugins) {
            p.clientCallBack(e);
        }
    }

    /** A user closes the page, with data for a host form that returns what was chosen. */
    public void closeWith(Object data) {
        if (data != null) {
            returnData = parameter instanceof ListShowParameter && data instanceof List ? selectedRows((List<?>) data) : data;
        }
        close();
    }

    /** The rows chosen in a list (ids, or {id, name, number}), as a list returns them. */
    private static ListSelectedRowCollection selectedRows(List<?> chosen) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : chosen) {
            Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : Map.of("id", o);
            ListSelectedRow row = new ListSelectedRow(m.get("id"));
            row.setName(m.get("name") == null ? null : m.get("name").toString());
            row.setNumber(m.get("number") == null ? null : m.get("number").toString());
            rows.add(row);
        }
        return rows;
    }

    /** What the page shows now: values, visibility, enabled state and control state. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(def.formId).append(closed ? " (closed)" : "").append('\n');
        model.getDataEntity().values().forEach((k, v) -> sb.append("  ").append(k).append(" = ").append(Host.show(v)).append('\n'));
        visible.forEach((k, v) -> sb.append("  visible ").append(k).append(" = ").append(v).append('\n'));
        enabled.forEach((k, v) -> sb.append("  enable ").append(k).append(" = ").append(v).append('\n'));
        controlState.forEach((k, v) -> sb.append("  ").append(k).append(' ').append(JSON.toJSONString(v)).append('\n'));
        return sb.toString();
    }
}
