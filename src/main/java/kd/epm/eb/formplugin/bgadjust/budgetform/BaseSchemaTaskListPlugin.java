/*
 * Builds a picker with a left tree of business models and their budget periods and a right list of
 * adjustment schema tasks filtered by the focused node. afterBindData decodes the Base64
 * "schemaTaskCache" parameter into AssignSchemaTaskDto items and groups their period ids by
 * business model. It then builds the tree, stores it in the page cache under
 * "periodTreeNodeCache", and clicks the first node. Each tree click stores the node id under
 * "nodeIdCache" and refreshes the list. The refresh triggers setFilter, which reads both cache
 * entries, so the tree must be cached and the node id stored before the list reloads. Subclasses
 * supply selectEntryRows to preselect a row.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 调整方案任务选择
 */
public abstract class BaseSchemaTaskListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SetFilterListener {

    /**
     * The listeners are registered here so that treeNodeClick and setFilter on this plugin receive
     * the tree's and the list's events.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 选择节点，过滤调整方案任务
        TreeView viewTree = this.getControl("treeviewap");
        viewTree.addTreeNodeClickListener(this);

        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the click listener is registered here; the handling of "btnok" lives in the
        // subclass.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Without the cached task list, the tree is left empty and no row is preselected.
        String schemaTaskCache = (String)this.getView().getFormShowParameter().getCustomParam("schemaTaskCache");
        if (StringUtils.isEmpty(schemaTaskCache)) {
            return;
        }

        // 初始化左侧树界面，获得左侧关联的业务模型和期间集合
        List<AssignSchemaTaskDto> schemaTaskDtoList = (List<AssignSchemaTaskDto>) SerializationUtils.deSerializeFromBase64(schemaTaskCache);
        if (CollectionUtils.isEmpty(schemaTaskDtoList)) {
            return;
        }

        // Business models are kept in first-seen order, and repeated period ids for one model
        // collapse in the set.
        Map<Long, Set<Long>> bizModelPeriodMap = new LinkedHashMap<>(schemaTaskDtoList.size());
        schemaTaskDtoList.stream().forEach(dto -> {
            Long bizModel = dto.getBizModelId();
            Long periodId = dto.getPeriodId();
            Set<Long> periodIds = bizModelPeriodMap.computeIfAbsent(bizModel, (v) -> new HashSet<>(16));
            periodIds.add(periodId);
        });
        // initLeftTree ends by clicking a node, and selectEntryRows is invoked again below once
        // the tree exists.
        initLeftTree(bizModelPeriodMap);

        selectEntryRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch(key) {
            // Toggling "cbchildren" reruns setFilter, which then includes or excludes descendant
            // periods of the focused period.
            case "cbchildren":
                this.refreshList();
                break;
        }
    }

    // 调整方案任务界面预先选择调整方案任务条目
    protected abstract void selectEntryRows();

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String)evt.getNodeId();
        // The id is cached before the refresh because setFilter reads the focused node from
        // "nodeIdCache".
        this.cacheNodeId(focusNodeId);

        // 调整方案任务数据由打开界面时的自定义参数传入
        String schemaTaskCache = (String)this.getView().getFormShowParameter().getCustomParam("schemaTaskCache");
        if (StringUtils.isEmpty(schemaTaskCache)) {
            return;
        }

        // 点击树的逻辑
        this.refreshList();

        this.selectEntryRows();
    }

    /**
     * Clears the tree, builds the business-model/period hierarchy and caches it for setFilter. It
     * then expands, focuses and clicks the first business model node, or the root (id "") when
     * there are none.
     */
    private void initLeftTree(Map<Long, Set<Long>> bizModelPeriodMap) {
        TreeView viewTree = this.getControl("treeviewap");
        viewTree.deleteAllNodes();

        TreeNode rootNode = this.buildPeriodRootNode(bizModelPeriodMap);

        // 缓存树
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "periodTreeNodeCache", rootNode);

