/*
 * Stands in for the host platform: the form designer's property editing. A property editor (such as
 * the script editor) is opened from the designer, so the designer's view is the page that opened it.
 */
package kd.bos.designer;

import kd.bos.form.IFormView;

public class PropertyEditHelper {
    public IFormView getDesignFormView(IFormView view) {
        return view.getParentView();
    }
}
