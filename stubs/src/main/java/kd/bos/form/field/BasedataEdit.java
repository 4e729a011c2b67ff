/*
 * Stands in for the host platform: a base data field's edit control (F7). openF7 is the user's click on
 * the field's button: the list parameter of the field's entity goes through the before-select
 * listeners and the page records the list it would show; the user then picks with a value.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> detailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        detailListeners.add(listener);
    }

    public String getFieldKey() {
        return key;
    }

    /** The user opens the F7 list: the parameter the listeners made, or null when one cancelled. */
    public ListShowParameter openF7() {
        ListShowParameter p = new ListShowParameter();
        String entity = null;
        if (view instanceof FormView) {
            JSONObject f = ((FormView) view).getDef().field(key);
            entity = f == null ? null : f.getString("entity");
        }
        p.setBillFormId(entity);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(this instanceof MulBasedataEdit);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
        for (BeforeF7SelectListener l : new ArrayList<>(selectListeners)) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("entity", entity);
        List<String> filters = new ArrayList<>();
        for (QFilter q : p.getListFilterParameter().getQFilters()) {
            filters.add(q.toString());
        }
        shown.put("filters", filters);
        shown.put("params", p.getCustomParams());
        record("f7", shown);
        return p;
    }
}
