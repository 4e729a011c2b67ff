/*
 * The script editor's lock: one user at a time edits a script. A lock is an ide_scriptmutex row
 * (script id, user, page); the same user takes it again at once, another user is refused with the
 * holder's name. The page that took it gives it back when it closes.
 */
package kd.bos.devportal.script.npm.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.util.Tuple;

public class KingScriptMutexViewHelper {
    private static final String MUTEX = "ide_scriptmutex";

    private KingScriptMutexViewHelper() {
    }

    /** Takes the lock on the script for the view's user: (true, null), or (false, who holds it). */
    public static synchronized Tuple<Boolean, String> doMutex(IFormView view, String scriptId) {
        RequestContext ctx = RequestContext.get();
        DynamicObject lock = BusinessDataServiceHelper.loadSingle(MUTEX, null, new QFilter[]{new QFilter("scriptid", "=", scriptId)});
        if (lock != null && lock.getLong("userid") != ctx.getCurrUserId()) {
            return new Tuple<>(false, String.format(ResManager.loadKDString("脚本正在被用户【%s】编辑，暂不能修改。",
                    "KingScriptMutexViewHelper_0", "bos-devportal-plugin"), lock.getString("username")));
        }
        if (lock == null) {
            lock = BusinessDataServiceHelper.newDynamicObject(MUTEX);
            lock.set("scriptid", scriptId);
            lock.set("userid", ctx.getCurrUserId());
            lock.set("username", ctx.getUserName());
        }
        lock.set("pageid", view.getPageId());
        lock.set("locktime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{lock});
        return new Tuple<>(true, null);
    }

    /** Gives back the lock the view took on the script. */
    public static synchronized void release(IFormView view, String scriptId) {
        DeleteServiceHelper.delete(MUTEX, new QFilter[]{new QFilter("scriptid", "=", scriptId), new QFilter("pageid", "=", view.getPageId())});
    }
}
