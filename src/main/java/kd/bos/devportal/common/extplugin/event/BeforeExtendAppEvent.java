package kd.bos.devportal.common.extplugin.event;

import java.util.Map;

/**
 * An app is about to be extended: the arguments of the action (the app list's item arguments and the
 * window "status"). A plug-in that cancels gives the message the user sees.
 */
public class BeforeExtendAppEvent {
    private Map<String, Object> args;
    private boolean cancel;
    private String cancelMessage;

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
