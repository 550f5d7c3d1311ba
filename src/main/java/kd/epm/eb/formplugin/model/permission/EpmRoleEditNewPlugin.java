/*
 * Makes the platform role edit form build its function-permission tree with EpmAllFuncPermTreeUtil
 * and adjusts what the add-node button leaves checked. initialize resolves the app number from the
 * page cache, the dimension type through a chain of fallbacks and a new-EB flag, then passes them
 * to the tree util. registerListener wires the add-node button. On that click, beforeClick
 * unchecks the budget app node, and also the cloud container and root nodes when a cloud node is
 * selected too.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * description: 重写系统的角色编辑类，添加节点的时候判断是否勾选了预算(EB应用)节点，如果勾选了，则取消预算及预算云节点的勾选
 */
public class EpmRoleEditNewPlugin extends RoleEditNewPlugin {

    @Override
    public void initialize() {
        // Called before allFuncPermTreeView and permPageCacheUtil are read below.
        initialVariable();
        // 是否新EB单据
        Boolean isNewEb = isNewEb();
        // Replaces the inherited allFuncPermTreeUtil, so tree loading on this form goes through
        // EpmAllFuncPermTreeUtil; the fixed TRUE argument is passed unchanged.
        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView,
                permPageCacheUtil.get("FormShowParam_appNum"), /* 应用标识 */
                getPermDimType(), /*维度*/
                Boolean.TRUE,
                isNewEb);
        addListener();
        initializeDataPermCache();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The base listeners stay registered via super; this adds the add-node button so
        // beforeClick below receives its clicks.
        this.addClickListeners(new String[] { "btn_addnode" });/* 功能权限 添加节点 */
    }

    /**
     * 维度
     */
    private String getPermDimType() {
        // Resolution order is page cache, then this form's edit parameter, then its plain
        // dimension parameter, then the parent form's plain parameter; if only the parent carries
        // a value, that value is returned.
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

                // The "bos_org" default applies only inside this branch, so a nonempty cache or
                // edit value is returned as is.
                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }

        return permDimType;
    }

    /**
     * 是否新EB单据：先查页面缓存，再查父页面参数 newEbForm
     */
    private Boolean isNewEb() {
        IFormView view = this.getView();
        if (view == null) {
            return false;
        }
        // Only the literal "true" counts; a positive answer from the parent is stored here so
        // later calls skip the parent, while a negative one is not cached and is rechecked each
        // call.
        String newEbCache = this.getPageCache().get("newEbForm");
        if ("true".equals(newEbCache)) {
            return true;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        String newEb = (String) parentView.getFormShowParameter().getCustomParam("newEbForm");

        boolean isNewEb = "true".equals(newEb);
        if (isNewEb) {
            this.getPageCache().put("newEbForm", "true");
        }
        return isNewEb;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }
        List<String> selectedNodeId = allFuncPermTreeView.getTreeState().getSelectedNodeId();
        String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
        // The budget app node id is the app's metadata id with "#app" appended, the same form
        // getAppId builds in the user assignment plugin.
        String ebAppNodeId = ebAppId + "#app";
        String cloudNodeId = "";

        /** 节点是否存在 */
        boolean containEbAppNode = false; /* 预算(EB应用) */
        boolean containCloudNode = false; /* 预算云 */
        for (String nodeId : selectedNodeId) {
            // A node counts as a cloud container when "#cloud" occurs after its first character;
            // if several do, only the last one seen is kept.
            if (nodeId.indexOf("#cloud") > 0) {
                containCloudNode = true;
                cloudNodeId = nodeId;
                continue;
            }
            if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
                // The loop stops at the budget app node, so a cloud node listed after it is not
                // detected and stays checked.
                break;
            }
        }

        // Nothing is unchecked unless the budget app node is selected.
        if (containEbAppNode) {
            allFuncPermTreeView.uncheckNode(ebAppNodeId);

            if (containCloudNode) {
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                allFuncPermTreeView.uncheckNode("root#FIRST");// 根节点
            }
        }
    }
}
