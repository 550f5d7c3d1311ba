/*
 * Base class for difference-analysis commands, built around a fixed execute sequence. execute
 * first binds the plugin, its view and the page-cache service, then runs the subclass's doExecute.
 * On success it calls afterExecute, which caches the spread manager unless that was turned off. A
 * KDBizException from doExecute is rethrown unchanged; any other exception is logged and replaced
 * by a generic localized KDBizException, and afterExecute is skipped.
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePluginConstant;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

/**
 * @description：封装命令父抽象类
 */
public abstract class DiffAnalyzeCommand implements DiffAnalyzePluginConstant {

    /**
     * These three fields stay null until beforeExecute runs, so subclasses may read them only from
     * within execute.
     */
    protected IDiffAnalyzePlugin formPlugin = null;
    protected IFormView formView = null;
    protected IPageCache pageCache = null;
    /**
     * By default the spread manager is written back to cache after every successful command;
     * setCacheSMAfterExecute(false) turns this off.
     */
    protected boolean cacheSMAfterExecute = true;
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * @param formPlugin
     * @des 执行前操作
     */
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        // The page cache is fetched as a view service, not through getPageCache().
        this.pageCache = (IPageCache) formView.getService(IPageCache.class);
    }

    protected abstract void doExecute(IDiffAnalyzePlugin formPlugin);

    /**
     * @param formPlugin
     * @description: 执行后操作
     */
    protected void afterExecute(IDiffAnalyzePlugin formPlugin){
        if (isCacheSMAfterExecute()){
            formPlugin.cacheSpreadManager();
        }
    }

    /**
     * @description: 执行命令
     */
    public final void execute(IDiffAnalyzePlugin formPlugin) {
        beforeExecute(formPlugin);
        try {
            doExecute(formPlugin);
        } catch (Exception e) {
            log.error("DiffAnalyzeCommand:execute " + ThrowableHelper.toString(e));
            // Business exceptions keep their own message for the user; other failures are hidden
            // behind message DiffAnalyzePlugin_47.
            if (e instanceof KDBizException)
                throw (KDBizException) e;
            else {
                log.error("DiffAnalyzeCommand:execute " + ThrowableHelper.toString(e));
                throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin",
                        new Object[0]));
            }
        }
        // Runs only when doExecute returns normally, so a failed command never caches a
        // half-changed spread manager.
        afterExecute(formPlugin);
    }

    public boolean isCacheSMAfterExecute() {
        return cacheSMAfterExecute;
    }

    public DiffAnalyzeCommand setCacheSMAfterExecute(boolean cacheSMAfterExecute) {
        this.cacheSMAfterExecute = cacheSMAfterExecute;
        return this;
    }
}
