package kd.epm.eb.formplugin.template;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Opens a form of the template screens on the templates' data, after clearing the store, the log and the model cache. */
public final class TemplateHost {

    static final String DATA = "src/test/resources/templates/model.json";

    private TemplateHost() {
    }

    public static int run(String formId, Class<?> plugin, String... rest) {
        return runOn(DATA, formId, plugin, rest);
    }

    /** The same on another data file. */
    public static int runOn(String data, String formId, Class<?> plugin, String... rest) {
        EntityStore.clear();
        // ids start again with the store: quotes written by an earlier test would take them
        DB.execute(DBRoute.of("eb"), "delete from t_eb_memberquote");
        HostLog.clear();
        // the model cache of the thread may hold another test's model
        ModelCacheContext.remove();
        String[] args = new String[rest.length + 5];
        args[0] = "--data";
        args[1] = data;
        args[2] = "form";
        args[3] = formId;
        args[4] = plugin.getName();
        System.arraycopy(rest, 0, args, 5, rest.length);
        return Host.run(args);
    }

    public static boolean printed(String prefix) {
        return HostLog.lines().stream().anyMatch(l -> l.startsWith(prefix));
    }
}
