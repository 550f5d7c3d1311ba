package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 数据集成方案列表基类：左侧执行方案树（eb_integration_exescheme），右侧所选执行方案下的集成方案列表（billlistap），
 * 选中方案后执行（打开执行条件界面），点击方案打开其编辑界面
 */
public abstract class DataIntegrationListBasePlugin extends AbstractListPlugin implements TreeNodeClickListener {

    protected static final String EXECUTE_SCHEME_TREE = "exeschemetree";
    private static final String EXECUTE_SCHEME_ROOT = "exeSchemeRoot";
    private static final String EXECUTE_CALLBACK = "executeCallBack";
    private static final String SCHEME_CALLBACK = "schemeCallBack";
    private static final String NEW_SCHEME_CALLBACK = "newSchemeCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView treeView = this.getControl(EXECUTE_SCHEME_TREE);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * 重建体系下本方向的执行方案树，聚焦根节点
     */
    protected void refreshExecuteSchemeTree(Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("type", "=", getDataIntegrationType().getVal());
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        TreeNode root = null;
        for (DynamicObject row : QueryServiceHelper.query("eb_integration_exescheme", "id,name,parent,nodetype",
                filter.toArray(), "nodetype,number")) {
            TreeNode node = new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name"));
            nodes.put(node.getId(), node);
            if (root == null && ExecuteSchemeNodeType.ROOT.getVal().equals(row.getString("nodetype"))) {
                root = node;
            }
        }
        TreeView treeView = this.getControl(EXECUTE_SCHEME_TREE);
        treeView.deleteAllNodes();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        for (TreeNode node : nodes.values()) {
            if (!nodes.containsKey(node.getParentid())) {
                treeView.addNode(node);
            }
        }
        treeView.focusNode(root);
        this.getPageCache().put(EXECUTE_SCHEME_ROOT, root == null ? null : root.getId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        ((BillList) this.getControl("billlistap")).refresh();
    }

    /**
     * 列表只显示当前体系下本方向的方案；选中非根执行方案时只显示其下的方案
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("modelid", "=", this.getModelId()));
        e.getQFilters().add(new QFilter("type", "=", getDataIntegrationType().getVal()));
        String focusNodeId = ((TreeView) this.getControl(EXECUTE_SCHEME_TREE)).getTreeState().getFocusNodeId();
        if (focusNodeId != null && !focusNodeId.equals(this.getPageCache().get(EXECUTE_SCHEME_ROOT))) {
            e.getQFilters().add(new QFilter("executescheme", "=", IDUtils.toLong(focusNodeId)));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_execute".equals(evt.getItemKey())) {
            this.executeTrigger();
        } else if ("btn_new".equals(evt.getItemKey())) {
            // 新建方案：先填基本信息（编码、名称、方案类型）
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_integration_baseinfo");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("type", getDataIntegrationType().getVal());
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCloseCallBack(new CloseCallBack(this, NEW_SCHEME_CALLBACK));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 按填好的基本信息打开新方案，归属当前选中的执行方案
     */
    private void openNewScheme(IntegrationSchemeBaseInfo baseInfo) {
        String executeSchemeId = ((TreeView) this.getControl(EXECUTE_SCHEME_TREE)).getTreeState().getFocusNodeId();
        DynamicObject executeScheme = QueryServiceHelper.queryOne("eb_integration_exescheme", "bizModel",
                new QFilter("id", "=", IDUtils.toLong(executeSchemeId)).toArray());
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(this.getBillFormId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("baseInfo", SerializationUtils.toJsonString(baseInfo));
        showParameter.setCustomParam("executeSchemeId", executeSchemeId);
        showParameter.setCustomParam("bizModelId", executeScheme == null ? null : executeScheme.get("bizModel"));
        this.showParameterSpecialDeal(showParameter, baseInfo.getSchemeType());
        this.getView().showForm(showParameter);
    }

    /**
     * 执行所选方案：打开执行条件界面，由其按条件同步数据
     */
    public void executeTrigger() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的方案。", "DataIntegrationListBasePlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> schemeIds = new LinkedHashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            schemeIds.add(IDUtils.toLong(row.getPrimaryKeyValue()));
        }
        DynamicObject scheme = QueryServiceHelper.queryOne(this.getBillFormId(), "bizmodel",
                new QFilter("id", "=", schemeIds.iterator().next()).toArray());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_integration_filteredit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("bizModelId", scheme == null ? "0" : scheme.getString("bizmodel"));
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCustomParam("inputType", getDataIntegrationType().getVal());
        showParameter.setCloseCallBack(new CloseCallBack(this, EXECUTE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 新方案基本信息填好后打开方案；执行完成或方案界面关闭后刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (NEW_SCHEME_CALLBACK.equals(e.getActionId()) && e.getReturnData() instanceof IntegrationSchemeBaseInfo) {
            this.openNewScheme((IntegrationSchemeBaseInfo) e.getReturnData());
        } else if (EXECUTE_CALLBACK.equals(e.getActionId()) || SCHEME_CALLBACK.equals(e.getActionId())) {
            ((BillList) this.getControl("billlistap")).refresh();
        }
    }

    /**
     * 打开方案界面前的处理：带上体系，关闭后刷新列表
     */
    protected void showParameterSpecialDeal(BaseShowParameter showParameter, IntegrationSchemeType schemeType) {
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, SCHEME_CALLBACK));
    }

    /**
     * 方案的单据标识
     */
    protected abstract String getBillFormId();

    /**
     * 方案方向：输入或输出
     */
    protected abstract DataIntegrationType getDataIntegrationType();
}
