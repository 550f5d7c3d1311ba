/*
 * Provides the shared event wiring for a member tree F7 form. It attaches itself to the view
 * field, the search box, the up and down buttons and the left tree, then sends each event to an
 * abstract or overridable hook that subclasses fill in. The hook is picked by control key or
 * property key. Setup runs in a fixed order: initUI on beforeBindData, then initData on
 * afterCreateNewData, which calls init_base, init_view and init_leftTree(null) in turn. Search
 * state goes through the ISearchTreeCache page cache helpers. ModelCacheContext and
 * MemberPropCacheService are told to remove their state when the form is destroyed.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTreeCache;

/**
 *  成员维度树形F7基类
 *  通用的树形F7插件基类，提供常用树形展示、维度切换、属性查找及过滤等基础，
 *  子类需要继承此类，实现指定的抽象方法
 */
public abstract class AbstractTreeF7 extends AbstractFormPlugin implements BeforeF7SelectListener,
        TreeNodeClickListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener, ISearchTreeCache {

    /**
     * Public, so code outside the class hierarchy can also log under this base class's name.
     */
    public static final Log log = LogFactory.getLog(AbstractTreeF7.class);

    @Override
    public void initialize() {
        super.initialize();
        // The view basedata field is optional on the form. Only when it exists does beforeF7Select
        // get called, and that is the only route by which view switching reaches
        // beforeF7Select_view.
        BasedataEdit _f7View = this.getView().getControl("view");
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up and null-checked, so a form layout without the search box or
        // the tree still opens; the matching listener is simply not attached.
        Search search = getControl("treesearch");
        if (search != null) {
            search.addEnterListener(this);
        }
        // Only treeup and treedown are registered here. The propertyup branch in click is reached
        // only if a subclass registers that button itself.
        addClickListeners("treeup", "treedown");
        TreeView treeView = getControl("lefttree");
        if (treeView != null) {
            // MemberTreeBuilder attaches this plugin to the tree twice, once for node events and
            // once for check events.
            MemberTreeBuilder.registerNodeListener(treeView, this);
            MemberTreeBuilder.registerNodeCheckListener(treeView, this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // UI setup runs before data binding, and so ahead of initData, which waits for
        // afterCreateNewData.
        initUI();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Data setup runs only when a new data model is created, after the UI step has already
        // run.
        initData();
    }

    /**
     * 初始化底层UI控件
     */
    protected abstract void initUI();

    /**
     * 初始化F7数据
     */
    protected void initData() {
        // 初始化基础数据
        init_base();
        // 初始化F7视图
        init_view();
        // 初始化树形
        init_leftTree(null);
    }

    /**
     * 初始化基础数据page cache等
     */
    protected abstract void init_base();

    /**
     * 初始化F7切换视图
     */
    protected abstract void init_view();

    /**
     * 初始化左侧树形：
     * 1、需要加载树对应的缓存（非必需）
     * 2、设置已选的值-回显（非必需）
     * 3、按需设置维度成员，加载树，默认值及选中类型（必需）
     *
     * @param cPojo  对应子类切换视图对应的树形参数
     */
    protected abstract void init_leftTree(MemberF7Parameter cPojo);


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the view field is handled. F7 selection on any other basedata field passes through
        // with no change to the event.
        if ("view".equals(evt.getProperty().getName())) {
            // 切换维度
            beforeF7Select_view(evt);
        }
    }

    /**
     * 切换F7视图
     *
     * @param evt 事件
     */
    protected abstract void beforeF7Select_view(BeforeF7SelectEvent evt);

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // Dispatches by field key. Keys not listed here, including fields a subclass adds, reach
        // no hook. A subclass that needs them must override propertyChanged and call super.
        switch (evt.getProperty().getName()) {
            case "view":
                // 切换F7视图
                propertyChanged_view(evt);
                break;
            case "showtype":
                // 切换显示类型
                propertyChanged_comboShowType(evt);
                break;
            case "cbchildren":
                // 递归包含后代
                propertyChanged_includeChildren(evt);
                break;
            case "cbshowdisable":
                // 包含禁用
                propertyChanged_showDisable(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 视图更改事件
     *
     * @param evt 事件
     */
    protected abstract void propertyChanged_view(PropertyChangedArgs evt);

    /**
     * 是否递归包含后代节点
     *
     * @param evt 事件
     */
    protected abstract void propertyChanged_includeChildren(PropertyChangedArgs evt);

    /**
     * 是否包含禁用数据
     *
     * @param evt 事件
     */
    protected abstract void propertyChanged_showDisable(PropertyChangedArgs evt);

    /**
     * 树形节点显示类型
     *
     * @param evt 事件
     */
    protected abstract void propertyChanged_comboShowType(PropertyChangedArgs evt);

    /**
     * 步骤加载树
     *
     * @param evt  事件
     */
    protected abstract void treeNode_stepLoad(TreeNodeEvent evt);



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control, so this expects control sources only. The key picks
        // the hook, and unknown keys are ignored.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "treeup":
                // 上一个搜索节点
                click_TreeSearchUp(evt);
                break;
            case "treedown":
                // 下一个搜索节点
                click_TreeSearchDown(evt);
                break;
            // The property search cases do nothing unless a subclass overrides the empty hooks
            // below.
            case "propertyup":
                // 上一个搜索节点（属性维度）
                click_PropertySearchUp(evt);
                break;
            case "propretydown":
                // 下一个搜索节点（属性维度）
                click_PropertySearchDown(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 上一个搜索节点（成员维度）
     * @param evt 事件
     */
    protected abstract void click_TreeSearchUp(EventObject evt);

    /**
     * 下一个搜索节点（成员维度）
     * @param evt 事件
     */
    protected abstract void click_TreeSearchDown(EventObject evt);

    /**
     * 上一个搜索节点（属性维度）
     * @param evt 事件
     */
    protected void click_PropertySearchUp(EventObject evt) {}

    /**
     * 下一个搜索节点（属性维度）
     * @param evt 事件
     */
    protected void click_PropertySearchDown(EventObject evt) {}

    @Override
    public void destory() {
        // Platform teardown runs first; afterwards the two static cache services have their state
        // removed.
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 单击事件
    }

    /**
     * Not marked as an override. It does nothing unless a subclass overrides it.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // 双击事件
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Each request for a node's children is handed to the subclass, which loads that level on
        // demand.
        treeNode_stepLoad(evt);
    }

    /**
     * 是否显示禁用数据
     *
     * @return 是否显示禁用
     */
    protected boolean isShowDisableData(){
        // A null or non-Boolean value of cbshowdisable counts as false, so disabled data is hidden
        // until the box is ticked.
        return getCheckBoxValue("cbshowdisable");
    }


    private boolean getCheckBoxValue(String controlKey) {
        // Returns the Boolean value as it is and false for anything else, for example null before
        // the field has been set.
        Object value = this.getModel().getValue(controlKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

    /**
     * Check events are accepted and ignored here; subclasses override this to react.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }



    @Override
    public void search(SearchEnterEvent evt) {
        Search _search = (Search) evt.getSource();
        String _text = evt.getText(); // 查询文本
        // A missing source or empty text clears the search cache through the ISearchTreeCache
        // helper instead of searching.
        if (_search == null || StringUtils.isEmpty(_text)) {
            clearSearchTreeCache(getPageCache());
            return;
        }
        // The source's key chooses between the member tree search and the property search, each
        // given the trimmed text. Any other key is ignored.
        if ("treesearch".equals(_search.getKey())) {
            // 查询成员维度
            searchTree(_search, _text.trim());
        } else if ("propertysearch".equals(_search.getKey())) {
            // 查询属性维度
            searchProperty(_search, _text.trim());
        }
    }

    /**
     * 查询成员维度
     * @param search  查询控件
     * @param searchText  查询文本
     */
    protected void searchTree(Search search, String searchText) {
    }


    /**
     * 查询属性
     * @param search  查询控件
     * @param searchText  查询文本
     */
    protected void searchProperty(Search search, String searchText) {
    }



}
