package kd.epm.eb.formplugin.analysereport.function;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 判断条件界面上的插件：为条件左值、右值（维度组合）的 F7 加上过滤
 */
public interface ConditionPluginHandler {

    void addLeftValQFilters(List<QFilter> qFilters);

    void addRightValQFilters(List<QFilter> qFilters);
}
