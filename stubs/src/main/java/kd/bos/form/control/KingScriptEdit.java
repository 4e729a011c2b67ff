/*
 * Stands in for the host platform: the script code editor control. It holds the code the user typed
 * (or the code set on it) and raises the editor's own actions (e.g. its save key) to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.KingScriptEditorEvent;

public class KingScriptEdit extends Control {
    private final List<KingScriptEditorListener> listeners = new ArrayList<>();
    private String text;

    public void addScriptEditorListener(KingScriptEditorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }

    /** The user types code into the editor (the client sends the editor's text). */
    public void input(String text) {
        this.text = text;
    }

    /** The editor raises an action (e.g. its save key) with its parameters. */
    public void fireAction(String key, Map<String, Object> param) {
        KingScriptEditorEvent e = new KingScriptEditorEvent(this, key, param);
        for (KingScriptEditorListener l : new ArrayList<>(listeners)) {
            l.codeEditorAction(e);
        }
    }
}
