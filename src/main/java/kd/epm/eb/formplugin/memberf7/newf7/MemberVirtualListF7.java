package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VirtualTreeBuilder;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractVirtualListF7;

/**
 * 成员多选列表 F7（eb_multiplememberf7）：虚拟列表（billlistap）的数据为维度成员树（lefttree）的全部成员，列表显示所选节点
 * 及其直接下级；已选的成员（MemberSelectedF7 在右侧列出）确定时按选择的先后返回。
 */
public class MemberVirtualListF7 extends AbstractVirtualListF7 implements TreeNodeQueryListener {

    private static final String VIRTUAL_DATA = "VIRTUAL_F7_DATA";
    private static final String CACHE_SEARCH_TEXT = "CACHE_SEARCH_TEXT";
    private MemberF7Parameter f7Parameter = null;

    @Override
    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter == null ? new MemberF7Parameter() : f7Parameter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        f7Parameter = loadF7Parameter(getView(), getPageCache());
        MemberTreeBuilder.registerQueryListener(this.<TreeView>getControl("lefttree"), this);
    }

    /** 建成员树，树的全部成员为列表的数据 */
    @Override
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getVirtualData() {
        VirtualTreeBuilder builder = VirtualTreeBuilder.get(getF7Parameter());
        builder.buildTree(this.<TreeView>getControl("lefttree"), getPageCache());
        List<TreeNode> nodes = (List<TreeNode>) F7TreeUtils.getCacheObjectData(getPageCache(), builder.getCacheTreeDataKey());
        List<Map<String, Object>> data = new ArrayList<>();
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>(0) : nodes) {
            Map<String, Object> member = new HashMap<>(4);
            member.put("id", Long.valueOf(node.getId()));
            member.put("number", node.getLongNumber());
            member.put("name", node.getText());
            data.add(member);
        }
        return data;
    }

    @Override
    protected ListDataProvider getVirtualDataProvider(IFormView view, IDataModel model, IPageCache pageCache, MemberF7Parameter cPojo) {
        return new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                String nodeId = pageCache.get(CACHE_NODE_ID);
                String text = pageCache.get(CACHE_SEARCH_TEXT);
                Set<Long> ids = nodeId == null ? null : MemberListF7.nodeMemberIds(pageCache, cPojo, nodeId, false);
                MainEntityType type = EntityMetadataCache.getDataEntityType(cPojo.getEntityNumber());
                DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
                for (Map<String, Object> member : getCachedData(pageCache)) {
                    if ((ids == null || ids.contains(member.get("id")))
                            && (text == null || (member.get("number") + " " + member.get("name")).contains(text))) {
                        DynamicObject row = new DynamicObject(type);
                        member.forEach(row::set);
                        rows.add(row);
                    }
                }
                int to = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
                return new DynamicObjectCollection(type, null, rows.subList(Math.min(start, to), to));
            }
        };
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        this.<BillList>getControl("billlistap").refresh();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        MemberListF7.stepLoad(evt, getF7Parameter(), getPageCache());
    }

    @Override
    public void search(SearchEnterEvent evt) {
        getPageCache().put(CACHE_SEARCH_TEXT, evt.getText() == null ? "" : evt.getText().trim());
        this.<BillList>getControl("billlistap").refresh();
    }

    @Override
    protected void click_submit(EventObject evt) {
        Map<Object, Map<String, Object>> members = members(getPageCache());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : getSelectedIds(getPageCache())) {
            Map<String, Object> member = members.get(id);
            if (member != null) {
                ListSelectedRow row = new ListSelectedRow(id);
                row.setNumber((String) member.get("number"));
                row.setName((String) member.get("name"));
                rows.add(row);
            }
        }
        MemberListF7.returnMembers(getView(), getPageCache(), getF7Parameter(), rows);
    }

    @Override
    protected void click_cancel(EventObject evt) {
        getView().close();
    }

    /** 列表的全部成员（id、number、name），按 id */
    static Map<Object, Map<String, Object>> members(IPageCache pageCache) {
        Map<Object, Map<String, Object>> members = new HashMap<>();
        for (Map<String, Object> member : getCachedData(pageCache)) {
            members.put(member.get("id"), member);
        }
        return members;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getCachedData(IPageCache pageCache) {
        Object data = F7TreeUtils.getCacheObjectData(pageCache, VIRTUAL_DATA);
        return data == null ? new ArrayList<Map<String, Object>>(0) : (List<Map<String, Object>>) data;
    }
}
