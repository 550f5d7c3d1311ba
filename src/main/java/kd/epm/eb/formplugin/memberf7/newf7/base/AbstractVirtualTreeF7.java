/*
 * Base for a standalone tree F7 with no list. It attaches the left tree, the search box and the up
 * and down buttons. For new data it runs init_base, then init_leftTree(null). Child loading is
 * handed to treeNode_stepLoad. A search, or a click on treeup or treedown, becomes a call to
 * searchTree with a direction flag. Search state is kept in the page cache: an empty search clears
 * both the ISearchTreeCache entries and three keys of this class's own.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * 独立树形F7基类（不持有列表）
 * 用于提供独立的树形F7插件常规通用方法，便于快速实现独立树形F7
 */
public abstract class AbstractVirtualTreeF7 extends AbstractFormPlugin implements SearchEnterListener,
        TreeNodeClickListener, TreeNodeQueryListener, TreeNodeCheckListener, ISearchTreeCache {

    @Override
    public void initialize() {
        super.initialize();
        // Tree listeners are attached in initialize here, while the search and button listeners
        // are added in registerListener.
        TreeView treeView = (TreeView) this.getControl("lefttree");
        if (treeView != null) {
            MemberTreeBuilder.registerNodeListener(treeView, this);
            MemberTreeBuilder.registerNodeCheckListener(treeView, this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = getControl("treesearch");
        if (search != null) {
            search.addEnterListener(this);
        }
        // The up and down buttons are the only clicks that click dispatches; other keys fall to
        // the default branch.
        addClickListeners("treeup", "treedown");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only for a newly created data model. init_base comes before init_leftTree, which
        // gets null because there is no view switching here.
        initData();
    }

    /**
     * 初始化F7数据
     */
    protected void initData() {
        // 初始化基础数据
        init_base();
        // 初始化左侧树形
        init_leftTree(null);
    }

    /**
     * 初始化基础数据page cache等
     */
    protected abstract void init_base();

    /**
     * 初始化成员维度
     */
    protected abstract void init_leftTree(MemberF7Parameter cPojo);

    @Override
    public void click(EventObject evt) {
        super.click(evt);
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
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Adds no handling of its own; subclasses override this and call super.
        super.propertyChanged(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 单击事件
    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // 双击事件
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Each request for a node's children is handed to the subclass to load that level on
        // demand.
        treeNode_stepLoad(evt);
    }

    /**
     * 步骤加载树
     *
     * @param evt  事件
     */
    protected abstract void treeNode_stepLoad(TreeNodeEvent evt);

    @Override
    public void search(SearchEnterEvent evt) {
        // 通用查询逻辑
        Search _search = (Search) evt.getSource();
        // 查询文本
        String _text = evt.getText();
        // A missing source or empty text only clears the search cache and does not call
        // searchTree.
        if (_search == null || StringUtils.isEmpty(_text)) {
            clearSearchTreeCache(getPageCache());
            return;
        }
        String oldSearchText = getPageCache().get("CACHE_SEARCH_TEXT");
        if (!StringUtils.equals(oldSearchText, _search.getKey())) {
            clearSearchTreeCache(getPageCache());
        }
        // Only the treesearch control triggers a search. A new search always passes true, so it
        // runs downward with the trimmed text.
        if ("treesearch".equals(_search.getKey())) {
            // 查询成员
            searchTree(_text.trim(), true);
        }
    }

    @Override
    public void clearSearchTreeCache(@NotNull IPageCache pageCache) {
        // Clears the interface's own search entries first, then removes the text, data and row
        // index keys from this form's page cache.
        ISearchTreeCache.super.clearSearchTreeCache(pageCache);
        getPageCache().remove("CACHE_SEARCH_TEXT");
        getPageCache().remove("CACHE_SEARCH_DATA");
        getPageCache().remove("CACHE_LIST_ROW_INDEX");

    }

    /**
     * 查询成员维度
     * @param searchText  查询文本
     * @param isDown 是否向下查询
     */
    protected abstract void searchTree(String searchText, boolean isDown);

    /**
     * 上一个搜索节点
     *
     * @param evt 事件
     */
    protected void click_TreeSearchUp(EventObject evt) {
        // Reads search.getSearchKey() and passes false as isDown. Nothing happens when the control
        // is missing or that value is empty.
        Search search = (Search) this.getControl("treesearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchTree(search.getSearchKey(), false);
        }
    }

    /**
     * 下一个搜索节点
     *
     * @param evt 事件
     */
    protected void click_TreeSearchDown(EventObject evt) {
        // Same as the up button, but passes true so searchTree moves downward.
        Search search = (Search) this.getControl("treesearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchTree(search.getSearchKey(), true);
        }
    }
}
