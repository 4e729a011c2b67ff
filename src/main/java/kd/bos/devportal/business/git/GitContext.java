/*
 * What a Git pull hands to the metadata update: the app, the session of the Git user, the files the
 * pull changed, and what the user chose to do with them (update the metadata, save the files to the
 * app's export folder). It travels as JSON through the pull-update form.
 */
package kd.bos.devportal.business.git;

import java.util.ArrayList;
import java.util.List;

public class GitContext {

    private String bizAppId;

    private String sessionId;

    private List<String> files = new ArrayList<>();

    private Boolean pullUpdate = Boolean.FALSE;

    private boolean exportToLocal;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public Boolean getPullUpdate() {
        return pullUpdate;
    }

    public void setPullUpdate(Boolean pullUpdate) {
        this.pullUpdate = pullUpdate;
    }

    public boolean isExportToLocal() {
        return exportToLocal;
    }

    public void setExportToLocal(boolean exportToLocal) {
        this.exportToLocal = exportToLocal;
    }
}
