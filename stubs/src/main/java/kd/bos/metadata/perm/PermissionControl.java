/* Stands in for the host platform: a form's permission control. */
package kd.bos.metadata.perm;

public class PermissionControl {
    private boolean allowFrontAccess;

    public boolean isAllowFrontAccess() {
        return allowFrontAccess;
    }

    public void setAllowFrontAccess(boolean allowFrontAccess) {
        this.allowFrontAccess = allowFrontAccess;
    }
}
