package kd.epm.eb.formplugin.perm;

import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/** What the permission tests share: a clean store, model cache and log, and a command line with steps added. */
final class PermTestSupport {

    private PermTestSupport() {
    }

    static void reset() {
        EntityStore.clear();
        ModelCacheContext.remove();
        HostLog.clear();
    }

    static String[] args(String[] open, String... steps) {
        String[] all = new String[open.length + steps.length];
        System.arraycopy(open, 0, all, 0, open.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return all;
    }
}