        viewTree.addNode(rootNode);
        viewTree.updateNode(rootNode);

        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isNotEmpty(children)) {
            viewTree.expand(rootNode.getId());
            viewTree.focusNode(rootNode);
            viewTree.treeNodeClick("", rootNode.getId());
            return;
        }

        TreeNode treeNode = children.get(0);
        viewTree.expand(treeNode.getId());
        viewTree.focusNode(treeNode);
        viewTree.treeNodeClick("", treeNode.getId());
    }

    /**
     * Creates a root whose children are the business model nodes found in "eb_businessmodel". Ids
     * missing there are skipped. For each period, the members from getParents(member, true) become
     * nodes with id "bizModelId#memberId" and parent "bizModelId#parentId". Members with a null
     * parent id are skipped. Example: model 7 and member 30 with parent 20 give node "7#30" under
     * "7#20". When "7#20" is absent, the nearest present ancestor is used instead, or else model
     * node 7 itself.
     */
    private TreeNode buildPeriodRootNode(Map<Long, Set<Long>> bizModelPeriodMap) {
        Map<Object, DynamicObject> bizModelMap = BusinessDataServiceHelper.loadFromCache(bizModelPeriodMap.keySet().toArray(), "eb_businessmodel");

        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        TreeNode rootNode = new TreeNode();
        rootNode.setId("");
        rootNode.setText("root");
        rootNode.setParentid("");

        for (Map.Entry<Long, Set<Long>> bizModelPeriodEntry : bizModelPeriodMap.entrySet()) {
            Long bizModelId = bizModelPeriodEntry.getKey();

            DynamicObject bizModelObj = bizModelMap.get(bizModelId);
            if (bizModelObj == null) {
                continue;
            }
            // 业务模型
            TreeNode bizModelNode = new TreeNode();
            bizModelNode.setId(bizModelId.toString());
            bizModelNode.setText(bizModelObj.getString("name"));

            Map<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("bizModel", bizModelId);
            dataMap.put("nodeType", "bizmodel");
            bizModelNode.setData(dataMap);

            // 期间
            Set<Long> periodIds = bizModelPeriodEntry.getValue();
            Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
            for (Long periodId : periodIds) {
                // Periods not found in the model cache are dropped without a node.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
                if (member == null) {
                    continue;
                }

                // 获取父成员
                List<Member> parentMemberList = modelCacheHelper.getParents(member, true);
                for (Member parentMember : parentMemberList) {
                    Long id = parentMember.getId();
                    Long parentId = parentMember.getParentId();
                    if(IDUtils.isNull(parentId)) {
                        continue;
                    }
                    TreeNode treeNode = this.buildPeriodTreeNode(bizModelId, id, parentMember.getNumber(), parentMember.getName(), parentId);
                    // Ancestor chains of different periods overlap, so only the first node built
                    // for a key is kept.
                    if (!treeNodeMap.containsKey(bizModelId + "#" + id)) {
                        treeNodeMap.put(bizModelId + "#" + id, treeNode);
                    }
                }

            }

            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode node = entry.getValue();
                String parentId = node.getParentid();
                if (StringUtils.isEmpty(parentId)) {
                    bizModelNode.addChild(node);
                    continue;
                }

                // A null result means no ancestor of this period exists in this business model's
                // nodes, so the node is hung directly under the business model node.
                TreeNode parent = this.getParentNode(node, treeNodeMap, modelCacheHelper);
                if (parent == null) {
                    node.setParentid(bizModelNode.getId());
                    bizModelNode.addChild(node);
                    continue;
                }
                List<TreeNode> children = parent.getChildren();
                // The children list is created on first use because a node with no children yet
                // may return null here.
                if (children == null) {
                    children = new ArrayList<>(10);
                    parent.setChildren(children);
                }
                children.add(node);
            }
            // A business model node is added even when none of its periods resolved to members.
            rootNode.addChild(bizModelNode);
        }

        // 期间排序
        Map<Long, Integer> periodSeqMap = this.getPeriodSeqMap(modelCacheHelper);
        // Sorting runs once, after every node is linked, so the whole tree is ordered recursively.
        sortTreeNode(rootNode, periodSeqMap);
        return rootNode;
    }

    /**
     * Looks up the node's direct parent first. When it is absent, the parent id is split into
     * model and member, and that member's ancestors (flag false) are searched for the first one
     * present in the map. The node's parent id is then rewritten to it. Example: parent "7#20" is
     * missing and 20's ancestors include 10, so the node moves under "7#10". Returns null if no
     * ancestor is found.
     */
    private TreeNode getParentNode(TreeNode node, Map<String, TreeNode> treeNodeMap, IModelCacheHelper modelCacheHelper) {
        String parentId = node.getParentid();
        TreeNode parent = treeNodeMap.get(parentId);
        if (parent == null) {
            String[] parentNodeIdArr = parentId.split("#");
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), IDUtils.toLong(parentNodeIdArr[1]));
            List<Member> parentMemberList = modelCacheHelper.getParents(member, false);
            for (Member parentMember : parentMemberList) {
                Long parentMemberId = parentMember.getId();
                parent = treeNodeMap.get(parentNodeIdArr[0] + "#" + parentMemberId);
                if (parent != null) {
                    node.setParentid(parent.getId());
                    break;
                }
            }
        }
        return parent;
    }

    /**
     * The business model prefix keeps the same period under two models as distinct nodes. The
     * "period" nodeType lets setFilter tell these apart from business model nodes.
     */
    private TreeNode buildPeriodTreeNode(Long bizModelId, Long periodId, String number, String name, Long parentId) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(bizModelId + "#" + periodId);
        treeNode.setLongNumber(number);
        treeNode.setText(name);
        treeNode.setParentid(bizModelId + "#" + parentId);

        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("bizModel", bizModelId);
        dataMap.put("nodeType", "period");

        treeNode.setData(dataMap);
        return treeNode;
    }

    /**
     * Returns the tree cached by initLeftTree. setFilter treats a null result as "no tree yet" and
     * applies only the model filter.
     */
    private TreeNode getCacheTree() {
        String treeRootNodeStr = this.getPageCache().get("periodTreeNodeCache");
        TreeNode rootNode = F7TreeUtils.getCacheTreeNodeData(treeRootNodeStr);
        return rootNode;
    }

    /**
     * Sorts each level's children by period sequence in descending order, then recurses. Example:
     * sequences 3 and 5 give 5.compareTo(3) = 1, so the node with 5 comes first. The comparator
     * returns 1 when an id lacks "#" (business model nodes), when a sequence is unknown, or when
     * the sequences are equal.
     */
    private void sortTreeNode(TreeNode treeNode, Map<Long, Integer> periodSeqMap) {
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            return;
        }

        List<TreeNode> children = treeNode.getChildren();
        children.sort(((t1, t2) -> {
            if (!t1.getId().contains("#") || !t2.getId().contains("#")) {
                return 1;
            }

            String[] nodeId1 = t1.getId().split("#");
            String[] nodeId2 = t2.getId().split("#");
            Long periodId1 = IDUtils.toLong(nodeId1[1]);
            Long periodId2 = IDUtils.toLong(nodeId2[1]);
            Integer seq1 = periodSeqMap.get(periodId1);
            Integer seq2 = periodSeqMap.get(periodId2);
            if (seq1 == null || seq2 == null || seq1.compareTo(seq2) == 0) {
                return 1;
            }
            return seq2.compareTo(seq1);
        }));

        for (TreeNode child : children) {
            sortTreeNode(child, periodSeqMap);
        }
    }

    /**
     * Each budget period member's sequence is its index in the dimension's member sort using the
     * ALL_EXCLUDE range.
     */
    private Map<Long, Integer> getPeriodSeqMap(IModelCacheHelper modelCacheHelper) {
        Map<Long, Integer> periodSeqMap = new LinkedHashMap<>(16);

        List<Member> memberSort = modelCacheHelper.getMemberSort(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        for (int i = 0; i < memberSort.size(); i++) {
            Member member = memberSort.get(i);
            periodSeqMap.put(member.getId(), i);
        }

        return periodSeqMap;
    }

    /**
     * Always restricts tasks to the "modelId" parameter. A business model node further filters by
     * that business model. A period node filters by the business model and period taken from its
     * "biz#period" id, widened to the period's descendants when "cbchildren" is checked. Example:
     * focus "7#30" with the box ticked filters business model 7 and the ids of period 30 and all
     * members under it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        QFilter filter = new QFilter("model.id", "=", modelId);
        e.getQFilters().add(filter);

        TreeNode cacheTree = this.getCacheTree();
        if (cacheTree == null) {
            return;
        }

        String focusNodeId = this.getPageCache().get("nodeIdCache");
        TreeNode treeNode = cacheTree.getTreeNode(focusNodeId, 10);
        Map<String, Object> dataMap = (Map<String, Object>)treeNode.getData();
        String nodeType = (String)dataMap.get("nodeType");
        // The nodeType stored in the node data by the tree builders decides how the focused id is
        // parsed.
        if ("bizmodel".equals(nodeType)) {
            filter.and(new QFilter("bizmodel.id", "in", Long.valueOf(focusNodeId)));
        } else {
            String[] nodeIdArr = focusNodeId.split("#");
            Long bizModelId = IDUtils.toLong(nodeIdArr[0]);
            Long periodId = IDUtils.toLong(nodeIdArr[1]);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);

            Boolean includeChildren = (Boolean)this.getModel().getValue("cbchildren");
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), member.getNumber(), includeChildren ? RangeEnum.ALL.getIndex() : RangeEnum.ONLY.getIndex());
            Set<Long> periodIds = memberList.stream().map(BaseCache::getId).collect(Collectors.toSet());

            filter.and(new QFilter("bizmodel.id", "in", bizModelId));
            filter.and(new QFilter("budgetperiod.id", "in", periodIds));
        }

        e.getQFilters().add(filter);
    }

    /**
     * The list reload is what triggers setFilter, so this is how tree and checkbox changes reach
     * the list.
     */
    public void refreshList() {
        BillList _billList = this.getControl("billlistap");
        if (_billList != null) {
            _billList.refreshData();
        }
    }

    /**
     * Written on every tree click and read back by setFilter during the next list refresh.
     */
    private void cacheNodeId(String nodeId) {
        this.getPageCache().put("nodeIdCache", nodeId);
    }
}
