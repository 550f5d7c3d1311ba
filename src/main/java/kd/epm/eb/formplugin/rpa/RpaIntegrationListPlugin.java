/*
 * Manages RPA integration schemes as a list page with a category tree: the focused tree node and
 * the include-children checkbox filter a bill list, and the toolbar and tree buttons open forms,
 * copy, move, delete, enable or disable schemes. The chosen model id is cached as a string under
 * "KEY_MODEL_ID", and refreshTree caches the category tree model in the page cache.
 * getBillListQFilter reads both caches together with the tree focus, so a model must be cached and
 * the tree rebuilt before the list is refreshed. Check methods throw KDBizException to abort an
 * action before any change is made. Delete confirmations come back through confirmCallBack, and
 * child forms report back through closedCallBack, which rebuilds the tree or reloads the list.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCateDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaIntegration;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTree;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTreeBuild;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * RPA集成方案列表页面插件
 */
public class RpaIntegrationListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private final static Log log = LogFactory.getLog(RpaIntegrationListPlugin.class);

    /**
     * Control key of the category tree; its focused node id drives both the list filter and the
     * three category buttons.
     */
    private static final String CATE_TREE = "catetree";
    /**
     * Field key of the checkbox that, when true, widens the list filter from the focused category
     * to that category and all its descendants.
     */
    private static final String TREE_CHECK_BOX = "treecheckbox";

    /**
     * Action ids of the child-form close callbacks; closedCallBack switches on them, so each must
     * match the CloseCallBack built when its form is opened.
     */
    private static final String INTEGRATION_CLOSE_CALLBACK = "integrationCloseCallback";
    private static final String INTEGRATION_CATE_CLOSE_CALLBACK = "integrationCateCloseCallback";
    private static final String INTEGRATION_MOVE_CLOSE_CALLBACK = "integrationMoveCloseCallback";

    /**
     * Callback ids of the two delete confirmations; confirmCallBack compares against them to
     * decide which deletion to run.
     */
    private static final String DELETE_CATE_CONFIRM = "deleteCateConfirm";
    private static final String DELETE_RPA_INTEGRATION_CONFIRM = "deleteRpaIntegrationConfirm";


    /**
     * 页面加载完成事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取体系id
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);

        // With no model the list gets the condition 1 != 1, which matches no row, and the cache
        // key stays unset, so validator later stops every toolbar and tree action with a tip.
        if(IDUtils.isNull(modelId)) {
            BillList billList = getView().getControl("billlistap");
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "RpaIntegrationListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // The cache must hold the model id before refreshTreeAndBillListData runs, because
        // refreshTree and getBillListQFilter read the id from the page cache, not from the model
        // field.
        this.getModel().setValue("model", modelId);
        cacheModelId(modelId);
        refreshTreeAndBillListData();
    }

    /**
     * 注册事件
     * 有侦听注册事件时，可以进行注册
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item listeners are added only when the view's class is exactly FormView; a
        // subclass does not match equals.
        if (this.getView().getClass().equals(FormView.class)){
            this.addItemClickListeners("toolbarap");
        }

        this.addClickListeners("btn_addcate",
                "btn_deletecate",
                "btn_modifycate");

        // The F7 listener is added only when the model field exists on the page; beforeF7Select
        // then narrows its lookup.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("model");
        if(basedataEdit!=null){
            basedataEdit.addBeforeF7SelectListener(this);
        }

        TreeView tview = this.getControl(CATE_TREE);
        // Each category node click rebuilds the list filter from the tree's focused node and
        // reloads the list.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                refreshBillList();
            }
        });

        // Registers this plugin for hyperlink clicks on the list, which arrive in hyperLinkClick
        // and billListHyperLinkClick.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     *
     * 数据值改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch (key) {
            // Toggling include-children only needs the list filter rebuilt; the tree itself is
            // left as it is.
            case TREE_CHECK_BOX:
                //repaint
                refreshBillList();
                break;
            case "model":
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                // A cleared model field is set back to the cached id string, so the page returns
                // to the last model that was cached.
                if(IDUtils.isNull(modelId)) {
                    this.getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
                } else {
                    // Picking the model that is already cached returns early, which skips saving
                    // the user's choice and rebuilding the tree; the cached string is converted to
                    // Long before comparing.
                    if(modelId.equals(IDUtils.toLong(getPageCache().get("KEY_MODEL_ID")))) return;
                    // For a new model the choice is saved, then cached, then the tree and list are
                    // rebuilt; caching must come before the rebuild, which reads the cache.
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    cacheModelId(modelId);
                    refreshTreeAndBillListData();
                }
                break;
            default:
        }
    }

    /**
     * 从页面缓存获取体系id
     * @return
     */
    @Override
    public Long getModelId() {
        // Returns 0 when nothing is cached; cacheModelId writes the id with Long.toString, so
        // parseLong can read it back.
        long modelId = 0L;

        String model = getPageCache().get("KEY_MODEL_ID");
        if (model != null) {
            modelId = Long.parseLong(model);
        }

        return modelId;
    }

    /**
     * Adds the same model and category filter that refreshBillList sets and orders by id, so the
     * first load and later refreshes select the same rows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(getBillListQFilter());
        e.setOrderBy("id");

    }

    /**
     * 更改体系时加过滤
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key) && getControl("model") != null) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // The model field's own filters are combined with ModelUtil's model filters, a new
            // list being used when the field has none, and the result becomes the lookup list's
            // filter.
            List<QFilter> qFilterList = ((BasedataEdit)getControl("model")).getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /*lst bar***************************************************************************************/

    /**
     * Implementation of corresponding function of toolbar item button
     *
     * @param evt ItemClickEvent
     * @see ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //权限校验
        checkPermission(this.getView(), evt.getItemKey());

        // Permission is checked first; every action after that stops with a tip when no model is
        // cached.
        if(!validator()) return;

        String key = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        switch (key) {
            case "btn_add":
                openIntegrationPage(null);
                break;
            case "btn_copy":
                copyRpaIntegration();
                break;
            // Delete runs three checks that throw to abort: at least one row selected, no selected
            // row enabled, and no row referenced by an RPA scheme, with a null status passed. Only
            // then is confirmation asked; the deletion itself runs in confirmCallBack.
            case "btn_delete":
                checkIsSelectData(selectedRows);
                checkDataIsExistedEnable(selectedRows);
                checkByRpaSchemeRef(selectedRows, null);
                this.getView().showConfirm(
                        ResManager.loadKDString("请确认是否删除数据？", "RpaIntegrationListPlugin_22", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_RPA_INTEGRATION_CONFIRM, this));
                break;
            case "btn_move":
                checkIsSelectData(selectedRows);
                openIntegrationMovePage(selectedRows);
                break;
            // Enable only checks that rows are selected; modifyRpaIntegrationStatus drops schemes
            // whose sheet mappings are missing or not all effective.
            case "btn_enable":
                checkIsSelectData(selectedRows);
                modifyRpaIntegrationStatus(RpaConstants.Status.ENABLE);
                break;
            // Disable first rejects rows that the reference check reports for ENABLE status, then
            // updates every selected row.
            case "btn_disable":
                checkIsSelectData(selectedRows);
                checkByRpaSchemeRef(selectedRows, RpaConstants.Status.ENABLE);
                modifyRpaIntegrationStatus(RpaConstants.Status.DISABLE);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            // Sheet mapping and entity reference each need exactly one selected row;
            // checkIsSelectOneData throws otherwise, so get(0) is that single row.
            case "btn_sheetmapping":
                checkIsSelectOneData(selectedRows);
                openSheetMapping(selectedRows);
                break;
            case "btn_entity":
                checkIsSelectOneData(selectedRows);
                openEntityPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            default:
        }

    }

    /*lst bar end***************************************************************************************/

    /*树 bar************************************************************************************/
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if(!validator()) return;
        // Every tree button needs a focused category. The root counts as a focus, so adding under
        // the root is allowed, while deleting or modifying the root is refused.
        String nodeId = ((TreeView)this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(nodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条方案分类。", "RpaIntegrationListPlugin_2",
                    "epm-eb-formplugin"));
            return;
        }
        switch (c.getKey().toLowerCase()){
            case "btn_addcate":
                openIntegrationCatePage(nodeId, true);
                break;
            case "btn_deletecate":
                if(isRootCatalog(nodeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "RpaIntegrationListPlugin_4",
                            "epm-eb-formplugin"));
                    return;
                }
                // Throws if the focused category or any of its descendants still holds a scheme,
                // so in that case the confirm dialog never appears.
                checkIsCateAndSubCateExistedIntegration();
                this.getView().showConfirm(ResManager.loadKDString("该方案分类及子分类将被删除，是否继续删除？", "RpaIntegrationListPlugin_5",
                                "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_CATE_CONFIRM, this));
                break;
            case "btn_modifycate":
                openIntegrationCatePage(nodeId, false);
                break;
            default:
        }
    }

    /*树 bar end************************************************************************************/

    /**
     * RPA集成方案超链接点击事件
     *
     * @param e
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // The cast assumes the click came from the bill list registered in registerListener; the
        // row's primary key opens that scheme in edit mode.
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();

        openIntegrationPage(IDUtils.toLong(pkId));
    }

    /**
     * 屏蔽billListHyperLinkClick
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling here stops the list's default hyperlink handling, so only the form opened by
        // hyperLinkClick responds to the click.
        super.billListHyperLinkClick(args);
        // 点击该字段无响应操作
        args.setCancel(true);
    }


    /**
     * 弹窗回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();

        switch (key) {
            case INTEGRATION_CLOSE_CALLBACK:
                // The scheme form returns a Long id; a null or empty id leaves the list as it is.
                Long returnData = (Long) closedCallBackEvent.getReturnData();
                if(IDUtils.isNotEmptyLong(returnData)){
                    refreshBillList();
                }
                break;
            case INTEGRATION_CATE_CLOSE_CALLBACK:
                // The category form returns a list of ids and only the first is used: for [42, 7]
                // the tree is rebuilt and node 42 is focused.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if(ids != null && ids.size() > 0) {
                    Long nodeId = ids.get(0);
                    refreshTreeById(String.valueOf(nodeId));
                }
                break;
            case INTEGRATION_MOVE_CLOSE_CALLBACK:
                // The move form returns the target category id as a string, which becomes the
                // focused node after the tree is rebuilt.
                String nodeId = closedCallBackEvent.getReturnData() == null ? null : (String) closedCallBackEvent.getReturnData();
                if(StringUtils.isNotEmpty(nodeId)){
                    refreshTreeById(nodeId);
                }
                break;
            default:
        }

    }


    /**
     * 确认框返回事件
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes result acts. The selected rows and focused node are read again at this point,
        // not taken from when the dialog was shown.
        if(callBackId.equals(DELETE_CATE_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)){
            deleteRpaIntegrationCate();
        }
        if(callBackId.equals(DELETE_RPA_INTEGRATION_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)){
            deleteRpaIntegration();
        }
    }

    /**
     * 刷新table
     */
    private void refreshBillList(){
        // The filter is rebuilt from the current model, focus and checkbox, and the selection is
        // cleared on every refresh, so rows must be picked again after a tree click.
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(getBillListQFilter());
        billList.setOrderBy("id");
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 获取QFilter
     * @return
     */
    private QFilter getBillListQFilter(){
        // Example: model 100 with focused node 5 and the checkbox off gives model = 100 and cateid
        // = 5. With the checkbox on it gives cateid in the ids that seekChildrenByGivenNodeIds(5,
        // true) returns from the tree model cached by refreshTree.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        //树匹配
        String focusNodeId = ((TreeView)this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        // When no node is focused, only the model condition applies.
        if (focusNodeId != null) {
            // parseBoolean yields true only for the text "true"; the checkbox value is turned into
            // a string first.
            boolean isAllChild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
            QFilter qFilter1 = new QFilter("cateid", "=", IDUtils.toLong(focusNodeId));
            if (isAllChild) {
                TreeModel treeModel = TreeModel.toTreeModel(getPageCache());
                List<Long> childrenIds = treeModel.seekChildrenByGivenNodeIds(Long.parseLong(focusNodeId), true);
                qFilter1 =  new QFilter("cateid", "in", childrenIds);
            }
            qFilter = qFilter.and(qFilter1);
        }

        return qFilter;
    }

    /**
     * 缓存体系
     * @param modelId
     */
    private void cacheModelId(Long modelId) {
        // Stored as a decimal string, which getModelId, getModelIdFromCache and validator read
        // back.
        getPageCache().put("KEY_MODEL_ID",modelId.toString());
    }

    private Long getModelIdFromCache() {
        return IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
    }

    /**
     * 获取数据后刷新数据
     */
    private void refreshTreeAndBillListData(){
        // The tree goes first because the list filter reads the cached tree model and the focus
        // that refreshTree sets.
        refreshTree();
        refreshBillList();
    }

    /**
     * 刷新树
     */
    private TreeModel<IntegrationCateTree> refreshTree() {
        TreeView treeview = this.getControl(CATE_TREE);
        Long modelId = getModelIdFromCache();
        // The tree is built again for the cached model on each call, so categories added or
        // deleted elsewhere show up.
        IntegrationCateTree root = IntegrationCateTreeBuild.getIntegrationCateTree(modelId);
        TreeModel<IntegrationCateTree> treeModel = new TreeModel(root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // The serialized node tree is cached under treeCacheName and the stored tree-search state
        // is cleared, so an earlier search no longer refers to the old tree.
        getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
        // cache2page stores the model that TreeModel.toTreeModel reads later in
        // getBillListQFilter, isRootCatalog, getCurrentCateChildIds and openIntegrationMovePage.
        treeModel.cache2page(getPageCache());
        //focusTree
        treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()) , null));
        return treeModel;
    }


    /**
     * 刷新树，聚焦当前树节点
     * @param nodeId
     */
    private void refreshTreeById(String nodeId) {
        // Rebuilds the tree, then finds the given node in the fresh model to get its parent id,
        // which goes into the TreeNode used for focusing; a node without a parent is focused with
        // a null parent id.
        TreeModel<IntegrationCateTree> treeModel = refreshTree();

        ITreeNode<Object> currentNode = treeModel.searchByNodeId(IDUtils.toLong(nodeId));
        String parentId = currentNode.getParent() == null ? null : currentNode.getParent().getId().toString();
        TreeView treeview = this.getControl(CATE_TREE);
        treeview.focusNode(new TreeNode(parentId, nodeId, null));
        // The list is refreshed after refocusing, so its filter uses this node and not the root
        // that refreshTree focused.
        refreshBillList();
    }

    /**
     * 打开RPA集成方案界面
     * @param pkId
     */
    private void openIntegrationPage(Long pkId) {
        // The check is repeated here because hyperLinkClick calls this method without going
        // through validator.
        if(!validator()) return;
        Long modelId = getModelIdFromCache();
        TreeView treeView = this.getControl(CATE_TREE);
        String cateId = treeView.getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(cateId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条方案分类。", "RpaIntegrationListPlugin_2",
                    "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId("eb_rpa_integration");

        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("RPA集成方案", "RpaIntegrationListPlugin_3", "epm-eb-formplugin"));

        // A non-empty pkId opens that scheme for editing. null, which comes from btn_add, opens a
        // new scheme and passes the cached model and the focused category id as the custom params
        // KEY_MODEL_ID and key_cate_id.
        if (IDUtils.isNotEmptyLong(pkId)) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);

            //设置预制参数
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("key_cate_id", cateId);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * 打开RPA移动方案界面
     * @param selectedRows
     */
    private void openIntegrationMovePage(ListSelectedRowCollection selectedRows) {
        // Primary keys are turned into Long ids through their string form; the whole list goes to
        // the move form as integrationId.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        String focusNodeId = ((TreeView)this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();

        TreeModel treeModel = TreeModel.toTreeModel(getPageCache());
        // The move needs a cached tree whose root has at least one child category; a tree holding
        // only the root offers no target.
        if(treeModel == null || treeModel.getRoot() == null || treeModel.getRoot().getChildren().size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("无可移动到的方案分类，请先新增方案分类。",
                    "RpaIntegrationListPlugin_29", "epm-eb-formplugin"));
            return;
        }
        Long modelId = getModelIdFromCache();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_integration_move");
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        // The focused category is passed as a string together with the model id, so the move form
        // knows the source category.
        showParameter.setCustomParam("cateId", focusNodeId);
        showParameter.setCustomParam("integrationId", ids);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_MOVE_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开分类页面
     * @param nodeId 选中节点id
     * @param isAddNew 是否为新增
     */
    private void openIntegrationCatePage(String nodeId, boolean isAddNew) {
        // The model id is always put into params, so showRpaIntegrationCateForm sets custom params
        // on every call from this page.
        Map<String, Object> params = new HashMap();
        Long modelId = getModelIdFromCache();
        params.put("model", modelId);

        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_CATE_CLOSE_CALLBACK);

        // Adding uses the focused node as parent and passes id 0, so the form opens without a
        // primary key. Editing refuses the root and opens the focused node by its id.
        if(isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            showRpaIntegrationCateForm(params, closeCallBack, 0L);
        } else {
            if(isRootCatalog(nodeId)){
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "RpaIntegrationListPlugin_9",
                        "epm-eb-formplugin"));
                return;
            }

            long id = Long.parseLong(nodeId);
            showRpaIntegrationCateForm(params, closeCallBack, id);
        }

    }

    /**
     * 显示RPA集成分类界面
     * @param params
     * @param closeCallBack
     * @param id
     */
    private void showRpaIntegrationCateForm(Map<String, Object> params, CloseCallBack closeCallBack, long id) {
        // An id of 0 leaves the status unset, which this page uses for a new category; any other
        // id loads that category in edit mode.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("eb_rpa_integration_cate");

        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * 界面校验
     * @return
     */
    private boolean validator() {
        // Returns false with a tip when the model cache key is empty, which is the state
        // afterCreateNewData leaves when no model was found.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "RpaIntegrationListPlugin_1",
                    "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 根据树节点，找到是否为一级节点
     * @param nodeId
     * @return
     */
    private boolean isRootCatalog(String nodeId) {
        // Without a cached tree every node counts as root, so delete and modify are refused. A
        // node is root when it has no parent or its parent id is 0; a node not found in the tree
        // returns false.
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache());
        if(treeModel == null) return true;
        ITreeNode<Object> treeNode = treeModel.searchByNodeId(Long.parseLong(nodeId));
        if (treeNode != null &&
                (treeNode.getParent() == null
                        || treeNode.getParent().getId().longValue() == 0L)) {
            return true;
        }
        return false;
    }

    /**
     * 删除RPA集成方案
     */
    private void deleteRpaIntegration() {
        // Rows are read again at confirm time, and an empty selection returns without deleting.
        // The log entry lists the ids in List.toString form, for example "[101, 102]".
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();

        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(ids)) return;
        RpaIntegrationDao.getInstance().delete(ids);
        String opName = ResManager.loadKDString("删除", "RpaIntegrationListPlugin_6", "epm-eb-formplugin");
        String opDesc = ResManager.loadResFormat("RPA集成方案id:%1删除成功。", "RpaIntegrationListPlugin_10", "epm-eb-formplugin", new Object[]{ids.toString()});
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaIntegrationListPlugin_7", "epm-eb-formplugin"));

        refreshBillList();
    }

    /**
     * 删除RPA集成分类
     */
    private void deleteRpaIntegrationCate() {
        // Deletes the focused category and its descendants, using the same id list that
        // checkIsCateAndSubCateExistedIntegration checked before the confirm. The tree is rebuilt
        // before the list, so the filter no longer names deleted categories.
        RpaIntegrationCateDao.getInstance().deleteById(getCurrentCateChildIds());
        String opName = ResManager.loadKDString("删除", "RpaIntegrationListPlugin_6", "epm-eb-formplugin");
        String opDesc = ResManager.loadKDString("删除方案分类成功", "RpaIntegrationListPlugin_8", "epm-eb-formplugin");
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
        refreshTree();
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaIntegrationListPlugin_7", "epm-eb-formplugin"));
    }

    /**
     * Takes the focus from the tree control and the structure from the cached tree model, so the
     * tree must have been rebuilt since the last category change.
     */
    private List<Long> getCurrentCateChildIds() {
        TreeView tree = this.getControl(CATE_TREE);
        TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
        ITreeNode currentTreeNode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));

        // 查询分类以及子分类
        List<Long> childIds = treemodel.seekChildrenByGivenNodeIds(currentTreeNode.getId(), true);
        return childIds;
    }

    /**
     * 复制RPA集成方案
     */
    private void copyRpaIntegration() {
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();

        // Copying needs exactly one row, but a wrong count gets a tip and a return instead of the
        // exception that checkIsSelectOneData throws.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。", "RpaIntegrationListPlugin_11", "epm-eb-formplugin"));
            return;
        }

        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());

        // The copy is made by the DAO from the selected id; the list is then refreshed so the new
        // scheme appears.
        RpaIntegrationDao.getInstance().copyRpaIntegration(id);
        String opName = ResManager.loadKDString("复制", "RpaIntegrationListPlugin_12", "epm-eb-formplugin");
        String opDesc = ResManager.loadResFormat("RPA集成方案id：%1复制成功。", "RpaIntegrationListPlugin_13", "epm-eb-formplugin", new Object[]{id});
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RpaIntegrationListPlugin_14", "epm-eb-formplugin"));

        refreshBillList();
    }

    /**
     * 校验分类及子分类是否存在集成方案
     */
    private void checkIsCateAndSubCateExistedIntegration() {
        if(RpaIntegrationDao.getInstance().queryExistedIntegrationByCateId(getCurrentCateChildIds())){
            throw new KDBizException(ResManager.loadKDString("该目录及子目录存在RPA集成方案，不能被删除。", "RpaIntegrationListPlugin_26",
                    "epm-eb-formplugin"));
        }
    }

    /**
     * 校验是否选择了数据
     * @param selectedRows
     */
    private void checkIsSelectData(ListSelectedRowCollection selectedRows) {
        // The thrown KDBizException aborts the caller, so nothing after the check in itemClick
        // runs.
        if(selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "RpaIntegrationListPlugin_23", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验是否只选择了一行数据
     * @param selectedRows
     */
    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        if(selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请勾选一个方案进行操作。", "RpaIntegrationListPlugin_24", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验集成方案是否为启用状态
     * @param selectedRows
     */
    private void checkDataIsExistedEnable(ListSelectedRowCollection selectedRows) {
        // One enabled row among the selection blocks the whole delete; status is compared with the
        // string value of RpaConstants.Status.ENABLE.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = RpaIntegrationDao.getInstance().queryStatus(ids);
        if(dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.ENABLE.getValue().equals(dynamicObject.getString("status")))) {
            throw new KDBizException(ResManager.loadKDString("已启用状态的RPA集成方案不可删除。", "RpaIntegrationListPlugin_21", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验集成方案是否被RPA机器人引用
     * @param selectedRows
     */
    private void checkByRpaSchemeRef(ListSelectedRowCollection selectedRows, RpaConstants.Status status) {
        // The status argument goes unchanged to the reference check: delete passes null and
        // disable passes ENABLE. Any reference found aborts the action for all selected rows.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if(RpaSchemeDao.getInstance().checkRpaIntegrationByRef(ids, status)) {
            throw new KDBizException(ResManager.loadKDString("存在RPA集成方案被RPA机器人引用，不能被删除或禁用。", "RpaIntegrationListPlugin_27",
                    "epm-eb-formplugin"));
        }
    }

    /**
     * 找出表格映射无数据或者存在未生效表格映射的集成方案
     * @param ids
     * @return
     */
    private List<Long> checkSheetEffectStatus(List<Long> ids) {
        // Loads the sheet mapping statuses for all ids in one query, then for each id keeps the
        // rows whose rpainte.id matches. An id is flagged when it has no rows or any of its rows
        // is NONEFFECTIVE. Example: ids [1, 2, 3], where 1 has only effective rows, 2 has one
        // noneffective row and 3 has none, gives [2, 3].
        DynamicObject[] dynamicObjects = RpaIntegrationSheetDao.getInstance().queryStatusByRpaIntegration(ids);
        List<Long> removeIds = new ArrayList<>(ids.size());
        ids.forEach(id -> {
            List<DynamicObject> filter = Arrays.stream(dynamicObjects).filter(dynamicObject -> id.equals(dynamicObject.getLong("rpainte.id"))).collect(Collectors.toList());
            if(filter.isEmpty() || filter.stream().anyMatch(dynamicObject -> RpaConstants.EffectStatus.NONEFFECTIVE.getValue().equals(dynamicObject.getString("effectstatus")))) {
                removeIds.add(id);
            }
        });
        return removeIds;
    }

    /**
     * 启用/禁用方案
     */
    private void modifyRpaIntegrationStatus(RpaConstants.Status status) {
        // Rows come from the list at call time, and an empty selection returns without any change
        // or refresh.
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();

        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(ids)) return;

        // For enable, flagged ids are removed and the rest are still enabled, with a tip instead
        // of a success message: selecting [1, 2, 3] with [2, 3] flagged enables only 1. The log
        // lists only the ids actually updated, which may be an empty list.
        if(status == RpaConstants.Status.ENABLE){
            List<Long> removeIds = checkSheetEffectStatus(ids);
            if(!removeIds.isEmpty()){
                ids.removeAll(removeIds);
                RpaIntegrationDao.getInstance().updateStatus(status, ids);
                this.getView().showTipNotification(ResManager.loadKDString("存在表格映射无数据或者表格映射的数据未全部生效的RPA集成方案不能启用。", "RpaIntegrationListPlugin_28",
                        "epm-eb-formplugin"));
            } else {
                RpaIntegrationDao.getInstance().updateStatus(status, ids);
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "RpaIntegrationListPlugin_17", "epm-eb-formplugin"));
            }

            String opName = ResManager.loadKDString("启用", "RpaIntegrationListPlugin_15", "epm-eb-formplugin");
            String opDesc = ResManager.loadResFormat("RPA集成方案id：%1启用成功。", "RpaIntegrationListPlugin_16", "epm-eb-formplugin", new Object[]{ids.toString()});
            writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
        }

        // Disable updates every selected id; the reference check in itemClick has already run.
        if(status == RpaConstants.Status.DISABLE) {
            RpaIntegrationDao.getInstance().updateStatus(status, ids);
            String opName = ResManager.loadKDString("禁用", "RpaIntegrationListPlugin_18", "epm-eb-formplugin");
            String opDesc = ResManager.loadResFormat("RPA集成方案id：%1禁用成功。", "RpaIntegrationListPlugin_19", "epm-eb-formplugin", new Object[]{ids.toString()});
            writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "RpaIntegrationListPlugin_20", "epm-eb-formplugin"));
        }

        // The list is refreshed after either status change so the new status shows.
        refreshBillList();
    }

    /**
     * 打开表格映射界面
     * @param selectedRows
     */
    private void openSheetMapping(ListSelectedRowCollection selectedRows) {

        // The scheme must have an attachment; without one the method throws before anything opens.
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        boolean isExcelImport = RpaIntegrationAttachmentDao.getInstance().checkAttachmentExisted(IDUtils.toLong(primaryKeyValue));
        if (!isExcelImport){
            throw new KDBizException(ResManager.loadKDString("该RPA集成方案无附件，不能打开表格映射界面。",
                    "RpaIntegrationListPlugin_25", "epm-eb-formplugin"));
        }
        Long bizModel = RpaIntegrationDao.getInstance().queryBizModel(IDUtils.toLong(primaryKeyValue));

        // The page id joins this page's id, the scheme id and a suffix, so each scheme maps to one
        // sheet-mapping tab. When the main view already holds that page, it is activated instead
        // of being opened again.
        String pageId = getView().getPageId() + primaryKeyValue + "actionSheetMapping";
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        if (ObjectUtils.isEmpty(mainPageView) || ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("eb_rpa_sheetmapping_list");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("integrationId", primaryKeyValue);
            showParameter.setCustomParam("bizmodel", bizModel);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Without a parent view the tab is opened from this view. Otherwise it is opened
            // through the parent, and sendFormAction is then called on the parent.
            IFormView parentView = view.getParentView();
            if (ObjectUtils.isEmpty(parentView)) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                view.sendFormAction(parentView);
            }
        } else {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            view.sendFormAction(childView);
        }
    }

    /**
     * 实体引用界面
     * @param integrationId
     */
    private void openEntityPage(Long integrationId){
        // Loads the scheme to get its business model id. Unlike openSheetMapping, it does not look
        // for an existing tab and opens the entity reference list through setBillFormId.
        RpaIntegration data = RpaIntegrationDao.getInstance().load(integrationId);
        String pageId = getView().getPageId() + integrationId + "actionEntity";
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rpa_entity_ref");
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        lsp.setCustomParam("integrationId", integrationId);
        lsp.setCustomParam("bizmodel", data.getBizModelId());
        this.getView().showForm(lsp);
    }
}
