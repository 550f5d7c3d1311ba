/*
 * Base plugin for range-style member pickers built on an entry grid. initialize wires the confirm
 * and cancel buttons, the listup, listdown, move, remove and clear-selected buttons, the search
 * box, and the row-click, hyperlink and data-bind events of the entryentity grid. Lifecycle events
 * map to abstract steps: initData after data creation, initUI before binding and showUI after
 * binding. Each button key goes to its own abstract handler, grid and search events are empty
 * defaults, and destruction clears the model and member-property caches.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;

public abstract class AbstractRangeF7 extends AbstractFormPlugin
        implements SearchEnterListener,
        RowClickEventListener, HyperLinkClickListener, EntryGridBindDataListener {


    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners("btn_sure", "btncancel");
        // Every key registered here needs a matching case in click, or its clicks are silently
        // ignored.
        this.addClickListeners("listup", "listdown", "btn_moveup", "btn_movedown", "btn_remove", "btn_clearselected");


        Search search = this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }

        // The grid reports row clicks, hyperlink clicks and data binding to this plugin; all three
        // are skipped when the form has no entryentity control.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Subclasses load initial data here; initUI and showUI run later, during binding.
        initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        showUI();
    }


    protected abstract void initUI(EventObject e);

    protected abstract void showUI();

    protected abstract void initData();


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Each registered key maps to exactly one abstract handler, listup and listdown go to the
        // search handlers, and keys not listed fall through without action.
        String clickKey = ((Control) evt.getSource()).getKey();

        switch (clickKey) {

            case "listup":
                click_searchUp(evt);
                break;
            case "listdown":
                click_searchDown(evt);
                break;
            case "btn_moveup":
                click_moveUp(evt);
                break;
            case "btn_movedown":
                click_moveDown(evt);
                break;
            case "btn_remove":
                click_remove(evt);
                break;
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
        }
    }


    protected abstract void click_searchUp(EventObject evt);

    protected abstract void click_searchDown(EventObject evt);

    protected abstract void click_moveUp(EventObject evt);

    protected abstract void click_moveDown(EventObject evt);

    protected abstract void click_remove(EventObject evt);

    protected abstract void click_clearSelected(EventObject evt);

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Unlike the list picker base, property changes are passed on to the superclass unchanged.
        super.propertyChanged(e);
    }


    @Override
    public void destory() {
        super.destory();

        // 清理缓存
        ModelCacheContext.remove();
        // Both caches are cleared after the base teardown has run.
        MemberPropCacheService.remove();
    }


    /*-----------------------------------------------------------------------*
     |                                                                       |
     |                           单据分录事件                                |
     |                                                                       |
     *-----------------------------------------------------------------------*/
    @Override
    public void entryRowClick(RowClickEvent evt) {


    }

    public void entryRowDoubleClick(RowClickEvent evt) {


    }

    /**
     * Receives entryentity hyperlink clicks registered in initialize; empty by default.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {


    }


    /*-----------------------------------------------------------------------*
     |                                                                       |
     |                           检索                                        |
     |                                                                       |
     *-----------------------------------------------------------------------*/

    @Override
    public void search(SearchEnterEvent evt) {

    }


}
