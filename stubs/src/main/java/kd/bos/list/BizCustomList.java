/*
 * Stands in for the host platform: a custom list drawn by the browser (the app list's cards). Its
 * actions reach the listeners as item clicks: the operation key names the action, the item key holds
 * the action's arguments (a JSON object).
 */
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends Control {
    public void addCustomListListener(ItemClickListener listener) {
        addItemClickListener(listener);
    }
}
