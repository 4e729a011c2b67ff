/* Stands in for the host platform: hears the actions the script code editor raises. */
package kd.bos.form.control;

import kd.bos.form.control.events.KingScriptEditorEvent;

public interface KingScriptEditorListener {
    default void codeEditorAction(KingScriptEditorEvent e) {
    }
}
