package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VirtualTreeBuilder;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IVirtualF7Param;

/**
 * 成员范围 F7（eb_memberrangef7）的成员树（lefttree）：打开时按参数 modelId、dimension 建维度的成员树，逐级展开；
 * 勾选的成员加入已选范围（MemberRangeF7 的分录），勾选包含下级（cbchildren）时范围为所有下级（含自身），否则仅自身。
 * 禁用的成员仅在显示禁用（cbshowdisable）时显示，节点文本按显示类型（showtype）；视图（view）可选维度的视图，选后为
 * 该视图成员的树；查找（treesearch）及上一个、下一个（treeup、treedown）同外部成员树 F7（VirtualTreeF7）。
 */
public class MemberTreeF7 extends AbstractTreeF7 implements IVirtualF7Param {

    private VirtualTreeBuilder getBuilder() {
        MemberF7Parameter param = getF7FromCache(getPageCache());
        Object showType = getModel().getValue("showtype");
        return VirtualTreeBuilder.get(param == null ? new MemberF7Parameter() : param).showDisable(isShowDisableData())
                .showType(showType == null ? null : ShowTypeEnum.getShowTypeByValue(showType.toString()));
    }

    /** 查找与上一个、下一个由外部成员树 F7 在本页面做：F7 参数与成员树的缓存相同 */
    private VirtualTreeF7 virtualTree() {
        VirtualTreeF7 tree = new VirtualTreeF7();
        tree.setView(getView());
        return tree;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MemberTreeBuilder.registerQueryListener(this.<TreeView>getControl("lefttree"), this);
    }

    @Override
    protected void initUI() {
    }

    @Override
    protected void init_base() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
        String dimNumber = getView().getFormShowParameter().getCustomParam("dimension");
        MemberF7Parameter param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));
        getPageCache().put(F7_PARAMETER, SerializationUtils.serializeToBase64(param));
    }

    @Override
    protected void init_view() {
    }

    @Override
    protected void init_leftTree(MemberF7Parameter cPojo) {
        getBuilder().buildTree(this.<TreeView>getControl("lefttree"), getPageCache());
    }

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        evt.addCustomQFilter(new QFilter("dimension", "=", getF7FromCache(getPageCache()).getDimensionId()));
    }

    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        DynamicObject view = (DynamicObject) getModel().getValue("view");
        MemberF7Parameter param = getF7FromCache(getPageCache());
        param.setViewId(view == null ? null : view.getLong("id"));
        getPageCache().put(F7_PARAMETER, SerializationUtils.serializeToBase64(param));
        init_leftTree(param);
    }

    @Override
    protected void propertyChanged_includeChildren(PropertyChangedArgs evt) {
    }

    @Override
    protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
        init_leftTree(null);
    }

    @Override
    protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
        init_leftTree(null);
    }

    @Override
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
        MemberListF7.stepLoad(evt, getF7FromCache(getPageCache()), getPageCache());
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        virtualTree().click(evt);
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        virtualTree().click(evt);
    }

    @Override
    protected void searchTree(Search search, String searchText) {
        clearSearchTreeCache(getPageCache());
        virtualTree().searchTree(searchText, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        VirtualTreeBuilder builder = getBuilder();
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(getPageCache().get(builder.getCacheTreeKey()));
        TreeNode node = root == null ? null : root.getTreeNode((String) evt.getNodeId());
        if (node == null) {
            return;
        }
        String pid = ((Map<String, String>) F7TreeUtils.getCacheObjectData(getPageCache(), builder.getCacheTreeParentDataKey())).get(node.getId());
        RangeEnum range = Boolean.TRUE.equals(getModel().getValue("cbchildren")) ? RangeEnum.ALL : RangeEnum.ONLY;
        MemberRangeF7.addRange(getModel(), Long.valueOf(node.getId()), node.getLongNumber(), (String) node.getData(),
                pid == null ? 0L : Long.valueOf(pid), String.valueOf(range.getIndex()), false);
    }
}
