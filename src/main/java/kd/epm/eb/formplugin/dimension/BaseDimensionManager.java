package kd.epm.eb.formplugin.dimension;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 维度管理界面（维度与成员树）的插件基类：成员操作（IAction）完成后由此刷新成员、清理缓存。
 */
public abstract class BaseDimensionManager extends AbstractFormPlugin {

    /** 刷新界面上的成员树 */
    public abstract void refreshMember();

    /** 清理体系缓存，之后按库中最新数据重建 */
    public void clearCache() {
        ModelCacheContext.remove();
    }
}
