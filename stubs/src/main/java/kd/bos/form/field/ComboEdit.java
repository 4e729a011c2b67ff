/* Stands in for the host platform: a combo field's edit control. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    /** Replaces the options the user can pick from (shown as value:caption). */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        if (items != null) {
            for (ComboItem i : items) {
                shown.add(i.getValue() + ":" + (i.getCaption() == null ? "" : i.getCaption().getLocaleValue()));
            }
        }
        record("comboItems", shown);
    }

    /** Adds options to the ones the user can pick from (at the end; the stand-in keeps no other position). */
    public void insertComboItems(List<ComboItem> items, Object index, Object group) {
        List<String> shown = new ArrayList<>();
        for (ComboItem i : items) {
            shown.add(i.getValue() + ":" + (i.getCaption() == null ? "" : i.getCaption().getLocaleValue()));
        }
        record("insertedComboItems", shown);
    }
}
