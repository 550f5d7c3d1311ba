package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 让不挂在页面上的插件对象（如报表处理）在某个页面上工作：给它该页面的视图。
 */
public class PluginInitHelper {

    private final IFormView view;

    public PluginInitHelper(IFormView view) {
        this.view = view;
    }

    public void initView(IFormPlugin plugin) {
        plugin.setView(view);
    }
}
