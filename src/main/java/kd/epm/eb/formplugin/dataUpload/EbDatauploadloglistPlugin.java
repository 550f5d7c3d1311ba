/*
 * Drives the data-upload log list page, which shows an entity-member tree beside a bill list of
 * "eb_datauploadlog" records. afterCreateNewData picks a model, builds the tree and loads the
 * list. A tree click or a model change stores new state and reloads the list. All of these steps
 * share page-cache entries: the current model id under "modelbd", and the focused tree node under
 * "focusnodeid". getQFilter reads both entries on every list load, whether the load comes from
 * refreshBillList or from setFilter, so the cache must be filled before any refresh. A custom data
 * provider rewrites each loaded page so the budget-period column shows member names instead of the
 * stored JSON numbers.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

/**
 *  数据上报日志列表插件
 */
public class EbDatauploadloglistPlugin extends AbstractListPlugin implements BeforeF7SelectListener, CreateListDataProviderListener {

    /**
     * Key of the hidden model field, and also the page-cache key under which the current model id
     * is stored as a string; getCurrentModelId reads it back from the cache.
     */
    private static final String MODELKEY = "modelbd";
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBAR="toolbarappplate";
    /**
     * Bill form bound to the list, both when the page is created and on every refresh.
     */
    private static final String EB_DATAUPLOADLOG="eb_datauploadlog";

