/*
 * Makes the platform's user permission assignment form use EpmAllFuncPermTreeUtil for both its
 * function-permission tree and its data-rule tree, keyed by the dimension object focused in the
 * "orglist" entry. When add-node is clicked, beforeClick loads that object as an epm_model and
 * reads its report type. It returns early for BGMD models. Otherwise it rearranges the checked
 * budget, budget-cloud and root nodes in the function tree, loading, expanding and collapsing
 * subtrees as needed. getPermDimType and getAppId supply the dimension type and the "#app" node
 * ids used along the way.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * description: 重写系统的用户分配权限功能，添加节点的时候判断是否被勾选了'预算'/'预算云'，如果勾选了，则进行关联的节点取消操作
 *
 */
public class EpmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

    @Override
    public void initialize() {
        initialVariable();
        // Both utils get the same app number, dimension type and focused dimension object id; only
        // the data-rule tree util gets the extra false argument.
        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView,
                permPageCacheUtil.get("FormShowParam_appNum"),/* 应用标识 */
                getPermDimType(),/*维度*/
                getCurSelDimObjId());/*维度对象*/
        dataRuleTreeUtil = new EpmAllFuncPermTreeUtil(dataRuleTreeView,
                permPageCacheUtil.get("FormShowParam_appNum"),/* 应用标识 */
                getPermDimType(), /*维度*/
                getCurSelDimObjId(), /*维度对象*/
                false);
        addListener();
        initializeDataPermCache();
    }

    /**
     * 维度
     */
    private String getPermDimType() {
        // Same lookup chain and "bos_org" default as in the role edit plugin: page cache, edit
        // parameter, plain parameter, then the parent's parameter.
        String permDimType = permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isEmpty(permDimType)) {
            /* 应用权限 & 功能权限-编辑  维度*/
            permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                /* 功能权限-新增/复制/克隆 维度*/
                permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    // 未带维度过来的情况才判断
                    /* 数据权限-新增/编辑/复制/克隆 维度*/
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }

                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }

        return permDimType;
    }

    /**
     * 维度对象，未选择时返回 -1
     */
    private Long getCurSelDimObjId() {
        Long dimObjId = null;
        // Returns -1 both when no row of "orglist" is focused and when its "org_id" is empty, so
        // callers cannot tell the two apart; e.g. "1001" gives 1001L, and a non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        // 未选择维度对象
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }
        return dimObjId;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }

        // The dimension object id is used as an epm_model id to read its report type; if no model
        // is found, the click stops with a KDBizException.
        Long curSelDimObjId = getCurSelDimObjId();
        // 判断报表类型
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(curSelDimObjId, "epm_model", "reporttype");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0", "epm-eb-formplugin", new Object[0]));
        }
        String reportType = modelObj.getString("reporttype");/** 报表类型*/
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);

        // BGMD 类型的体系直接返回
        if (applicationType == ApplicationTypeEnum.BGMD) {
            return;
        }
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();

        String ebAppNodeId = getAppId(ApplicationTypeEnum.EB); /* 预算(EB应用)节点id */
        String cloudNodeId = "";

        /** 节点是否存在 */
        boolean containEbAppNode = false; /* 预算(EB应用) */
        boolean containEbEntity = false; /* 预算(实体) */
        boolean containCloudNode = false; /* 预算云 */
        // Unlike the role plugin, every selected node is visited, and each is sorted by id into
        // the cloud container, the budget app node itself, or a node whose parent id is the budget
        // app node, which sets containEbEntity.
        for (Map<String, Object> node : selectedNodes) {
            String nodeId = node.get("id").toString();
            /* 容器节点 */
            if (nodeId.indexOf("#cloud") > 0) {
                containCloudNode = true;
                cloudNodeId = nodeId;
                continue;
            }
            if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
                continue;
            }

            String parentId = node.get("parentid").toString();
            if (ebAppNodeId.equals(parentId)) {
                containEbEntity = true;
            }
        }

        // The budget app node is unchecked in this branch, and the cloud and root nodes are also
        // unchecked when a cloud node was selected.
        if (containEbAppNode) {
            if (containCloudNode) {
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                allFuncPermTreeView.uncheckNode("root#FIRST"); /** 根节点 */
            }

            allFuncPermTreeView.uncheckNode(ebAppNodeId);

            // 没有选中预算一级下的节点的话，加载并收起预算一级菜单
            if (!containEbEntity) {
                ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
                allFuncPermTreeView.collapse(ebAppNodeId);
            }
        } else {
            // With only a cloud node selected, it and the root are unchecked, its children are
            // loaded and it is expanded, and the budget control app node under it is checked
            // instead.
            if (containCloudNode) {
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                allFuncPermTreeView.uncheckNode("root#FIRST"); /** 根节点 */

                // 下钻预算云
                allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, "",
                        cloudNodeId));
                allFuncPermTreeView.expand(cloudNodeId);

                // 勾选预算云下的预算控制节点
                List<TreeNode> appNodes = new ArrayList<>(16);
                // The checked node takes the cloud node as parent and gets its id from getAppId
                // for BGC, in the same "#app" form as the budget app node.
                appNodes.add(new TreeNode(cloudNodeId,
                        getAppId(ApplicationTypeEnum.BGC),/* 预算控制应用节点 */
                        ResManager.loadKDString("预算控制", "EpmAllFuncPermTreeUtil_1", "epm-eb-formplugin", new Object[0]), true));
                allFuncPermTreeView.checkNodes(appNodes);

                // 展开预算节点
                ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId,
                        ebAppNodeId), true);
                // 如果预算节点下没有选中预算节点下的节点的话，收起预算节点
                if (!containEbEntity) {
                    allFuncPermTreeView.collapse(ebAppNodeId);
                }
                allFuncPermTreeView.collapse(cloudNodeId);
            }
        }
    }

    /**
     * 获取应用节点ID
     */
    private String getAppId(ApplicationTypeEnum applicationType) {
        // Node id is the app's metadata id plus "#app"; for example, app id "X" yields "X#app".
        AppInfo appInfo = AppMetadataCache.getAppInfo(applicationType.getAppnum());
        return appInfo.getId() + "#app";
    }
}
