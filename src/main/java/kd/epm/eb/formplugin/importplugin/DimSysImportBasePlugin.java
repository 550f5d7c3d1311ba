package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 从系统基础资料引入维度成员：左树为系统资料（由子类给出），右树为维度的成员；
 * 左树节点（勾选 allchildren 时连同下级）移到右树焦点节点下（btngo，btnallgo 为全部），新移入的可移回（btnback），
 * 保存（btnok）时右树的新节点存为成员。节点数据为 Map：id、number、name、isNew（新移入为 "1"）。
 */
public class DimSysImportBasePlugin extends AbstractFormPlugin {

    private static final String LEFT_TREE = "lefttree";
    private static final String RIGHT_TREE = "righttree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btngo", "btnallgo", "btnback", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("model", String.valueOf(getModelId()));
        initLeftTree();
        TreeNode rightRoot = null;
        Map<String, TreeNode> allNode = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("DimSysImportBasePlugin.rightTree", getTreeModelType(),
                "id,name,number,parent as parentid,isleaf,longnumber,dseq,level", new QFilter[]{new QFilter("model", "=", getModelId())}, "level,dseq")) {
            for (Row row : ds) {
                TreeNode node = createTreeNode(row, "right");
                allNode.put(node.getId(), node);
                if (rightRoot == null) {
                    rightRoot = node;
                }
            }
        }
        allNode.remove(rightRoot.getId());
        buildTree(allNode, rightRoot);
        showTree("treeright", rightRoot);
        cacheNode(RIGHT_TREE, rightRoot);
    }

    /** 左树的根 */
    protected TreeNode getLeftRoot() {
        return new TreeNode("", "root", "");
    }

    protected void initLeftTree() {
        TreeNode root = getLeftRoot();
        cacheLeftRoot(root);
        showTree("treeleft", root);
    }

    private void showTree(String key, TreeNode root) {
        TreeView tree = getControl(key);
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand(root.getId());
    }

    protected TreeNode createTreeNode(Row row, String side) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("id", row.getString("id"));
        data.put("number", row.getString("number"));
        data.put("name", row.getString("name"));
        data.put("side", side);
        TreeNode node = new TreeNode(row.getString("parentid"), row.getString("id"), row.getString("name"));
        node.setData(data);
        return node;
    }

    /** 节点挂到其上级下，找不到上级的挂到根下 */
    protected void buildTree(Map<String, TreeNode> allNode, TreeNode root) {
        for (TreeNode node : allNode.values()) {
            if (node == root) {
                continue;
            }
            TreeNode parent = allNode.getOrDefault(node.getParentid(), root);
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
    }

    protected void cacheNode(String key, TreeNode node) {
        getPageCache().put(key, SerializationUtils.serializeToBase64(node));
    }

    protected TreeNode getCacheNode(String key) {
        String value = getPageCache().get(key);
        return value == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(value);
    }

    protected void cacheLeftRoot(TreeNode root) {
        cacheNode(LEFT_TREE, root);
    }

    protected TreeNode getCacheLeftRoot() {
        return getCacheNode(LEFT_TREE);
    }

    protected TreeNode getCacheRightRoot() {
        return getCacheNode(RIGHT_TREE);
    }

    /** 节点（不带下级）的复制 */
    protected TreeNode copyNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setData(node.getData() == null ? null : new HashMap<>((Map<?, ?>) node.getData()));
        return copy;
    }

    /** 下级（不带再下级）复制到 copyRoot 下 */
    protected void copyOneLevel(TreeNode copyRoot, List<TreeNode> children) {
        if (children != null) {
            children.forEach(child -> copyRoot.addChild(copyNode(child)));
        }
    }

    /** 节点的全部下级（containSelf 时含自身） */
    protected void getAllChilden(TreeNode node, List<TreeNode> list, boolean containSelf) {
        if (node == null) {
            return;
        }
        if (containSelf) {
            list.add(node);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> getAllChilden(child, list, true));
        }
    }

    protected Object getNodeProperty(String key, TreeNode node) {
        return node == null || !(node.getData() instanceof Map) ? null : ((Map<?, ?>) node.getData()).get(key);
    }

    protected boolean isNewNode(TreeNode node) {
        return "1".equals(getNodeProperty("isNew", node));
    }

    /** 节点及其下级的编码 */
    protected Set<String> getNodeNumber(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        getAllChilden(node, nodes, true);
        Set<String> numbers = new LinkedHashSet<>();
        nodes.forEach(n -> numbers.add((String) getNodeProperty("number", n)));
        return numbers;
    }

    /** 右树各节点的编码（大写） */
    protected Set<String> getRightNodeNumber() {
        Set<String> numbers = new LinkedHashSet<>();
        for (String number : getNodeNumber(getCacheRightRoot())) {
            if (number != null) {
                numbers.add(number.toUpperCase());
            }
        }
        return numbers;
    }

    /** 移动后左树节点的颜色标记 */
    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
    }

    /** 当前用户能否在维度成员下操作：体系管理员，或该维度不控制数据权限 */
    protected boolean checkDimPermission(String permItem, String dimNumber, String memberNumber) {
        return ModelServiceHelper.isUserHasRootPermByModel(getUserId(), getModelId()) || !DimMembPermUtil.needCheckDataPerm(dimNumber, getModelId());
    }

    /** 成员实体 */
    protected String getTreeModelType() {
        return "";
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            saveData();
            return;
        }
        TreeNode rightRoot = getCacheRightRoot();
        String rightFocusId = ((TreeView) getControl("treeright")).getTreeState().getFocusNodeId();
        TreeNode rightFocus = rightFocusId == null ? null : rightRoot.getTreeNode(rightFocusId, 20);
        if (rightFocus == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择右侧成员。", "DimSysImportBasePlugin_0", "epm-eb-formplugin"));
            return;
        }
        List<TreeNode> moved = new ArrayList<>();
        if ("btnback".equals(key)) {
            if (isNewNode(rightFocus)) {
                rightRoot.getTreeNode(rightFocus.getParentid(), 20).getChildren().removeIf(n -> n.getId().equals(rightFocusId));
                moved.add(rightFocus);
            }
        } else {
            TreeNode whole = getCacheNode("wholeLeftTree");
            TreeNode left = whole == null ? getCacheLeftRoot() : whole;
            String leftId = ((TreeView) getControl("treeleft")).getTreeState().getFocusNodeId();
            TreeNode source = "btnallgo".equals(key) ? left : leftId == null ? null : left.getTreeNode(leftId, 20);
            if (source == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择左侧节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin"));
                return;
            }
            boolean all = "btnallgo".equals(key) || Boolean.TRUE.equals(getModel().getValue("allchildren"));
            moveNode(source, rightFocus, getRightNodeNumber(), all, "btnallgo".equals(key), moved);
        }
        cacheNode(RIGHT_TREE, rightRoot);
        showTree("treeright", rightRoot);
        setLeftTreeNoteColor(key, "btnback".equals(key) ? "" : "blue", moved, false);
    }

    /** 左树节点（all 时连同下级）作为新节点复制到右树 target 下；右树已有的编码跳过（其下级挂到已有节点下不处理） */
    private void moveNode(TreeNode source, TreeNode target, Set<String> rightNumbers, boolean all, boolean skipSelf, List<TreeNode> moved) {
        TreeNode parent = target;
        String number = (String) getNodeProperty("number", source);
        if (!skipSelf && number != null && rightNumbers.add(number.toUpperCase())) {
            parent = copyNode(source);
            ((Map<String, Object>) parent.getData()).put("isNew", "1");
            parent.setId(String.valueOf(DB.genGlobalLongId()));
            parent.setParentid(target.getId());
            target.addChild(parent);
            moved.add(source);
        } else if (!skipSelf) {
            return;
        }
        if (all && source.getChildren() != null) {
            for (TreeNode child : source.getChildren()) {
                moveNode(child, parent, rightNumbers, true, false, moved);
            }
        }
    }

    /** 右树的新节点存为成员 */
    protected void saveData() {
        TreeNode rightRoot = getCacheRightRoot();
        List<DynamicObject> toSave = new ArrayList<>();
        Set<String> parentIds = new LinkedHashSet<>();
        DynamicObject root = QueryServiceHelper.queryOne(getTreeModelType(), "dimension", new QFilter[]{new QFilter("id", "=", Long.parseLong(rightRoot.getId()))});
        collectNew(rightRoot, null, root.getLong("dimension"), toSave, parentIds);
        if (toSave.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有要保存的新成员。", "DimSysImportBasePlugin_2", "epm-eb-formplugin"));
            return;
        }
        setBatchMemberOtherInfo(toSave);
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        afterSave(toSave, parentIds);
        getView().showSuccessNotification(ResManager.loadResFormat("保存成功，新增成员%1个。", "DimSysImportBasePlugin_3", "epm-eb-formplugin", toSave.size()));
    }

    /** parent 为 node 的成员；已有成员传 null，到其下有新节点时才读出 */
    private void collectNew(TreeNode node, DynamicObject parent, long dimensionId, List<DynamicObject> toSave, Set<String> parentIds) {
        if (node.getChildren() == null) {
            return;
        }
        int dseq = 0;
        for (TreeNode child : node.getChildren()) {
            dseq++;
            DynamicObject member = null;
            if (isNewNode(child)) {
                if (parent == null) {
                    parent = BusinessDataServiceHelper.loadSingle(Long.parseLong(node.getId()), getTreeModelType());
                }
                member = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
                member.set("id", Long.parseLong(child.getId()));
                member.set("number", getNodeProperty("number", child));
                member.set("name", getNodeProperty("name", child));
                member.set("model", getModelId());
                member.set("dimension", dimensionId);
                member.set("parent", parent.getLong("id"));
                member.set("longnumber", parent.getString("longnumber") + "!" + getNodeProperty("number", child));
                member.set("level", parent.getInt("level") + 1);
                member.set("dseq", dseq);
                member.set("isleaf", child.getChildren() == null || child.getChildren().isEmpty());
                member.set("creator", getUserId());
                member.set("createtime", new Date());
                setMemberOtherInfo(member);
                toSave.add(member);
                if (!isNewNode(node)) {
                    parentIds.add(parent.getString("id"));
                }
            }
            collectNew(child, member, dimensionId, toSave, parentIds);
        }
    }

    /** 新成员各维度自己的属性 */
    protected void setMemberOtherInfo(DynamicObject member) {
    }

    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
    }

    /** 保存后：新成员的已有上级不再是叶子 */
    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        DynamicObject[] parents = BusinessDataServiceHelper.load(parentIds.stream().map(Long::valueOf).toArray(),
                toSaveMembers.get(0).getDynamicObjectType());
        for (DynamicObject parent : parents) {
            parent.set("isleaf", false);
        }
        SaveServiceHelper.save(parents);
    }
}
