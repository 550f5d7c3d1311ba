package kd.epm.eb.formplugin.sonmodel;

import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 主子体系下的预算建模基础资料插件基类：页面数据属于主体系时会同步到子体系（同步状态见 BgmdMainSubControlHelper）。
 */
public abstract class MainSubAbstractBasePlugin extends AbstractBasePlugin {
}