    /**
     * Entity-member tree entity that supplies the members shown in the tree view.
     */
    private static final String EPM_ENTITYMEMBERTREE="epm_entitymembertree";
    private static final String TREEVIEWAP="treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        // Registering here lets createListDataProvider swap in the provider that rewrites
        // budget-period values for each page.
        BillList billList=this.getView().getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(this);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        BasedataEdit modelEdit=(BasedataEdit)this.getView().getControl(MODELKEY);
        modelEdit.addBeforeF7SelectListener(this);
        TreeView treeView=(TreeView)this.getControl(TREEVIEWAP);
        // Each click stores the clicked node in the page cache before refreshing, because
        // getQFilter reads the entity filter from that cache and not from the tree control.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener(){
            @Override
            public void treeNodeClick(final TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                refreshBillList();
            }});
        // Previous/next buttons that step through tree search hits; click handles them.
        addClickListeners("searchbefore","searchnext");
        this.addTreeSearchListeners();
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model field is hidden, so the model is chosen by code rather than by the user.
        this.getView().setVisible(false, MODELKEY);
        Object modelParam=this.getView().getFormShowParameter().getCustomParam("model");
        String model=modelParam==null?null:modelParam.toString();
        BillList billList=this.getView().getControl(BILLLISTAP);
        billList.setBillFormId(EB_DATAUPLOADLOG);
        Long modelId=UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model",false);
        // Priority order: an explicit "model" custom parameter wins, then the id returned by
        // UserSelectUtil, then the first permitted budget model found by the query below.
        if(StringUtils.isNotEmpty(model)){
            this.getModel().setValue(MODELKEY,model);
            this.getPageCache().put(MODELKEY, model);
            this.getModel().setValue(MODELKEY, model);
        }else if(IDUtils.isNotNull(modelId)){
            this.getModel().setValue(MODELKEY, modelId);
            this.getPageCache().put(MODELKEY, modelId.toString());
        }else {
            // Fallback filter: the id must be in any one of three permission sets, combined with
            // OR, and the reporttype must equal BGMD; the two array entries are combined with AND.
            List<QFilter> modelQFilters = new ArrayList<>(16);
            final QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
            final QFilter haspermid = new QFilter("id", "in", FunPermissionHelper.getEffectiveByPermModel("eb_datauploadloglist", ModelUtil.queryApp(this.getView()) ));
            final QFilter perRoleids = new QFilter("id", "in",
                    FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(this.getView()), "eb_datauploadloglist", "47150e89000000ac"));
            modelQFilters.add(superid.or(haspermid).or(perRoleids));
            modelQFilters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
            // No order-by is passed, so the default model is simply the first row in the order the
            // query returns.
            final DynamicObjectCollection docs = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[modelQFilters.size()]), null);
             if(docs!=null&& docs.size()>0) {
                 //缓存默认赋值的模型
                 DynamicObject dc=docs.get(0);
                 this.getModel().setValue(MODELKEY, dc.getString("id"));
                 this.getPageCache().put(MODELKEY, dc.getString("id"));
             }
        }

        // The model must already be in the page cache at this point, because initTree and
        // refreshBillList both read it from there.
        this.initTree();
        this.refreshBillList();
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key=e.getProperty().getName();
        switch (key){
            case MODELKEY:
                modelChange();
                break;
            default:
                break;

        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key){
            case "btn_refresh":
                this.refreshBillList();
                break;
            default:
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        Control c=(Control)(evt.getSource());
        String nodeId=this.getPageCache().get("focusnodeid");
        if(nodeId==null) {
            nodeId="0";
        }
        // The control key is lower-cased, so the match does not depend on the key's case.
        switch(c.getKey().toLowerCase()) {
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;

        }
    }
    /**
     * 初始化树
     */
    public void initTree(){
        createRootNode();
        final DynamicObjectCollection docs=this.getEntityMenbers();
        final TreeNode entityTree = new TreeNode();
        // headId stays empty if no member has the parent "0"; in that case the root node gets no
        // id and no focus is cached.
        String headId="";
        List<Map<String, String>>  treeList=new ArrayList<>(16);
        if(docs!=null&&docs.size()>0) {
            for (DynamicObject doc : docs) {
                // Each member is flattened into a string map with id, number, name and parentid,
                // which is the shape passed to EpmTreeUtils.setEntryNode.
                Map<String, String> map=new HashMap<>(16);
                map.put("id", doc.getString("id"));
                map.put("number", doc.getString("number"));
                map.put("name", doc.getString("name"));
                map.put("parentid",  doc.getString("parent"));
                treeList.add(map);
                // The member whose parent is "0" becomes the root: its id is used as the root node
                // id, the initial focus and the head node. If several members match, the last one
                // in the query order wins.
                if("0".equals(doc.getString("parent"))) {
                    headId=doc.getString("id");
                    entityTree.setId(headId);
                    getPageCache().put("focusnodeid", headId);
                    getPageCache().put("headnodeid", headId);
                }
            }
        }
        // The flat member list is cached as JSON alongside the tree built below.
        this.getPageCache().put("treeList",
                SerializationUtils.toJsonString(treeList));
        entityTree.setParentid("");
        // The root is labelled "全部" ("All") from the resource bundle.
        entityTree.setText(ResManager.loadKDString("全部","EbDatauploadloglistPlugin_0","epm-eb-formplugin"));
        if(treeList.size()>0 && treeList!=null) {
            EpmTreeUtils.setEntryNode(entityTree, treeList, headId);
            //展开所有节点
            EpmTreeUtils.spreadAllNode(entityTree);
        }

        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(entityTree));
        final TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
        tree.addNode(entityTree);
        final TreeNode n = entityTree;
        tree.focusNode(n);
        // Search state is cleared so that earlier search hits do not point into the rebuilt tree.
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
    }
    /**
     * 查询实体维根节点
     */
    public void createRootNode() {
        final Long modelId = this.getCurrentModelId();
        final String entityName = EPM_ENTITYMEMBERTREE;
        final QFilter filter1 = new QFilter("model", "=", modelId);
        final QFilter filter2 = new QFilter("parent", "=", 0);
        final QFilter filter3 = new QFilter("number", "=", "Entity");
        QueryServiceHelper.queryOne(entityName, "id", new QFilter[] { filter1, filter2, filter3 });

    }
    /**
     * 获取实体维成员
     */
    public DynamicObjectCollection  getEntityMenbers(){
        final String catalogKey = this.getClass().getName();
        final String entityName = EPM_ENTITYMEMBERTREE;
        final String selectFileds = "id,name,number,parent";
        final Long modelId = this.getCurrentModelId();
        final QFilter[] filters = { new QFilter("model", "=", modelId) };
        // Members are sorted by level, then dseq, then number before the tree is assembled.
        final String orderBys = "level, dseq, number";
        final DynamicObjectCollection docs = QueryServiceHelper.query(catalogKey, entityName, selectFileds, filters, orderBys);
        //排除编码以._inv结尾的成员
        docs.removeIf(m -> m.getString("number").endsWith("._inv"));
        return docs;
    }
    private Long getCurrentModelId(){
       // The cached value is a string, converted back to a Long on each call.
       return IDUtils.toLong(this.getPageCache().get(MODELKEY));
    }
    /**
     * 页面刷新
     */
    private void refreshBillList(){
        BillList billList=this.getView().getControl(BILLLISTAP);
        // This path sets the filter on the list directly, whereas setFilter supplies the same
        // filter when the list loads on its own.
        billList.setBillFormId(EB_DATAUPLOADLOG);
        QFilter qFilter=getQFilter();
        billList.getDataPermQFilters().add(qFilter);
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        // Newest uploads are listed first.
        billList.setOrderBy("uploaddate desc");
        billList.refresh();
    }


    @Override
    public void setFilter(@NotNull final SetFilterEvent e) {
        // Only events whose source is the list control "billlistap" get the model and entity
        // filter; all other sources are left untouched.
        if(!(e.getSource() instanceof BillList)){
                    return;
        }
        final BillList billList =(BillList) e.getSource();
        if (BILLLISTAP.equals(billList.getKey())) {
            QFilter qFilter=getQFilter();
            e.getQFilters().add(qFilter);
            billList.setClearSelection(true);
            e.setOrderBy("uploaddate desc");
        }
    }

    private QFilter getQFilter(){
        // Rows are always restricted to the current model.
        QFilter qFilter=new QFilter("model","=",getCurrentModelId());
        // The focus is either the clicked tree node or the root that initTree cached.
        Long entityId=IDUtils.toLong(this.getPageCache().get("focusnodeid"));
        if(IDUtils.isNotNull(entityId)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getCurrentModelId());
            final Member member=modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),entityId);
            // The focused member is looked up by id, then expanded by its number into itself plus
            // all its descendants. For example, focusing member X with children Y and Z gives
            // "entity in {X, Y, Z}".
            List<Member> memberList =  modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), member.getNumber(), RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
            // 成员及下级
            Set<Long> dimMemIds=new HashSet<>(16);
            if (memberList!=null){
                List<Long> memberNumbers = memberList.parallelStream().map(BaseCache::getId).collect(Collectors.toList());
                dimMemIds.addAll(memberNumbers);
            }
            // If no members are found, only the model condition is applied.
            if(!dimMemIds.isEmpty()){
                qFilter.and(new QFilter("entity","in",dimMemIds));
            }

        }
     return qFilter;
    }

    private void modelChange(){
        DynamicObject selModel = this.getSelModel();
        // If the field value is not a DynamicObject, the cache keeps the previous model, and the
        // tree and list reload for that model.
        if ( selModel != null ) {
            this.getPageCache().put(MODELKEY, selModel.getString("id"));
            // The choice is also passed to UserSelectUtil, the same helper afterCreateNewData asks
            // for a model id.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), selModel.getLong("id"));
        }
        refrushTree();
        refreshBillList();
    }
    public DynamicObject getSelModel(){
        Object obj =  this.getModel().getValue(MODELKEY);
        if(obj instanceof DynamicObject ) {
            return (DynamicObject)obj;
        }
        return null;
    }
    /**
     * 重新加载树
     */
    private void refrushTree() {
        final TreeView Tree=(TreeView) this.getControl(TREEVIEWAP);
        // Existing nodes are removed first, because initTree adds a new root node to whatever the
        // tree already holds.
        Tree.deleteAllNodes();
        this.initTree();
    }

    private void addTreeSearchListeners() {
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent event) {
                // The null/empty check runs on the raw text, so input of only spaces passes the
                // check and is then searched as an empty string after trimming; empty input only
                // shows a tip.
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), EbDatauploadloglistPlugin.this.getView(), EbDatauploadloglistPlugin.this.getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEWAP));
                } else {
                    EbDatauploadloglistPlugin.this.getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "EbDatauploadloglistPlugin_1", "epm-eb-formplugin"));
                }
            }
        });
    }

    /**
     *   预算期间展示成name 进行替换
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The platform loads the page first; the rewrite then applies only to the rows of
                // that page.
                DynamicObjectCollection datas = super.getData(start, limit);
                if(datas != null && datas.size()>0){
                    // The model is taken from the first row, and one number-to-member map is
                    // reused for every row on the page.
                    Map<String,DynamicObject> bpMap = queryBperiodOrderByNumber(datas.get(0).getLong("model_id"));
                    for (DynamicObject data : datas) {
                        String budgetperiod = data.getString("budgetperiod");
                        // The budgetperiod field holds a JSON array of period numbers. Each number
                        // is looked up in bpMap and the names are joined with commas, with none
                        // after the last: for example ["A","B"] becomes "nameA,nameB".
                        List<String> budgetperiodList = SerializationUtils.fromJsonString(budgetperiod, List.class);
                        StringBuilder budgetperiodStr = new StringBuilder();
                        for (int i = 0; i < budgetperiodList.size(); i++) {
                            if(i == budgetperiodList.size()-1){
                                budgetperiodStr.append(bpMap.get(budgetperiodList.get(i)).getString("name"));
                            }else {
                                budgetperiodStr.append(bpMap.get(budgetperiodList.get(i)).getString("name")).append(",");
                            }
                        }
                        // Only the returned row object is overwritten, for display in the list.
                        data.set("budgetperiod",budgetperiodStr.toString());
                    }
                }
                return datas;
            }

            // 预算期间排序
            private Map<String,DynamicObject>  queryBperiodOrderByNumber(Long model) {
                Map<String,DynamicObject> map = new HashMap<>(16);
                // This finds the model's dimension numbered "BudgetPeriod", then loads all members
                // of that dimension keyed by number; it returns an empty map if the dimension is
                // not found.
                QFilter q1 = new QFilter("number", "=", "BudgetPeriod");
                QFilter q2 = new QFilter("model", "=",model);
                DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id, number, name, model",
                        new QFilter[]{q1.and(q2)});
                if (query != null && query.size() > 0) {
                    // If several dimension rows match, the first one is used.
                    Long id = query.get(0).getLong("id");
                    QFilter qf1 = new QFilter("dimension", "=", id);
                    DynamicObjectCollection epm_bperiodmembertree = QueryServiceHelper.query("epm_bperiodmembertree",
                            "number, id, name",
                            new QFilter[]{qf1}, "number asc");
                    if (epm_bperiodmembertree != null && epm_bperiodmembertree.size() > 0) {
                        for (int i=0;i<epm_bperiodmembertree.size();i++){
                            map.put(epm_bperiodmembertree.get(i).getString("number"),    epm_bperiodmembertree.get(i));
                        }
                    }
                }
                return map;
            }
        });
    }
}
