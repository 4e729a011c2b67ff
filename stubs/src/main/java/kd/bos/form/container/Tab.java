/* Stands in for the host platform: a tab container; the active page (none until one is activated or selected) and the select listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("activeTab", tabKey);
    }

    /** The page the client shows; null before any was activated or selected. */
    public String getCurrentTab() {
        return currentTab;
    }

    /** A user selects a tab page. */
    public void fireTabSelect(String tabKey) {
        currentTab = tabKey;
        record("activeTab", tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
