/*
 * Backs the dialog that adds, edits or copies an analysis view member under a dimension tree node.
 * The opening form passes everything through custom parameters: the clicked node, its parent, a
 * compressed cached tree, the model id and the dimension number. On creation the fields are filled
 * from those nodes. On confirm the number is validated and checked for clashes against the member
 * table and the cached tree. An analysis-view member that no view uses may be deleted, and then
 * name, number, status and simple name go back to the parent form before the dialog closes.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

/**
 * 新增分析视图插件
 */
public class AddAnalyzeViewPlugin extends MainSubAbstractFormPlugin {
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering the toolbar "toolbarap" is what routes the btn_confirm click to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    /**
     * 创建数据后，填充数据
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        TreeNode rightTree = getTreeNode();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In edit mode the clicked node is the member itself, so its data fills the fields and the
        // parent text comes from the separately passed parentNode; if parentNode is null the
        // fields stay empty.
        if (OperationStatus.EDIT.equals(status)) {
            // 只修改数据
            TreeNode parentNode = getParentNode();
            if (parentNode != null) {
                // The node data is read as a map keyed by name, number and simplename.
                Map<String, String> data = (Map<String, String>) rightTree.getData();
                this.getModel().setValue("parent", parentNode.getText());
                this.getModel().setValue("name", data.get("name"));
                this.getModel().setValue("number", data.get("number"));
                if (isNeedShowSimpleName()) {
                    this.getModel().setValue("simplename", data.get("simplename"));
                }
                // The number is locked for a plain edit but stays editable when the dialog was
                // opened by a copy.
                if (!isFromCopy()) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                }
            }
        } else {
            // When adding, the clicked node becomes the parent of the new member.
            this.getModel().setValue("parent", rightTree.getText());
        }
    }

    /**
     * 绑定数据后，设置简称的可见性
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // The visibility rule matches the one that decides whether simplename is filled in
        // afterCreateNewData.
        this.getView().setVisible(isNeedShowSimpleName(), new String[]{"simplename"});
    }

    /**
     * 是否由复制操作触发
     */
    private boolean isFromCopy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFromCopy = formShowParameter.getCustomParam("isFromCopy");
        // Only the presence of the parameter counts, so any value, even "false", marks the dialog
        // as a copy.
        return isFromCopy != null;
    }

    /**
     * 当前维度是否需要显示简称
     */
    private boolean isNeedShowSimpleName() {
        String dimNum = getDimensionNumber();
        // True for the Entity dimension, and otherwise only when SysDimensionEnum.include(dimNum,
        // true) returns false.
        return SysDimensionEnum.Entity.getNumber().equals(dimNum) || !SysDimensionEnum.include(dimNum, true);
    }


    /**
     * 右键点击事件传递过来的右键树
     */
    private TreeNode getTreeNode() {
        // The clicked node arrives Base64-serialized, while the cached tree is unpacked through
        // F7TreeUtils instead.
        return (TreeNode) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("rightTree"));
    }

    /**
     * 右键点击事件传递过来的缓存树
     */
    private TreeNode getRootTree() {
        return (TreeNode) F7TreeUtils.getUnZipObject(
                (String) this.getView().getFormShowParameter().getCustomParam("cacheTree"));
    }

    /**
     * 递归收集树中与给定编码相同的节点编码
     *
     * @param rootTree 树节点
     * @param number 编码
     * @param treeNumber 收集到的编码
     */
    private void isAddViewBYNumber(TreeNode rootTree, String number, List<String> treeNumber) {
        // Each visited node's data must hold a "number" entry, the root included. For example,
        // searching "V01" in a tree whose child B has number "V01" adds one "V01" to the list.
        Map<String, String> data = (Map<String, String>) rootTree.getData();
        if (data.get("number").equals(number)) {
            treeNumber.add(data.get("number"));
        }
        List<TreeNode> children = rootTree.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                isAddViewBYNumber(child, number, treeNumber);
            }
        }
    }


    /**
     * 右键点击事件传递过来的模型id
     */
    private Long modelId(){
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    /**
     * 获取模型
     *
     * @return modelId
     */
    @Override
    public Long getModelId() {
        // Overriding the base getter makes the base class use the model id passed by the opening
        // form.
        return modelId();
    }

    /**
     * 右键点击事件传递过来的父节点
     */
    private TreeNode getParentNode() {
        return (TreeNode) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("parentNode"));
    }

    /**
     * 右键点击事件传递过来的维度编码
     */
    private String getDimensionNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("dimension");
    }

    /**
     * 根据维度编码获取树模型
     *
     * @return getMemberTreemodel
     */
    private String getMemberTreeModel() {
        return SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber());
    }



    /**
     * 工具栏按钮点击事件
     *
     * @param evt itemClickEevent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_confirm".equals(key)) {
            // An invalid or reserved number throws KDBizException here, which ends the click
            // before any query runs.
            String number = checkNumberRule();
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // 新增或复制：编码须未被占用，占用它的孤立分析视图成员在确认时删除
            boolean isNewMember = !OperationStatus.EDIT.equals(status) || isFromCopy();
            // key: model，dimenson.number, number
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId());
            // The filter matches rows with the same model, dimension number and entered number;
            // the same filter is reused for the view-member query.
            qfBuilder.add("dimenson.number", "=", this.getDimensionNumber());
            // 判断当前编码是否被其它成员占用
            qfBuilder.add(new QFilter("number", "=", number));
            // flsViewId records a clash in the member table, and deleteId holds the id of a
            // matching member that is free to delete.
            boolean flsViewId = false;
            Long deleteId = null;
            // 维度成员表
            String entityName = null;
            // Only the Entity and Project tree models map to a member table; for any other tree
            // model the confirm button does nothing.
            if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel()))
                entityName = "epm_entitymembertree";
            else if (getMemberTreeModel()
                .equals(SysDimensionEnum.Project.getMemberTreemodel()))
                entityName = "epm_userdefinedmembertree";
            // Only the first matching row's member source is examined.
            if(entityName!=null){
                // 判断此编码是否被其它成员占用
                DynamicObjectCollection exists = QueryServiceHelper.query(entityName, "id,membersource", qfBuilder.toArray());
                if (exists != null && exists.size() > 0) {
                    flsViewId = true;
                    // 判断是否属于分析视图
                    String membersource = ((DynamicObject) exists.get(0)).getString("membersource");
                    // An existing member that came from an analysis view, with no eb_viewmember
                    // row under the same filter, no longer counts as a clash, and its id is kept
                    // for deletion.
                    if (MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(membersource)) {
                        // 判断是否被其它视图使用
                        DynamicObjectCollection queryView = QueryServiceHelper.query("eb_viewmember", "id",
                            qfBuilder.toArray());
                        if (queryView == null || queryView.size() == 0) {
                            flsViewId = false;
                            // 即是分析视图的成员， 也没有被其它视图使用。 需要把该成员删除
                            deleteId = ((DynamicObject) exists.get(0)).getLong("id");
                        }
                    }
                }
                TreeNode rootTree = getRootTree();
                List<String> treeNumber = new ArrayList<>(16);
                isAddViewBYNumber(rootTree, number, treeNumber);
                // Duplicates are checked only when adding or copying; a plain edit keeps its own
                // number and skips the check.
                if (isNewMember) {
                    // Either source of a clash blocks saving; for example, a new number already
                    // present in the cached tree shows the tip and returns without deleting
                    // anything.
                    if (flsViewId || treeNumber.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("已存在相同编码。", "AddAnalyzeViewPlugin_0", "epm-eb-formplugin"));
                        return;
                    }
                }
                // 添加分析视图
                Map<String,Object> addView=new HashMap<>(1);
                // An empty name stops the dialog before the orphaned member is deleted or any data
                // is returned.
                String name = (String) this.getModel().getValue("name");
                if (StringUtils.isEmpty(name)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin"));
                    return;
                }
                String simpleName = (String) this.getModel().getValue("simplename");
                addView.put ("name", name);
                addView.put ("number", number);
                // The status goes back as the OperationStatus object, so the parent can tell an
                // add from an edit.
                addView.put("status",status);
                addView.put("simplename", simpleName);
                // The orphaned member is deleted only for a new or copied member and only after
                // every check has passed.
                if (deleteId != null && isNewMember) {
                    DeleteServiceHelper.delete(entityName,
                        new QFilter[] {new QFilter("id", "=", deleteId)});
                }
                // The data is handed to the parent before the close, which triggers the parent's
                // close callback.
                this.getView().returnDataToParent(addView);
                this.getView().close();
            }
        }
    }

    /**
     * 校验编码并返回
     *
     * @return String，校验成功
     */
    private String checkNumberRule() {
        this.getModel().updateCache();
        String number = (String) this.getModel().getValue("number");
        // A non-empty message from NumberCheckUtils means the number broke the format rule, and it
        // becomes the exception text.
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(checkNumber)) {
            throw new KDBizException(checkNumber);
        } else {
            // 检查编码禁用或占用,抛异常
            this.shield(number);
            this.doCheck(number);
        }
        return number;
    }

    /**
     * 判断编码是否被屏蔽
     *
     * @param newnumber NewNumber
     */
    private void shield(String newnumber) {
        // The comparison ignores case, so "ALL" or "Null" is rejected just like the lowercase
        // words.
        if (!newnumber.equalsIgnoreCase("other") && !newnumber.equalsIgnoreCase("all") && !newnumber.equalsIgnoreCase("none")
            && !newnumber.equalsIgnoreCase("null"))
            return;
        throw new KDBizException(ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "AddAnalyzeViewPlugin_1", "epm-eb-formplugin"));
    }

    /**
     * 编码校验
     *
     * @param newnumber NewNumber
     */
    protected void doCheck(String newnumber) {
        // The check lowercases with the default locale before testing the suffix, so
        // "HQ_OffsetEntry" becomes "hq_offsetentry" and is rejected.
        if (newnumber.toLowerCase(Locale.getDefault()).endsWith("offsetentry")) {

            throw new KDBizException(ResManager.loadKDString("组织编码不能以系统预留字符串offsetentry结尾。", "AddAnalyzeViewPlugin_2", "epm-eb-formplugin"));
        }
    }
}
