// Part of the stand-in for the Cosmic platform's permission forms (role editing, direct assignment to a user): the
// "all functions" tree (control "allfuncpermtree", multi-select: its check boxes are its selection), filled by an
// AllFuncPermTreeUtil, a node's children loaded when the node is clicked; the form's parameters read through a
// PermPageCacheUtil.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;

public abstract class PermAssignPluginBase extends AbstractFormPlugin {

    protected TreeView allFuncPermTreeView;
    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected PermPageCacheUtil permPageCacheUtil;

    @Override
    public void initialize() {
        initialVariable();
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"),
                permPageCacheUtil.get("FormShowParam_dimension"), Boolean.TRUE);
        addListener();
        initializeDataPermCache();
    }

    protected void initialVariable() {
        permPageCacheUtil = new PermPageCacheUtil(getView());
        allFuncPermTreeView = getControl("allfuncpermtree");
        allFuncPermTreeView.setMulti(true);
    }

    /** The "add" button (btn_addnode) that takes the nodes checked in the tree. */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_addnode");
    }

    protected void addListener() {
        allFuncPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                allFuncPermTreeUtil.queryTreeNodeChildren(evt);
            }
        });
    }

    /** Keeps the user whose permissions are assigned (custom parameter "userId") for the tree's gray-release forms. */
    protected void initializeDataPermCache() {
        Object userId = getView().getFormShowParameter().getCustomParam("userId");
        if (userId != null) {
            getPageCache().put("to_be_assigned_user_id", userId.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        allFuncPermTreeUtil.loadRoot();
    }

    public void beforeClick(BeforeClickEvent evt) {
    }
}
