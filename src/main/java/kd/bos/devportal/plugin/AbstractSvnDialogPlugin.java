package kd.bos.devportal.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The portal's SVN dialogs: OK (btnok) does the dialog's work; the data is returned to the opener and the dialog closes. */
public abstract class AbstractSvnDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    protected Object param(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    protected String text(String field) {
        Object v = getModel().getValue(field);
        return v == null ? "" : v.toString().trim();
    }

    protected void done(Object data) {
        getView().returnDataToParent(data);
        getView().close();
    }
}
