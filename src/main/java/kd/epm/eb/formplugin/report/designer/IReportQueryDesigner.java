/*
 * Defines the callbacks a report query designer page uses to manage the tabs of its row and column
 * areas. It caches each area's tab keys and the selected dimension (F7) keys for each tab. It also
 * handles adding, deleting and switching tabs and moving dimensions in or out. Default methods
 * supply the switch step, the tab-count bounds and the metadata for a new tab.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * 报表查询专题页设置回调方法
 */
public interface IReportQueryDesigner {

    /**
     * 缓存行列区页签Key
     */
    void cachePartTabKeys(boolean isRowPart, List<String> tabKeys);

    /**
     * 获取行列区页签Key缓存
     */
    List<String> getRowColPartTabKeys(boolean isRowPart);

    /**
     * 缓存每个页签选中的维度
     */
    void cacheCurPartF7Keys(String key, List<String> tabKeys);

    /**
     * 获取每个页签选中的维度
     */
    List<String> getCurPartF7Keys(String tabKey);

    /**
     * 行列区转出
     */
    void updateRowColPartAfterMoveOut(String f7key);

    /**
     * 行列区转入
     */
    void updateRowColPartAfterMoveIn(String f7key);

    /**
     * 行列区转入转出
     *
     * @param f7Key1 转入的维度
     * @param f7Key2 转出的维度
     */
    default void updateRowColPartAfterSwitch(String f7Key1, String f7Key2) {
        // The incoming dimension is applied first, so the move-out step runs on state that the
        // move-in has already updated.
        updateRowColPartAfterMoveIn(f7Key1);
        updateRowColPartAfterMoveOut(f7Key2);
    }

    /**
     * 更新行列区
     */
    void updateRowColPartAfterAddPart(boolean isRowPart, String tabKey, String f7key);

    /**
     * 增加行列区
     */
    void addRowColPart(boolean isRow);

    /**
     * 删除行列区
     */
    void delRowColPart(boolean isRow, String delTabKey);

    /**
     * 切换页签
     */
    void switchRowColPart(String tabKey);

    /**
     * 获取当前页签选中维度
     */
    String getCurPartF7Key(String tabKey, String curTabKey);

    /**
     * 获取当前行或列的页签Key
     */
    String getCurRowColTabKey(boolean isRow);

    /**
     * 清除当前页签缓存数据
     *
     * @param delTabKey 当前页签key
     */
    void clearCurPartCache(String delTabKey);

    /**
     * 获取行列区页签个数上限
     */
    default int getPartMaxSize() {
        // By default there is no practical upper limit on tabs unless an implementation overrides
        // this.
        return Integer.MAX_VALUE;
    }

    /**
     * 获取行列区页签个数下限
     */
    default int getPartMinSize() {
        // By default each area must keep at least one tab.
        return 1;
    }

    /**
     * 获取新增页签信息
     */
    default TabPageAp createNewTabPageAp(String newTabKey, boolean isRowPart, int index, int tabSize) {
        // The name starts as the localized column-area label and is replaced by the row-area label
        // when isRowPart is true.
        String tabName = ResManager.loadKDString("列区", "IReportQueryDesigner_01", "epm-eb-formplugin");
        if (isRowPart) {
            tabName = ResManager.loadKDString("行区", "IReportQueryDesigner_02", "epm-eb-formplugin");
        }
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(newTabKey);
        // A lone tab gets the bare label. Otherwise the index is appended: for example, tabSize 3
        // and index 2 on a row part gives the row label followed by "2".
        if (tabSize == 1) {
            tabPageAp.setName(new LocaleString(tabName));
        } else {
            tabPageAp.setName(new LocaleString(tabName + index));
        }
        // Only the key and name are set here.
        return tabPageAp;
    }
}
