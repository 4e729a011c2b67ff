package kd.bos.devportal.business;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The developer portal's permission check: whether the current user is an administrator, who may
 * grant and manage developer permissions.
 */
public class PermissionVerify {

    /** True when the current user is an administrator. */
    public boolean hasPermission() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }
}
