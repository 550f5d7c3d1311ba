// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin: assigning
// permissions straight to a user: the "all functions" tree (see PermAssignPluginBase) and the data rule tree (control
// "dataruletree") filled the same way.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;

public class UserDirectAssignPermPlugin extends PermAssignPluginBase {

    protected TreeView dataRuleTreeView;
    protected AllFuncPermTreeUtil dataRuleTreeUtil;

    @Override
    public void initialize() {
        super.initialize();
        dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, permPageCacheUtil.get("FormShowParam_appNum"),
                permPageCacheUtil.get("FormShowParam_dimension"), Boolean.FALSE);
    }

    @Override
    protected void initialVariable() {
        super.initialVariable();
        dataRuleTreeView = getControl("dataruletree");
    }

    @Override
    protected void addListener() {
        super.addListener();
        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                dataRuleTreeUtil.queryTreeNodeChildren(evt);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        dataRuleTreeUtil.loadRoot();
    }
}
