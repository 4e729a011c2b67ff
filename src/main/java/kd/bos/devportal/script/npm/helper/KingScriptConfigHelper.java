/*
 * Script types as the script store numbers them: 1 form plug-in, 2 bill plug-in, 3 list plug-in,
 * 4 operation plug-in, ..., 9 mobile plug-in.
 */
package kd.bos.devportal.script.npm.helper;

import kd.bos.form.IFormView;

public class KingScriptConfigHelper {
    private KingScriptConfigHelper() {
    }

    /**
     * The type of a script for a page: the type the opener asks for (custom param scriptType, e.g. a
     * list or operation plug-in), else by the page's model type: bills and base data 2, mobile pages
     * 9, other pages 1.
     */
    public static String getScriptType(IFormView view, String modelType) {
        Object asked = view.getFormShowParameter().getCustomParam("scriptType");
        if (asked != null && !asked.toString().isEmpty()) {
            return asked.toString();
        }
        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            return "2";
        }
        if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
            return "9";
        }
        return "1";
    }
}
