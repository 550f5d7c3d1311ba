package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 虚拟成员（外部系统体系的成员，如合并报表）树：按 F7 参数的成员实体、体系与维度读出成员建树，整棵树、全部节点和
 * 节点的上级缓存在页面；树控件先显示根及其下级，展开时逐级加载。F7 参数有视图时为该视图的成员（eb_viewmember）；
 * 可不含禁用的成员（及其下级），节点文本可按显示类型（编码、名称、两者），节点数据为成员名称。
 */
public class VirtualTreeBuilder {

    private final MemberF7Parameter param;
    private boolean showDisable = true;
    private ShowTypeEnum showType;

    private VirtualTreeBuilder(MemberF7Parameter param) {
        this.param = param;
    }

    public static VirtualTreeBuilder get(MemberF7Parameter param) {
        return new VirtualTreeBuilder(param);
    }

    /** 是否含禁用的成员 */
    public VirtualTreeBuilder showDisable(boolean showDisable) {
        this.showDisable = showDisable;
        return this;
    }

    /** 节点文本的显示类型，为空时显示名称 */
    public VirtualTreeBuilder showType(ShowTypeEnum showType) {
        this.showType = showType;
        return this;
    }

    /** 整棵树（压缩）的缓存 key */
    public String getCacheTreeKey() {
        return "VIRTUAL_TREE_" + param.getEntityNumber() + "_" + param.getDimensionNumber();
    }

    /** 全部节点的缓存 key */
    public String getCacheTreeDataKey() {
        return getCacheTreeKey() + "_DATA";
    }

    /** 节点 id -> 上级节点 id 的缓存 key */
    public String getCacheTreeParentDataKey() {
        return getCacheTreeKey() + "_PARENT";
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", param.getModelId()));
        if (IDUtils.isNotNull(param.getDimensionId())) {
            filters.add(new QFilter("dimension", "=", param.getDimensionId()));
        }
        boolean view = IDUtils.isNotNull(param.getViewId());
        if (view) {
            filters.add(new QFilter("view", "=", param.getViewId()));
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        Set<String> hidden = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(view ? "eb_viewmember" : param.getEntityNumber(),
                "id,number,name,parent" + (showDisable ? "" : ",disable"), filters.toArray(new QFilter[0]), "level,dseq,number")) {
            String id = row.getString("id");
            String parentId = row.getLong("parent") == 0L ? "" : row.getString("parent");
            if (!showDisable && (row.getBoolean("disable") || hidden.contains(parentId))) {
                hidden.add(id);
                continue;
            }
            String name = row.getString("name");
            TreeNode node = new TreeNode(parentId, id,
                    showType == null ? name : CommonServiceHelper.buildShowText(row.getString("number"), name, showType));
            node.setLongNumber(row.getString("number"));
            node.setData(name);
            nodes.put(id, node);
            if (!parentId.isEmpty()) {
                parents.put(id, parentId);
            }
        }
        TreeNode root = null;
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        F7TreeUtils.cacheTreeNodeData(pageCache, getCacheTreeKey(), root);
        F7TreeUtils.cacheData(pageCache, getCacheTreeDataKey(), new ArrayList<>(nodes.values()));
        F7TreeUtils.cacheData(pageCache, getCacheTreeParentDataKey(), parents);
        treeView.deleteAllNodes();
        if (root != null) {
            TreeNode shown = oneLevel(root);
            for (TreeNode child : children(root)) {
                shown.addChild(oneLevel(child));
            }
            treeView.addNode(shown);
            treeView.focusNode(shown);
        }
    }

    /**
     * 展开节点（依次加载其下级），focusNodeId 不为空时定位到该节点，checkedIds 不为空时勾选这些节点
     */
    public void stepLoadTree(TreeView treeView, List<String> nodeIds, String cacheTreeKey, String focusNodeId,
                             Collection<String> checkedIds, IPageCache pageCache) {
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(pageCache.get(cacheTreeKey));
        if (root == null) {
            return;
        }
        for (String nodeId : nodeIds) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                for (TreeNode child : children(node)) {
                    treeView.addNode(oneLevel(child));
                }
                treeView.expand(nodeId);
            }
        }
        if (focusNodeId != null && root.getTreeNode(focusNodeId) != null) {
            treeView.focusNode(root.getTreeNode(focusNodeId));
        }
        if (checkedIds != null) {
            for (String id : checkedIds) {
                TreeNode checked = root.getTreeNode(id);
                if (checked != null) {
                    treeView.checkNode(checked);
                }
            }
        }
    }

    private static List<TreeNode> children(TreeNode node) {
        return node.getChildren() == null ? new ArrayList<TreeNode>(0) : node.getChildren();
    }

    /** 节点本身（不带下级），有下级时显示为可展开 */
    private static TreeNode oneLevel(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setLongNumber(node.getLongNumber());
        copy.setLeaf(children(node).isEmpty());
        if (!copy.isLeaf()) {
            copy.setChildren(new ArrayList<TreeNode>());
        }
        return copy;
    }
}
