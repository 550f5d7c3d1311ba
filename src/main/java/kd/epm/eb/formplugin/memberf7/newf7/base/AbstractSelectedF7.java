/*
 * Base plugin for the selected-members side of a picker. initialize wires row clicks and double
 * clicks on viewmembers, remove and remove-all on the rightselect list, and row selection on
 * entryentity. registerListener hooks select-all and clear-selection on both billlistap and
 * viewmembers. Every event goes to an empty default method for subclasses to override; only
 * initData, which runs after new data is created, is required. Destruction clears the model and
 * member-property caches.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;

public abstract class AbstractSelectedF7 extends AbstractFormPlugin
        implements ListRowClickListener,
        F7SelectedListRemoveListener, SelectRowsEventListener {

    public static final Log log = LogFactory.getLog(AbstractSelectedF7.class);


    @Override
    public void initialize() {
        super.initialize();

        // 初始源数据列表 事件监听
        BillList viewList = getControl("viewmembers");
        if (viewList != null) {
            viewList.addListRowClickListener(this);
            // Single and double clicks both come to this plugin, arriving in listRowClick and
            // listRowDoubleClick respectively.
            viewList.addListRowDoubleClickListener(this);
        }

        F7SelectedList selectedList = getControl("rightselect");
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            // Remove and remove-all both go to RemoveClick, so an override has to handle either
            // event.
            selectedList.addF7SelectedListRemoveAllListener(this);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addSelectRowsListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = getControl("billlistap");
        if (billList != null) {
            // billlistap and viewmembers share one pair of handlers, so an override cannot tell
            // from the method alone which list raised the event.
            billList.addListRowSelectAllListeners(event -> AbstractSelectedF7.this.ListRowSelectAllEvent(event));
            billList.addClearSelectionListener(event -> AbstractSelectedF7.this.ListRowClearAllEvent(event));
        }

        BillList viewList = getControl("viewmembers");
        if (viewList != null) {
            viewList.addListRowSelectAllListeners(event -> AbstractSelectedF7.this.ListRowSelectAllEvent(event));
            viewList.addClearSelectionListener(event -> AbstractSelectedF7.this.ListRowClearAllEvent(event));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Subclasses load their initial selection data here.
        initData();
    }

    protected abstract void initData();


    @Override
    public void destory() {
        super.destory();

        // 清理缓存
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    public void selectRowsChange(SelectRowsEvent evt) {

    }

    /**
     * Called for select-all on either billlistap or viewmembers; empty by default.
     */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        // 列表全部选中
    }

    /**
     * Called when the selection is cleared on either list; it takes a plain EventObject because
     * the clear-selection listener passes one.
     */
    public void ListRowClearAllEvent(EventObject event) {
        // 列表选择取消
    }


    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // 右侧已选数据移除。

    }


}
