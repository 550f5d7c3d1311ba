/*
 * Lets the user reorder the biz tables (tabs) of an apply template in a flat grid. The configs
 * come from the "columnList" form parameter and are sorted by their sort number. After each move,
 * the rows are renumbered 1..n by position. On confirm, those numbers are copied onto the matching
 * configs by tab number, the re-sorted list is put in the page cache, and that cached copy is
 * returned to the parent as JSON.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApplyTemplateTabSortPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_CONFIRM = "btnok";

    /**
     * The one entry grid that holds one row per tab.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_BUTTON_CANCEL,KEY_BUTTON_CONFIRM);
        EntryGrid entryGrid=this.getControl(KEY_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The list is sorted before display, so the rows start in stored sort order.
        List<BizTableConfig> bizTableConfigList = getColumnList().getBizTableConfigList();
        sortBizTableList(bizTableConfigList);
        setDataEntity(bizTableConfigList);
    }

    /**
     * Appends one row per config. The sort is the returned row index + 1, which gives 1..n only if
     * the entry starts empty.
     */
    private void setDataEntity(List<BizTableConfig> bizTableConfigList) {
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            int addNew = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
            this.getModel().setValue("name",bizTableConfig.getTabName(),addNew);
            this.getModel().setValue("number",bizTableConfig.getTabNumber(),addNew);
            this.getModel().setValue("sort",addNew+1,addNew);
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        updateEntitySort();
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateEntitySort();

    }

    /**
     * Renumbers every row by position after a move. Example: the row moved into index 0 gets sort
     * 1.
     */
    private void updateEntitySort() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            this.getModel().setValue("sort",i+1,i);
        }
    }
    /**
     * Always reads the original form parameter, never the cache, so each call returns an unedited
     * copy.
     */
    private ColumnList getColumnList() {
        return SerializationUtils.fromJsonString((String) this.getFormCustomParam("columnList"), ColumnList.class);
    }

    private void setColumnList(ColumnList columnList) {
         this.getPageCache().put("columnList",SerializationUtils.toJsonString(columnList));
    }
    private ColumnList getColumnInfo() {
        return SerializationUtils.fromJsonString(this.getPageCache().get("columnList"), ColumnList.class);
    }
    /**
     * Stable in-place sort ascending by sort number; ties keep their list order.
     */
    private void sortBizTableList(List<BizTableConfig> bizTableConfigList) {
        bizTableConfigList.sort(Comparator.comparingInt(bizTableConfig -> bizTableConfig.getSort()));
    }
    /**
     * Configs without a row of the same tab number keep their old sort. The first config with a
     * matching number takes the row's sort, and the re-sorted list replaces the cached copy.
     */
    private void setBizTabSort() {

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        ColumnList columnList = getColumnList();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        for (DynamicObject dynamicObject : entryentity) {
            Optional<BizTableConfig> bizTable = bizTableConfigList.stream().filter(e -> e.getTabNumber().equals(dynamicObject.getString("number"))).findFirst();
            if(bizTable.isPresent()){
                BizTableConfig bizTableConfig = bizTable.get();
                bizTableConfig.setSort(dynamicObject.getInt("sort"));
            }
        }
        sortBizTableList(bizTableConfigList);
        columnList.setBizTableConfigList(bizTableConfigList);
        setColumnList(columnList);
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // setBizTabSort must run first, because getColumnInfo reads the cache that it writes.
        if(StringUtils.equals(key, KEY_BUTTON_CONFIRM)){
            setBizTabSort();
            this.getView().returnDataToParent(SerializationUtils.toJsonString(getColumnInfo()));
            this.getView().close();
        }
    }


}
