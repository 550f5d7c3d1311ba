/*
 * Base plugin for list-style member pickers. It wires the confirm, cancel, disable and enable
 * buttons, the search box, the left tree and the viewmembers list to overridable hooks, and maps
 * form lifecycle events to abstract steps. For a new form, initData runs after data creation,
 * initUI before binding and showUI after binding, in that order. Clicks are routed by control key
 * to abstract handlers, ticking cbchildren refreshes the main list, and destruction clears the
 * model and member-property caches.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.formplugin.utils.PluginUtils;

public abstract class AbstractListF7 extends AbstractListPlugin implements BeforeF7SelectListener,
        TreeNodeClickListener, SetFilterListener, SearchEnterListener {

    public static final Log log = LogFactory.getLog(AbstractListF7.class);


    @Override
    public void chat(ChatEvent e) {
        // The base handling runs first, then the event is cancelled so the list's chat behaviour
        // does not go ahead.
        super.chat(e);

        // 取消 列表 chat 事件
        e.setCancel(true);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Each control is looked up and null-checked, so a form that lacks one of them skips that
        // wiring instead of failing.
        this.addClickListeners("btn_sure", "btncancel", "btn_disable", "btn_enable");

        Search search = this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }

        TreeView treeView = this.getControl("lefttree");
        if (treeView != null) {
            // 初始注册树节点事件。
            MemberTreeBuilder.registerNodeListener(treeView, this);
        }

        BillList _viewList = getControl("viewmembers");
        if (_viewList != null) {
            // The viewmembers list forwards packaging, column creation, filter and pager events to
            // this plugin's own hooks, so subclasses change its behaviour by overriding those
            // hooks.
            _viewList.addBeforePackageDataListener(event -> AbstractListF7.this.beforePackageData(event));
            _viewList.addPackageDataListener(event -> AbstractListF7.this.packageData(event));
            _viewList.addCreateListColumnsListener(event -> AbstractListF7.this.beforeCreateListColumns(event));
            _viewList.addSetFilterListener(this::setFilter);
            _viewList.addPagerClickListener(this::pagerClick);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Subclasses fill initial data here; this runs before beforeBindData calls initUI.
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

    /**
     * Reads the cbchildren checkbox to decide whether child members are included.
     */
    protected boolean isIncludeChildren() {
        return PluginUtils.getCheckBoxValue(this.getModel(), "cbchildren");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {

        // Only cbchildren is handled; other properties are ignored and the superclass handler is
        // not called.
        String key = evt.getProperty().getName();
        switch (key) {

            case "cbchildren": {
                propertyChanged_children(evt);
                break;
            }
        }
    }

    protected void propertyChanged_children(PropertyChangedArgs evt) {
        // 刷新列表
        refreshList();

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Routes by the clicked control's key, and keys not listed here do nothing. Disable and
        // enable share one handler, which has to read the key itself to tell them apart.
        String clickKey = ((Control) evt.getSource()).getKey();

        switch (clickKey) {

            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
            case "btn_disable":
            case "btn_enable":
                clickDisableOrEnable(evt);
                break;
        }
    }

    protected abstract void clickDisableOrEnable(EventObject evt);

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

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
     |                           lefttree 树节点事件                         |
     |                                                                       |
     *-----------------------------------------------------------------------*/

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }

    /**
     * Refreshes the main billlistap list, not viewmembers; changing the include-children option
     * calls this.
     */
    public void refreshList() {

        BillList _billList = getControl("billlistap");
        if (_billList != null) {
            _billList.refreshData();
        }
    }

    /**
     * Refreshes the viewmembers list; on a form without that list this does nothing.
     */
    public void refreshViewList() {

        BillList _viewList = getControl("viewmembers");
        if (_viewList != null) {
            _viewList.refreshData();
        }
    }

    /**
     * Also receives viewmembers filter events through the listener registered in initialize; empty
     * by default.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {

    }

    @Override
    public void search(SearchEnterEvent evt) {

    }

    /**
     * Receives viewmembers pager clicks through the listener registered in initialize; empty by
     * default.
     */
    protected void pagerClick(PagerClickEvent evt) {

    }


}
