package kd.bos.devportal.business.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Rebuilds, in the background, the runtime metadata of pages and of every page derived from them
 * (the pages whose parent they are, down the whole tree), for the request that asked for it. A page
 * that fails is logged and the others go on.
 */
public class PageRebuild implements Runnable {

    private static final Log log = LogFactory.getLog(PageRebuild.class);

    /** The executor the rebuilds run on: one at a time, in a background (daemon) thread. */
    public static final ExecutorService es = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "devportal-page-rebuild");
        t.setDaemon(true);
        return t;
    });

    private final RequestContext ctx;
    private final List<String> formIds;

    public PageRebuild(RequestContext ctx, List<String> formIds) {
        this.ctx = ctx;
        this.formIds = new ArrayList<>(formIds);
    }

    @Override
    public void run() {
        List<String> done = new ArrayList<>();
        rebuild(formIds, done);
        log.info("runtime metadata rebuilt for " + ctx.getTenantId() + ": " + done);
    }

    private void rebuild(Collection<String> ids, List<String> done) {
        for (String id : ids) {
            if (id == null || done.contains(id)) {
                continue;
            }
            done.add(id);
            try {
                MetadataDao.rebuildRuntimeMetaById(id);
            } catch (RuntimeException e) {
                log.error("rebuild of the runtime metadata of " + id + " failed", e);
            }
            Map<Object, DynamicObject> children = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id",
                    new QFilter[]{new QFilter("parentid", "=", id)});
            List<String> childIds = new ArrayList<>();
            for (Object pk : children.keySet()) {
                childIds.add(String.valueOf(pk));
            }
            rebuild(childIds, done);
        }
    }
}
