package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VirtualTreeBuilder;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;
import kd.epm.eb.formplugin.memberf7.newf7.face.IVirtualF7Param;

/**
 * 成员单选列表 F7（eb_singlememberf7）：左侧维度的成员树（lefttree），列表（billlistap）为所选节点及其直接下级
 * （勾选包含下级 cbchildren 时为其所有下级），可按编码、名称查找（searchlist）；确定返回选中的成员。
 */
public class MemberListF7 extends AbstractListF7 implements IVirtualF7Param, ITreeCache, TreeNodeQueryListener {

    private static final String CACHE_SEARCH_TEXT = "CACHE_SEARCH_TEXT";
    private MemberF7Parameter f7Parameter = null;

    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter == null ? new MemberF7Parameter() : f7Parameter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        f7Parameter = loadF7Parameter(getView(), getPageCache());
        MemberTreeBuilder.registerQueryListener(this.<TreeView>getControl("lefttree"), this);
    }

    @Override
    protected void initUI(EventObject e) {
    }

    @Override
    protected void showUI() {
    }

    @Override
    protected void initData() {
        VirtualTreeBuilder.get(getF7Parameter()).buildTree(this.<TreeView>getControl("lefttree"), getPageCache());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        cacheNodeId(getPageCache(), (String) evt.getNodeId());
        refreshList();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        stepLoad(evt, getF7Parameter(), getPageCache());
    }

    @Override
    public void search(SearchEnterEvent evt) {
        getPageCache().put(CACHE_SEARCH_TEXT, evt.getText() == null ? "" : evt.getText().trim());
        refreshList();
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        MemberF7Parameter param = getF7Parameter();
        evt.getQFilters().add(new QFilter("model", "=", param.getModelId()));
        evt.getQFilters().add(new QFilter("dimension", "=", param.getDimensionId()));
        String nodeId = getPageCache().get(CACHE_NODE_ID);
        if (nodeId != null) {
            evt.getQFilters().add(new QFilter("id", "in", nodeMemberIds(getPageCache(), param, nodeId, isIncludeChildren())));
        }
        String text = getPageCache().get(CACHE_SEARCH_TEXT);
        if (StringUtils.isNotEmpty(text)) {
            evt.getQFilters().add(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
        }
    }

    @Override
    protected void clickDisableOrEnable(EventObject evt) {
        // 选择成员时不启用、禁用成员
    }

    @Override
    protected void click_submit(EventObject evt) {
        BillList list = getControl("billlistap");
        returnMembers(getView(), getPageCache(), getF7Parameter(), list.getSelectedRows());
    }

    @Override
    protected void click_cancel(EventObject evt) {
        getView().close();
    }

    /** 成员树展开节点时加载其下级 */
    static void stepLoad(TreeNodeEvent evt, MemberF7Parameter param, IPageCache pageCache) {
        VirtualTreeBuilder builder = VirtualTreeBuilder.get(param);
        builder.stepLoadTree((TreeView) evt.getSource(), Collections.singletonList((String) evt.getNodeId()),
                builder.getCacheTreeKey(), null, null, pageCache);
    }

    /** 成员树中节点及其直接下级（all 为 true 时所有下级）的成员 id */
    static Set<Long> nodeMemberIds(IPageCache pageCache, MemberF7Parameter param, String nodeId, boolean all) {
        Set<Long> ids = new LinkedHashSet<>();
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache.get(VirtualTreeBuilder.get(param).getCacheTreeKey()));
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        if (node != null) {
            node.iterate(all ? Integer.MAX_VALUE : 1, n -> ids.add(Long.valueOf(n.getId())));
        }
        return ids;
    }

    /** 返回选中的成员（memberid、number、name、上级 pid 与视图 viewid）并关闭 F7；没有选中时提示 */
    @SuppressWarnings("unchecked")
    static void returnMembers(IFormView view, IPageCache pageCache, MemberF7Parameter param, ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择成员。", "MemberListF7_0", "epm-eb-formplugin"));
            return;
        }
        Map<String, String> parents = (Map<String, String>) F7TreeUtils.getCacheObjectData(pageCache,
                VirtualTreeBuilder.get(param).getCacheTreeParentDataKey());
        for (ListSelectedRow row : rows) {
            String pid = parents == null ? null : parents.get(String.valueOf(row.getPrimaryKeyValue()));
            row.getDataMap().put("memberid", row.getPrimaryKeyValue());
            row.getDataMap().put("number", row.getNumber());
            row.getDataMap().put("name", row.getName());
            row.getDataMap().put("pid", pid == null ? 0L : Long.valueOf(pid));
            row.getDataMap().put("viewid", param.getViewId());
        }
        view.returnDataToParent(rows);
        view.close();
    }
}
