package kd.bos.devportal.business.devlang;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * Checks of multilingual texts against the development base language.
 */
public interface IDevLangMetadataDao {

    static IDevLangMetadataDao create() {
        return new DevLangMetadataDao();
    }

    /**
     * Whether a multilingual text of the kind given ("name", "desc", "title") may be saved: a text
     * filled in some language must be filled in the development base language too. When it may not,
     * the view shows why and the event (a before-click or before-operation event, or none) is
     * cancelled.
     */
    boolean checkNameLocaleString(IFormView view, EventObject evt, String kind, LocaleString value);
}
