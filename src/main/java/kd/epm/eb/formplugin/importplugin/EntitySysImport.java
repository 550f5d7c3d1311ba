/*
 * Imports organization members into a model's entity dimension. The left tree comes from the
 * administrative org structure (view types 01 and 15) or from cost centers (02), and members are
 * moved into the right-hand tree with the go, all-go and back buttons. afterCreateNewData fills
 * page-cache values, the effective-date floor and the default currency, then colors blue each left
 * node whose number already exists on the right. Each button press recolors the affected left
 * nodes through setLeftTreeNoteColor and setLeftTreeColor, and writes the colored tree back to the
 * cache. Saving needs a default currency, and when any right node is flagged new, the effective
 * date must pass the model-date check. Batch save enriches members with an org code, the currency
 * and a first name-change record.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.EntityVersioningUtil;

public class EntitySysImport extends DimSysImportBasePlugin {

    /**
     * 左侧节点id映射的页面缓存键
     */
    public static final String leftTreeNodeIds = "leftTreeNodeIds";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //是否修订场景处理
        long modelId = getModelId();
        // When the model has a begin date, the effective date defaults to it and cannot be picked
        // earlier; a null date leaves the field unrestricted.
        Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
        if (modelDate!= null) {
            getModel().setValue("datefield", modelDate);
            DateEdit de = getControl("datefield");
            de.setMinDate(modelDate);
        }

        //初始化内部公司维度上级成员
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter qfNumber = new QFilter("number", "=", "InternalCompany");
        // Requires the model to have a dimension numbered InternalCompany and an ICEntity member;
        // each result is dereferenced directly.
        DynamicObject icDimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qfModel,qfNumber});
        getPageCache().put("icDimension", icDimension.getString("id") );
        qfNumber = new QFilter("number", "=", "ICEntity");
        DynamicObject icParent = QueryServiceHelper.queryOne("epm_icmembertree", "id,isleaf", new QFilter[]{qfModel, qfNumber});
        getPageCache().put("icParent", icParent.getString("id"));
        // The page cache holds only strings, so the leaf flag is stored as "1" or "0" and the
        // sequence as its decimal text.
        getPageCache().put("icParentIsLeaf", icParent.getBoolean("isleaf") ? "1" : "0");
        int icMaxSeq = DimensionServiceHelper.getDSeq(icParent.getLong("id"), "epm_icmembertree");
        getPageCache().put("icMaxSeq", String.valueOf(icMaxSeq));


        Map<String, String> leftNodeIds = new HashMap<>();
        // Writes an empty map, so the cached left-id map starts empty for each new form.
        cacheLeftIds(leftNodeIds);

        //初始化默认币别为人民币
        qfNumber =  new QFilter("number", "=", "CNY");
        DynamicObject currency = QueryServiceHelper.queryOne("epm_currencymembertree","id",new QFilter[]{qfNumber, qfModel});
        if(currency != null){
            getModel().setValue("defaultcurrency", currency.getString("id"));
        }
        // The currency picker is limited to this model's members, excluding the member numbered
        // Currency.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(qfModel);
        qFilters.add(new QFilter("number", "!=", "Currency"));
        BasedataEdit defaultcurrency = this.getControl("defaultcurrency");
        defaultcurrency.setQFilters(qFilters);
        //标记左侧已在右侧存在的节点
        displayColor();
    }



    @Override
    protected TreeNode getLeftRoot() {
        //左侧获取基础资料
        TreeNode root = null;
        DataSet dataSet = null ;
        Map<String, TreeNode> allNode = new LinkedHashMap(16);

        // Only "01", "15" and "02" produce a query; any other value leaves dataSet null, and the
        // tree is just the placeholder root.
        String viewType = (String) getModel().getValue("combofield");

        if(StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")) {
            QFBuilder qfBuilder = new QFBuilder("view.treetype", "=", viewType);
            qfBuilder.add("org.enable", "=", "1");
            // Unfrozen rows are those with isfreeze equal to 0 or null.
            QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
            freezeFilter.or("isfreeze" , "is null" , null);
            qfBuilder.add(freezeFilter);
            // level is selected twice, so each node's dseq equals its level.
            String selectFields = "org.id as id,org.name as name,org.number as number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";
            dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getOrgTreeDataEB", "bos_adminorg_structure",
                    selectFields, qfBuilder.toArray(), "org.number,level");

        } else if (StringUtils.equals(viewType, "02")) {
            QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
            String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";
            dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.BOS_COSTCENTER",
                    "bos_costcenter", selectFields, qfBuilder.toArray(), "number,level");
        }
        if(dataSet != null){
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    allNode.put(row.getString("id"), createTreeNode(row, "left"));
                    // The row whose parent id is "0" becomes the root; if several rows qualify,
                    // the last one read wins.
                    if("0".equals(row.getString("parentid")))
                        root = allNode.get(row.getString("id"));
                }
            } finally {
                dataSet.close();
            }
        }

        // Without a root row, an empty-id placeholder root gathers the tree.
        root = root == null ? new TreeNode("" ,"root", ResManager.loadKDString("全部", "EntitySysImport_0",
                "epm-eb-formplugin", new Object[0])) : root;
        //构建树
        buildTree(allNode, root);
        root.setParentid("");
        // The full tree is cached as wholeLeftTree, so btngo with allchildren can find descendants
        // the displayed copy lacks.
        cacheNode("wholeLeftTree", root);
        TreeNode copyRoot = copyNode(root);
        // The returned copy carries only the root's direct children.
        copyOneLevel(copyRoot, root.getChildren());
        return copyRoot;
    }


    private void displayColor(){
        Set<String> rightNumbers = getRightNodeNumber();
        TreeNode cacheLeftRoot = getCacheLeftRoot();
        List<TreeNode> list = new LinkedList();
        getAllChilden(cacheLeftRoot, list, true);
        // Keeps only nodes whose number, uppercased with null treated as empty, is in the right
        // tree's number set; the right numbers are compared as returned, without uppercasing.
        list.removeIf(l -> !rightNumbers.contains((getNodeProperty("number", l) == null ? "" : (String)getNodeProperty("number", l)).toUpperCase()));
        // Passes doAll false with key btngo, so the btngo branch runs; when allchildren is ticked,
        // every descendant of a matched node turns blue too.
        setLeftTreeNoteColor("btngo", "blue", list, false);
    }


    @Override
    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
        // doAll recolors every cached left node with strColor, ignoring key and selectNode.
        if (doAll) {
            // 点击左右移按钮，标记左侧节点颜色
            setLeftTreeColor(null, strColor, true);
        } else {
            List<String> leftNodeids = new LinkedList();
            switch (key) {
                case "btngo":
                    Boolean allchildren = (Boolean) getModel().getValue("allchildren");

                    TreeNode leftRoot = new TreeNode();
                    if (allchildren) {
                        leftRoot = getCacheNode("wholeLeftTree");
                    }

                    for (int i = 0; i < selectNode.size(); ++i) {
                        String nodeId = ((TreeNode) selectNode.get(i)).getId();
                        if (allchildren) {
                            // Looks up the node in the whole cached tree rather than the displayed
                            // copy, so the selected node and all its descendants are opened and
                            // colored.
                            TreeNode treeNode = leftRoot.getTreeNode(nodeId, 20);
                            List<TreeNode> allchilden = new ArrayList(16);
                            this.getAllChilden(treeNode, allchilden, true);

                            for (TreeNode node : allchilden) {
                                node.setIsOpened(true);
                                leftNodeids.add((String)this.getNodeProperty("id", node));
                            }
                        } else {
                            leftNodeids.add(nodeId);
                        }
                    }

                    setLeftTreeColor(leftNodeids, "blue", false);
                    break;
                case "btnupdate":
                    // btnupdate colors just the selected nodes, with no descendants.
                    Consumer<TreeNode> consumer = e -> {
                        leftNodeids.add(e.getId());
                    };
                    selectNode.forEach(consumer);
                    setLeftTreeColor(leftNodeids, "blue", false);
                    break;
                case "btnback":
                    // btnback takes only the first selected right node; the ids of its new nodes
                    // are used as left ids, and those nodes lose their color.
                    TreeNode rightRoot = (TreeNode) selectNode.get(0);
                    getLeftNodesByRightTree(rightRoot, leftNodeids);
                    setLeftTreeColor(leftNodeids, "", false);
                    break;
                case "btnallgo":
                default:
                    // btnallgo and any unknown key clear the color of each left node whose number
                    // is absent from the right tree. Nodes present on the right keep their
                    // existing color. This comparison does not uppercase numbers, unlike
                    // displayColor.
                    TreeNode rightTree = this.getCacheRightRoot();
                    Set<String> rightNumbers = this.getNodeNumber(rightTree);

                    TreeNode cacheLeftRoot = this.getCacheLeftRoot();

                    List<TreeNode> allchilden = new LinkedList();
                    this.getAllChilden(cacheLeftRoot, allchilden, true);

                    for (TreeNode treeNode : allchilden) {
                        if (!rightNumbers.contains((String) getNodeProperty("number", treeNode))) {
                            leftNodeids.add((String) this.getNodeProperty("id", treeNode));
                        }
                    }

                    this.setLeftTreeColor(leftNodeids, "", false);
            }

        }
    }

    /**
     * 对左侧树点颜色操作
     */
    private void setLeftTreeColor(List<String> actSelectIds, String strColor, boolean doAll) {
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        TreeNode leftRoot = this.getCacheLeftRoot();

        if (doAll) {
            List<TreeNode> allchilden = new ArrayList(16);
            this.getAllChilden(leftRoot, allchilden, true);

            for (TreeNode treeNode : allchilden) {
                treeNode.setColor(strColor);
            }

            treeleft.updateNodes(allchilden);
            treeleft.expand(leftRoot.getId());
        } else {
            List<TreeNode> colorNodeLst = new ArrayList();

            for (String id : actSelectIds) {
                if (id != null) {
                    // Ids not found in the cached left tree are skipped, so they neither fail nor
                    // update.
                    TreeNode selectNode = leftRoot.getTreeNode(id, 20);
                    if (selectNode != null) {
                        selectNode.setColor(strColor);
                        colorNodeLst.add(selectNode);
                    }
                }
            }

            treeleft.updateNodes(colorNodeLst);
        }

        treeleft.expand(leftRoot.getId());
        // Re-caching the left root keeps the new colors for the next read of getCacheLeftRoot.
        this.cacheLeftRoot(leftRoot);
    }


    /**
     * 根据右侧树获取左侧组织
     */
    private void getLeftNodesByRightTree(TreeNode rightRoot, List<String> allNodeIds) {
        // Recursion stops at the first new node on each path; that node and its whole subtree are
        // collected, while non-new nodes are only walked through.
        boolean newNode = this.isNewNode(rightRoot);
        if (newNode) {
            this.getLeftNodes(rightRoot, allNodeIds);
        } else {
            List<TreeNode> children = rightRoot.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    this.getLeftNodesByRightTree(child, allNodeIds);
                }
            }
        }

    }

    /**
     * 根据右侧节点获取所有下级ID
     */
    private void getLeftNodes(TreeNode rightRoot, List<String> allNodeids) {
        // 新增根节点的ID
        String id = getNodeProperty("id", rightRoot).toString();
        // The right node's id is taken as a left id, so a moved node only loses its color when its
        // right id equals its left id.
        allNodeids.add(id);
        List<TreeNode> children = rightRoot.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getLeftNodes(child, allNodeids);
            }
        }
    }


    protected void cacheLeftIds(Map<String, String> LeftNodeIds){
        // Stores the map as JSON text because the page cache holds strings.
        getPageCache().put(leftTreeNodeIds, SerializationUtils.toJsonString(LeftNodeIds));

    }

    protected Map<String, String>  getCacheLeftIds(){
        // Deserializes to a raw Map, so entries are not type-checked as String pairs.
        return SerializationUtils.fromJsonString(getPageCache().get(leftTreeNodeIds), Map.class);
    }


    /**
     * 递归添加节点和子节点的id和number到左侧树缓存中
     */
    private Map<String, String> addLeftCache(Map<String, String> cache, TreeNode leftRoot) {

        // A null node adds nothing, which also ends the recursion on null children.
        if (leftRoot == null) {
            return cache; // 如果root为空，则直接返回当前缓存
        }

        String number = (String) getNodeProperty("number", leftRoot);
        // Keyed by number, so a later node with a duplicate number overwrites the id stored for
        // the earlier one.
        cache.put(number, leftRoot.getId());
         if( leftRoot.getChildren()!= null )
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    addLeftCache(cache, t);
                }
            });


        return cache; // 返回修改后的缓存
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // A new view type rebuilds the left tree before recoloring; every other property change
        // only recolors.
        if( "combofield".equals(prop)){
            initLeftTree();
        }
        displayColor();

    }


    @Override
    protected void setMemberOtherInfo(DynamicObject member){
        // Single-member saves get fixed values: aggoprt "1" and isinnerorg "0".
        member.set("aggoprt", "1");
        member.set("isinnerorg", "0");
    }

    @Override
    protected void setBatchMemberOtherInfo(List<DynamicObject> members){
        if(members == null || members.isEmpty()){
            return;
        }

        // Keyed by number; when numbers repeat, only the last member is kept and enriched.
        Map<String, DynamicObject> memberMap = new HashMap<>(members.size());
        for(DynamicObject _member : members){
            memberMap.put(_member.getString("number"), _member);
        }
        Map<String, String> codesMap = new HashMap<>(members.size());
        // Looks up all org codes in one query, using the member numbers as org numbers.
        QFilter filter = new QFilter("number", "in", memberMap.keySet());
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryBosOrg", "bos_org",
                "number, uniformsocialcreditcode", new QFilter[]{filter}, null)){
            if (ds != null){
                for(Row row : ds){
                    String number = row.getString("number");
                    String orgCode = row.getString("uniformsocialcreditcode");
                    if(orgCode != null){
                        orgCode = orgCode.trim();
                        // Keeps only the last nine characters of the trimmed code; an 18-character
                        // code keeps characters 10 to 18. Codes of nine or fewer characters stay
                        // whole.
                        if(orgCode.length() > 9){
                            orgCode = orgCode.trim().substring(orgCode.length() - 9);
                        }
                    }
                    codesMap.put(number, orgCode);
                }
            }

        }

        // 获取 当前用户id 当前时间
        Long userId = UserUtils.getUserId();
        // Assumes a default currency is set; saveData's beforeSave check stops the save when it is
        // empty.
        Long defaultCurrencyId = ((DynamicObject)getModel().getValue("defaultcurrency")).getLong("id");
        Date time = TimeServiceHelper.now();
        Date _effdate = (Date) getModel().getValue("datefield");
        for(Map.Entry<String, DynamicObject> entry : memberMap.entrySet()){
            DynamicObject _member = entry.getValue();
            String orgCode = codesMap.get(entry.getKey());
            // A member with no org row or a null code keeps its existing orgcode.
            if(orgCode != null){
                _member.set("orgcode", orgCode);
            }
            _member.set("currency", defaultCurrencyId);

            DynamicObjectCollection nameRecords = _member.getDynamicObjectCollection("namechangerds");
            // Each member gets a new name-change row with sequence 1, recording its name, short
            // name, the form's effective date, the current user and the current time.
            DynamicObject nameRecord = nameRecords.addNew();
            nameRecord.set("namerds", _member.get("name"));
            nameRecord.set("simplenamerds", _member.get("simplename"));
            nameRecord.set("nameeffdate", _effdate);
            nameRecord.set("namemodifier", userId);
            nameRecord.set("namemodifytime", time);
            nameRecord.set("seq", 1);
        }
    }

    @Override
    protected String getTreeModelType() {
        return SysDimensionEnum.Entity.getMemberTreemodel();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        super.beforeClick(evt);
        String key =((Control)evt.getSource()).getKey();
        // Permission checks run only for these keys. With no focused right node, the click passes
        // through unchecked.
        if("btngo".equals(key) || "btnallgo".equals(key)||"btnupgrade".equals(key)){
            //树右侧没有选择节点，就不控制,因为，后面会弹出提示
            TreeView treeright = (TreeView) getView().getControl("treeright");
            String rightFocusId = treeright.getTreeState().getFocusNodeId();
            if(rightFocusId == null){
                return;
            }

            TreeNode rightRoot = getCacheRightRoot();
            TreeNode rightFocusNode = null;
            // For btnallgo, permission is checked against the right root itself rather than the
            // focused node.
            if("btnallgo".equals(key)){
                rightFocusNode = rightRoot;
            }else{
                rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
            }
            // A failed NEW permission check throws, which aborts the click with a message naming
            // the target node.
            if(!checkDimPermission("NEW", (String)((Map)rightRoot.getData()).get("number"), (String)((Map)rightFocusNode.getData()).get("number"))){
                throw new KDBizException(ResManager.loadResFormat("您没有%1的新增权限" , "EntitySysImport_1" , "epm-eb-formplugin", new Object[]{rightFocusNode.getText()}));
            }
        }
    }



    @Override
    protected void saveData(){

        // beforeSave returns true to block the save; any error has already been shown to the user.
        if(beforeSave()){
            return;
        }

        super.saveData();
    }

    private boolean beforeSave(){
        if(getModel().getValue("defaultcurrency") == null){
            getView().showErrorNotification(ResManager.loadKDString("请先选择默认币别。" , "EntitySysImport_2" , "epm-eb-formplugin",new Object[0]));
            return true;
        }

        //验证生效日期
        TreeNode rightRoot = getCacheNode("righttree");
        boolean isAddNew = false;
        if(rightRoot.getChildren()!= null){
            List<TreeNode> childs = rightRoot.getChildren();
            for(int i = 0 ; i < childs.size() ; i++){
                isAddNew = isAddNew(childs.get(i), rightRoot, i);
                if(isAddNew){
                    break;
                }
            }
        }

        if( isAddNew ) {
            Date effDate = (Date) getModel().getValue("datefield");
            // The model id comes from the page-cache entry "model". A non-empty message blocks the
            // save and clears the cached isNew entry.
            String messge = EntityVersioningUtil.checkModelDate(Long.parseLong(getPageCache().get("model")), effDate);
            if (!StringUtils.isEmpty(messge)) {
                getView().showErrorNotification(messge);
                getPageCache().put("isNew", null);
                return true;
            }
        }

        return false;
    }

    /**
     * A depth-first search returns true at the first node whose data has isNew equal to "1".
     */
    private boolean isAddNew(TreeNode rightRoot  , TreeNode parent, int seq){
        Map<String,Object> rightRootMap = (Map<String, Object>) rightRoot.getData();
        if("1".equals(rightRootMap.get("isNew"))){
            return true;
        }

        List<TreeNode> childs = rightRoot.getChildren();
        if( childs != null) {
            for (int i = 0; i < childs.size(); i++) {
                if(isAddNew(childs.get(i), rightRoot, i)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
        super.afterSave(toSaveMembers, parentIds);

    }
}
