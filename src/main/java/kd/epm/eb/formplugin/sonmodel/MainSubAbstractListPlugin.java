package kd.epm.eb.formplugin.sonmodel;

import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 主子体系下的预算建模列表插件基类：页面数据属于主体系时会同步到子体系（同步状态见 BgmdMainSubControlHelper）。
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin {
}
