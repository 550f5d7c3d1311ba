/*
 * Base for an F7 whose list rows are supplied by the subclass rather than queried by the list
 * itself. createNewData takes the rows from getVirtualData and, by default, puts them and their
 * count in the page cache. When the list then needs data, the subclass builds a ListDataProvider
 * from the view, model, page cache and F7 parameter. When the list needs a row count, the platform
 * count query is cancelled and the cached count is reported instead. The sure and cancel buttons
 * go to click_submit and click_cancel. A left tree click records the node id through ITreeCache.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;
import kd.epm.eb.formplugin.memberf7.newf7.face.IVirtualF7Param;

/**
 * 虚拟列表F7基类
 * 通用的虚拟列表F7插件基类，提供虚拟列表常用的一般通用方法，
 * 子类需要继承此类，实现指定的抽象方法
 */
public abstract class AbstractVirtualListF7 extends AbstractListPlugin implements
        CreateListDataProviderListener, QueryExceedMaxCountListener,
        TreeNodeClickListener, ITreeCache, SearchEnterListener, IVirtualF7Param, ISelectedF7Cache {

    /**
     * Used to warn when the cached row count cannot be parsed.
     */
    protected static final Log log = LogFactory.getLog(AbstractVirtualListF7.class);
    @Override
    public void initialize()
    {
        super.initialize();
        // Registers the two buttons that click dispatches on.
        addClickListeners("btn_sure", "btncancel");

        Search search = (Search) this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }

        // Both listeners are attached together: one swaps in the subclass's data provider, and the
        // other answers the row count from the page cache.
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList != null) {
            billList.addCreateListDataProviderListener(this);
            billList.addQueryExceedMaxCountListener(this);
        }

        // Only node events are registered for the tree; there is no check listener in this base.
        TreeView treeView = (TreeView) this.getControl("lefttree");
        if(treeView != null){
            MemberTreeBuilder.registerNodeListener(treeView, this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Adds nothing to the parent's registration; all wiring here is done in initialize.
        super.registerListener(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The default getVirtualData returns an empty list, which gives a cached count of 0.
        List<Map<String, Object>> virtualData = getVirtualData();
        if (isCacheVirtualData()) {
            // 全部缓存虚拟数据及其数量
            F7TreeUtils.cacheData(getPageCache(), "VIRTUAL_F7_DATA", virtualData);
            // The count is stored as a string, and a null list is stored as "0". For example, 25
            // rows store "25", which queryExceedMaxCount later reports as 25.
            getPageCache().put("VIRTUAL_F7_DATA_COUNT", String.valueOf(virtualData != null ? virtualData.size() : 0));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Only a BillList source gets the virtual provider. Any other source keeps whatever
        // provider the event already holds.
        if (args.getSource() instanceof BillList) {
            // 生成虚拟列表对应的数据集合
            args.setListDataProvider(getVirtualDataProvider(getView(), getModel(), getPageCache(), getF7Parameter()));
        }
    }

    /**
     * 生成虚拟列表对应的数据集合
     *
     * @param view        视图对象
     * @param model       视图模型对象
     * @param pageCache   pageCache对象
     * @param cPojo       F7参数信息
     * @return 虚拟列表对应的数据集合
     */
    protected abstract ListDataProvider getVirtualDataProvider(IFormView view, IDataModel model, IPageCache pageCache, MemberF7Parameter cPojo);

    /**
     * 获取虚拟列表对应的F7参数信息
     *
     * @return F7参数信息
     */
    protected abstract MemberF7Parameter getF7Parameter();

    /**
     * 虚拟F7列表，查询数量时，直接取pageCache缓存的虚拟数据数量
     *
     * @param event 事件
     */
    public void queryExceedMaxCount(QueryExceedMaxCountEvent event) {
        // 取消默认查询逻辑
        event.setCancel(true);
        // If isCacheVirtualData returned false, the count key was never written, so this reports 0
        // unless getVirtualDataCount is overridden.
        int virtualDataCount = getVirtualDataCount();
        event.setDataCount(virtualDataCount);
    }

    /**
     * 获取虚拟F7列表对应的数量
     * @return 缓存的虚拟数据数量
     */
    protected int getVirtualDataCount() {
        // Defaults to 0 when the key is missing or empty. It also gives 0 when the value doesn't
        // parse, and in that case a warning is logged.
        int count = 0;
        String _count = getPageCache().get("VIRTUAL_F7_DATA_COUNT");
        if (StringUtils.isNotEmpty(_count)) {
            try {
                count = Integer.parseInt(_count);
            } catch (Exception ex) {
                log.warn("getVirtualDataCount", ex);
            }
        }
        return count;
    }

    /**
     * 获取虚拟列表数据集合
     * @return  虚拟列表对应的数据集合
     */
    protected List<Map<String, Object>> getVirtualData() {
        // The default yields no rows; subclasses override this to supply them.
        return Collections.emptyList();
    }


    /**
     * 是否需要缓存虚拟数据
     *
     * @return true表示缓存虚拟数据
     */
    protected boolean isCacheVirtualData(){
        // Returning false skips both the data and the count caching in createNewData.
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control. Keys other than the two buttons registered in initialize
        // are ignored.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "btn_sure":
                // 提交事件
                click_submit(evt);
                break;
            case "btncancel":
                // 取消F7返回
                click_cancel(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 提交事件
     *
     * @param evt 事件
     */
    protected abstract void click_submit(EventObject evt);

    /**
     * 取消F7，关闭窗口
     * @param evt 事件
     */
    protected abstract void click_cancel(EventObject evt);

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Casts the node id to String and records it in this form's page cache through
        // ITreeCache.cacheNodeId.
        String nodeId = (String) evt.getNodeId();
        cacheNodeId(getPageCache(), nodeId);
    }

    /**
     * Not marked as an override. It does nothing unless a subclass overrides it.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // 双击事件
    }
}
