/* Stands in for the host platform: a combo item. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Caption and value are fixed at construction; only disable changes.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    private boolean disable;

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
