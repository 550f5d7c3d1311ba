/*
 * Edits the per-model rule record in "bgm_rptschema_rule", which holds the chosen assign schemas
 * and tasks as JSON plus a list of templates. On open it takes the model id from the form's custom
 * parameter, builds the template tree and loads any stored rule into the fields and the right-hand
 * entry grid. Users move checked tree leaves into the grid, pick schemas or tasks in a modal child
 * form whose answer returns through closedCallBack, and search the tree with previous/next
 * stepping. The page cache holds the serialized tree under "templatetree" and the search position
 * under "searchResultCache". Tree actions do nothing until initLeftTree has filled the first key.
 * Confirming writes the rule back, returns "success" to the parent and closes.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormService;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * Implements the tree-check and search-enter listener interfaces so that registerListener can
 * attach this same instance to the template tree and the search box.
 */
public class BudgetFormRuleSettingPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, SearchEnterListener{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here must match a branch in click, or the button press is ignored.
        this.addClickListeners("assignschema",
                "btn_add", "btn_remove", "btnok",
                "select_all_temp", "clear_all_temp", "expand_all_temp", "shrink_all_temp", "pre_temp", "next_temp");
        TreeView templateTree = this.getControl("templatetree");
        templateTree.addTreeNodeCheckListener(this);
        Search searchTemp = this.getControl("temp_search");
        searchTemp.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is stored both in the data model and in the page cache before the tree is
        // built and the saved rule is shown, so later handlers can reach it from either place.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("model", modelId.toString());
        this.initLeftTree();
        this.showRuleData(modelId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control k = (Control) evt.getSource();
        String key = k.getKey();
        // This branch builds the pre-selection for the child form from the schemas already chosen.
        // Each chosen entry is reduced to a unique id made from its source, period, data type and
        // version. The whole schema and task list is then re-queried and saved through
        // BudgetFormHelper, and that list is passed to the modal form along with the
        // pre-selection.
        if ("assignschema".equals(key)) {
            //选择赋值方案
            String selectSourceIds = "";
            String selectAssignSchemaJson = (String)this.getModel().getValue("assignschemajson");
            if (StringUtils.isNotEmpty(selectAssignSchemaJson)) {
                List<AssignSchemaTaskDto> assignSchemaTaskList = SerializationUtils.fromJsonStringToList(selectAssignSchemaJson, AssignSchemaTaskDto.class);
                // A set, so two entries with the same source, period, data type and version give a
                // single id.
                Set<String> uIds = new HashSet<>(assignSchemaTaskList.size());
                for (AssignSchemaTaskDto schemaTaskDto : assignSchemaTaskList) {
                    Long sourceId = schemaTaskDto.getId();
                    Long periodId = schemaTaskDto.getPeriodId();
                    Long dataTypeId = schemaTaskDto.getDataTypeId();
                    Long versionId = schemaTaskDto.getVersionId();
                    String uId = BudgetFormHelper.getUniqueId(sourceId, periodId, dataTypeId, versionId);
                    uIds.add(uId);
                }
                selectSourceIds = SerializationUtils.serializeToBase64(uIds);
            }
            //重新查询赋值方案、已经赋值的赋值任务
            List<AssignSchemaTaskDto> assignSchemaTaskList = getAssignSchemaTaskList(this.getModelId());

            //保存赋值方案任务
            BudgetFormHelper.saveSchemaTask(this.getModelId(), assignSchemaTaskList);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bgm_adjustrule_rptschema");
            showParameter.setCaption(ResManager.loadKDString("请选择下达方案/任务", "AdjustBudgetFormPlugin_3", "epm-eb-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modelId", this.getModelId());
            showParameter.setCustomParam("selectSourceIds", selectSourceIds);
            showParameter.setCustomParam("schemaTaskCache", SerializationUtils.serializeToBase64(assignSchemaTaskList));
            // The action id given here is the one closedCallBack checks to recognise this form's
            // answer.
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_schema_task"));
            this.getView().showForm(showParameter);
        } else if("btn_add".equals(key)) {//添加模板
            this.addTemplate();
        } else if("btn_remove".equals(key)) {//移除模板
            this.removeTemplate();
        } else if("btnok".equals(key)) {//确定
            this.saveRuleData();
        } else if("select_all_temp".equals(key)) {//全选模板
            this.selectAllTemp();
        } else if("clear_all_temp".equals(key)) {//清空模板
            this.clearAllTemp();
        } else if("expand_all_temp".equals(key)) {//展开所有模板
            this.expandAllTemp();
        } else if("shrink_all_temp".equals(key)) {//收缩所有模板
            this.shrinkAllTemp();
        } else if("pre_temp".equals(key)) {//上一个模板
            this.moveSearchResult(-1);
        } else if("next_temp".equals(key)) {//下一个模板
            this.moveSearchResult(1);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return, as when the child form is closed without confirming, leaves both schema
        // fields unchanged.
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("callback_schema_task".equals(actionId)) {
            String assignSchemaTaskStr = (String)returnData;
            List<AssignSchemaTaskDto> assignSchemaTaskList = (List<AssignSchemaTaskDto>) SerializationUtils.deSerializeFromBase64(assignSchemaTaskStr);
            // Joins the returned names with ";" for display. For example, names A and B become
            // "A;B".
            StringBuilder schemaNameStr = new StringBuilder();
            for (AssignSchemaTaskDto assignSchemaTask : assignSchemaTaskList) {
                schemaNameStr.append(assignSchemaTask.getAssignName()).append(";");
            }
            if (schemaNameStr.length() > 0) {
                // Drops the trailing separator. An empty list leaves an empty string.
                schemaNameStr.setLength(schemaNameStr.length() - 1);
            }
            // The display text is set before the JSON. If setting an empty name clears the JSON in
            // propertyChanged, the next line still stores the returned list.
            getModel().setValue("assignschema", schemaNameStr.toString());
            getModel().setValue("assignschemajson", SerializationUtils.toJsonString(assignSchemaTaskList));
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        int count = 0;
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        for (Map<String, Object> checkedNode : checkedNodes) {
            Object isParent = checkedNode.get("isParent");
            String parentId = (String) checkedNode.get("parentid");
            if (StringUtils.isEmpty(parentId)) {
                continue;
            }
            //排除父节点
            if (Convert.toBool(isParent)) {
                continue;
            }
            count += 1;
        }
        Label label = this.getControl("label_temp_focus");
        label.setText(String.valueOf(count));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("assignschema".equals(propKey)) {
            //清空已选择赋值方案
            if ("".equals(newValue)) {
                this.getModel().setValue("assignschemajson", "");
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeNode root = this.getCacheTree();
        if (root == null) {
            return;
        }
        String searchText = searchEnterEvent.getText();
        List<TreeNode> searchNodes = new ArrayList<>(16);
        root.getTreeNodeListByText(searchNodes, searchText, 10);
        if (searchNodes.isEmpty()) {
            return;
        }
        SearchResult searchResult = new SearchResult(searchNodes);
        // Moves to the first match. The SearchResult object keeps the position, and it is cached
        // so the previous/next buttons continue from it.
        TreeNode next = searchResult.next(1);
        TreeView treeView = (TreeView) this.getControl("templatetree");
        treeView.focusNode(next);
        this.getPageCache().put("searchResultCache", SerializationUtils.serializeToBase64(searchResult));
    }

    private List<AssignSchemaTaskDto> getAssignSchemaTaskList(Long modelId) {
        //查询赋值方案的赋值方案任务
        BudgetFormService schemaService = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.SCHEMA.getCode());
        SchemaTaskReq schemaTaskReq = new SchemaTaskReq();
        schemaTaskReq.setModelId(modelId);
        schemaTaskReq.setAll(true);
        List<AssignSchemaTaskDto> schemaDtoList = schemaService.getAssignSchemaTask(schemaTaskReq);

        //查询赋值任务的赋值方案任务
        BudgetFormService taskService = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.TASK.getCode());
        List<AssignSchemaTaskDto> taskDtoList = taskService.getAssignSchemaTask(schemaTaskReq);
        List<AssignSchemaTaskDto> assignSchemaTaskList = new ArrayList<>(16);
        // An empty or null result from either service is skipped, so the merged list may hold only
        // one kind or be empty.
        if (CollectionUtils.isNotEmpty(schemaDtoList)) {
            assignSchemaTaskList.addAll(schemaDtoList);
        }
        if (CollectionUtils.isNotEmpty(taskDtoList)) {
            assignSchemaTaskList.addAll(taskDtoList);
        }
        //按赋值时间降序
        assignSchemaTaskList = assignSchemaTaskList.stream().sorted(Comparator.comparing(AssignSchemaTaskDto::getAssignTime).reversed()).collect(Collectors.toList());
        return assignSchemaTaskList;
    }

    private void initLeftTree() {
        // Clears the control before adding the root so that repeated calls do not stack copies of
        // the tree.
        Long modelId = this.getModelId();
        TreeNode root = BudgetFormHelper.buildTemplateRootNode(modelId);
        TreeView tempTree = this.getControl("templatetree");
        tempTree.deleteAllNodes();
        tempTree.addNode(root);
        tempTree.updateNode(root);
        tempTree.expand(root.getId());
        //缓存树的数据，以便做全选，全不选，展开，收缩，查询等操作
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(),"templatetree", root);
        List<TreeNode> treeNodeList = root.getChildren();
        // When the root has no children, the total label keeps its form default and is not set
        // from "leafCounts".
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }
        Map<String, String> dataMap = (Map<String, String>) root.getData();
        String totalCounts = dataMap.get("leafCounts");
        Label label = this.getControl("label_temp_all");
        label.setText(totalCounts);
    }

    private void addTemplate() {
        // Only checked nodes that have a parent and are not parents are taken, so each id is
        // expected to be a numeric template id for Long.valueOf. Ids already in the grid are
        // skipped. For example, with 1001 already listed and 1001 and 1002 checked, only a row for
        // 1002 is added.
        TreeView treeView = (TreeView) this.getView().getControl("templatetree");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        if (CollectionUtils.isEmpty(checkedNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的记录。", "ApprovalTypeRelationPlugin_1",
                    "epm-eb-formplugin"));
            return;
        }
        TreeNode cacheTree = this.getCacheTree();
        if (cacheTree == null) {
            return;
        }
        //模板ID集合
        List<String> selectNodeIds = new ArrayList<>(checkedNodes.size());
        for (Map<String, Object> checkedNode : checkedNodes) {
            String parentId = (String) checkedNode.get("parentid");
            if (StringUtils.isEmpty(parentId)) {
                continue;
            }
            //排除父节点
            Object isParent = checkedNode.get("isParent");
            if (Convert.toBool(isParent)) {
                continue;
            }
            String selectNodeId = (String)checkedNode.get("id");
            selectNodeIds.add(selectNodeId);
        }
        //1.获取已选择模板
        List<Long> rightTemplateIds = this.getRightTemplateIds();
        //2.添加左树中勾选的模板
        for (int i = 0; i < selectNodeIds.size(); i++) {
            String selectNodeId = selectNodeIds.get(i);
            Long templateId = Long.valueOf(selectNodeId);
            //过滤已选择模板
            if (rightTemplateIds.contains(templateId)) {
                continue;
            }
            // Number and name come from the cached node's data map. A checked id that is not found
            // in the cache adds no row.
            TreeNode treeNode = cacheTree.getTreeNode(selectNodeId, 10);
            if (treeNode != null) {
                Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("tempid", templateId, row);
                this.getModel().setValue("tempnumber", dataMap.get("number"), row);
                this.getModel().setValue("tempname", dataMap.get("name"), row);
            }
        }
        // Unchecks every leaf that was collected, including those skipped as duplicates. The
        // checked-count label is then reset to match.
        treeView.uncheckNodes(selectNodeIds);
        //模板选中个数
        Label label = (Label) this.getControl("label_temp_focus");
        label.setText("0");
    }

    private void removeTemplate() {
        // Deletes only the grid rows the user has selected. Tree check state and the count labels
        // are left as they are.
        EntryGrid entrygrid = this.getView().getControl("entryentity");
        int[] selectRows = entrygrid.getSelectRows();
        // With no row selected, the user gets a tip and nothing is deleted.
        if(selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的记录。", "ApprovalTypeRelationPlugin_2",
                    "epm-eb-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows("entryentity", selectRows);
    }

    private List<Long> getRightTemplateIds() {
        // Returns the tempid of each grid row in row order. addTemplate uses this list to filter
        // out templates that are already present.
        DynamicObjectCollection rightColl = this.getModel().getEntryEntity("entryentity");
        List<Long> templateIds = new ArrayList<>(rightColl.size());
        for (DynamicObject rightData : rightColl) {
            Long templateId = rightData.getLong("tempid");
            templateIds.add(templateId);
        }
        return templateIds;
    }

    private TreeNode getCacheTree() {
        // Returns null when the tree has not been cached yet. Each caller checks for that and
        // stops.
        String templateTreeRootNodeStr = this.getPageCache().get("templatetree");
        return F7TreeUtils.getCacheTreeNodeData(templateTreeRootNodeStr);
    }

    private void showRuleData(Long modelId) {
        // Works in two steps: a light query finds the rule id for the model, then loadSingle reads
        // the full object with its template entries. A missing rule leaves the form at its
        // defaults.
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject rptSchemaRuleObj = QueryServiceHelper.queryOne("bgm_rptschema_rule",
                "id", qFilter.toArray());
        if (rptSchemaRuleObj == null) {
            return;
        }
        Long pkId = rptSchemaRuleObj.getLong("id");
        DynamicObject rptSchemaRule = BusinessDataServiceHelper.loadSingle(pkId, "bgm_rptschema_rule");
        if (rptSchemaRule == null) {
            return;
        }
        String assignSchemaJson = rptSchemaRule.getString("schemataskjson");
        this.getModel().setValue("assignschemajson", assignSchemaJson);
        // Rebuilds the ";"-joined display names from the stored JSON, in the same way
        // closedCallBack does.
        if (StringUtils.isNotEmpty(assignSchemaJson)) {
            List<AssignSchemaTaskDto> assignSchemaTaskList = SerializationUtils.fromJsonStringToList(assignSchemaJson, AssignSchemaTaskDto.class);
            StringBuilder schemaNameStr = new StringBuilder();
            for (AssignSchemaTaskDto assignSchemaTask : assignSchemaTaskList) {
                schemaNameStr.append(assignSchemaTask.getAssignName()).append(";");
            }
            if (schemaNameStr.length() > 0) {
                schemaNameStr.setLength(schemaNameStr.length() - 1);
            }
            this.getModel().setValue("assignschema", schemaNameStr.toString());
        }

        DynamicObjectCollection tempColl = rptSchemaRule.getDynamicObjectCollection("entryentity_temp");
        // With no stored templates, the grid is left untouched. Otherwise it is emptied and
        // refilled in stored order, reading fields through the "template" reference.
        if (CollectionUtils.isEmpty(tempColl)) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", tempColl.size());
        for(int i = 0; i < tempColl.size(); i++) {
            DynamicObject template = (DynamicObject)tempColl.get(i);
            this.getModel().setValue("tempid", template.getLong("template.id"), i);
            this.getModel().setValue("tempnumber", template.getString("template.number"), i);
            this.getModel().setValue("tempname", template.getString("template.name"), i);
        }
    }

    private void saveRuleData() {
        // Updates the model's rule if one exists and creates it otherwise. Creator and creation
        // date are set only on creation, while modifier and modify date are set on every save.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObject rptSchemaRuleObj = QueryServiceHelper.queryOne("bgm_rptschema_rule",
                "id", qFilter.toArray());
        Long userId = UserUtils.getUserId();
        Date currDate = TimeServiceHelper.now();
        DynamicObject rptSchemaRule;
        if (rptSchemaRuleObj != null) {
            rptSchemaRule = BusinessDataServiceHelper.loadSingle(rptSchemaRuleObj.getLong("id"), "bgm_rptschema_rule");
        }  else {
            rptSchemaRule = BusinessDataServiceHelper.newDynamicObject("bgm_rptschema_rule");
            rptSchemaRule.set("model", this.getModelId());
            rptSchemaRule.set("createrid", userId);
            rptSchemaRule.set("createdate", currDate);
        }
        rptSchemaRule.set("modifier", userId);
        rptSchemaRule.set("modifydate", currDate);
        // The JSON is copied as it stands, so an empty value clears any saved schemas.
        rptSchemaRule.set("schemataskjson", this.getModel().getValue("assignschemajson"));
        DynamicObjectCollection tempColl = rptSchemaRule.getDynamicObjectCollection("entryentity_temp");
        // The stored template entries are cleared and rebuilt from the grid, so the saved list
        // matches the grid exactly, including removals and order.
        tempColl.clear();
        DynamicObjectCollection rightColl = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject rightData : rightColl){
            DynamicObject templateObj = tempColl.addNew();
            templateObj.set("template", rightData.getLong("tempid"));
        }
        SaveServiceHelper.save(new DynamicObject[] { rptSchemaRule });
        // The "success" value is handed back to the parent form before this dialog closes.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    private void selectAllTemp() {
        // Checks the cached root and its direct children only. The count label is set from the
        // root's stored "leafCounts" rather than recounted from the check state.
        TreeNode treeNode = this.getCacheTree();
        if (treeNode == null) {
            return;
        }
        TreeView treeView = this.getControl("templatetree");
        treeView.checkNode(treeNode);
        List<TreeNode> treeNodes = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            treeView.checkNodes(treeNodes);
        }
        Map<String, String> data = (Map<String, String>)treeNode.getData();
        String leafCounts = data.get("leafCounts");
        Label label = this.getControl("label_temp_focus");
        label.setText(leafCounts);
    }

    private void clearAllTemp() {
        // Unchecks the root and its direct children. The count label is reset to 0 only when the
        // root has children.
        TreeNode treeNode = this.getCacheTree();
        if (treeNode == null) {
            return;
        }
        TreeView treeView = this.getControl("templatetree");
        treeView.uncheckNode(treeNode.getId());
        List<TreeNode> treeNodes = treeNode.getChildren();
        if (kd.bos.util.CollectionUtils.isNotEmpty(treeNodes)) {
            List<String> nodeIds = treeNodes.stream().map(child -> child.getId()).collect(Collectors.toList());
            treeView.uncheckNodes(nodeIds);
            Label label = this.getControl("label_temp_focus");
            label.setText("0");
        }
    }

    private void expandAllTemp() {
        // Expands every node of the template tree through BudgetFormHelper, starting from the
        // cached root.
        TreeView treeView = this.getControl("templatetree");
        TreeNode treeNode = this.getCacheTree();
        BudgetFormHelper.expandOrShrinkNodes(treeView, treeNode, true);
    }

    private void shrinkAllTemp() {
        // Collapses every node of the template tree through BudgetFormHelper, starting from the
        // cached root.
        TreeView treeView = this.getControl("templatetree");
        TreeNode treeNode = this.getCacheTree();
        BudgetFormHelper.expandOrShrinkNodes(treeView, treeNode, false);
    }

    /**
     * moveStep is +1 for next and -1 for previous. Before any search, the cache is empty and
     * nothing happens.
     */
    private void moveSearchResult(int moveStep) {
        String searchResultCache = this.getPageCache().get("searchResultCache");
        if (StringUtils.isEmpty(searchResultCache)) {
            return;
        }
        SearchResult result = (SearchResult)SerializationUtils.deSerializeFromBase64(searchResultCache);
        if (result == null) {
            return;
        }
        TreeNode node = result.next(moveStep);
        // A null node means the step would go past the last match (forward) or the first match
        // (backward). The matching tip is shown and the cached position is left unchanged.
        if (node == null) {
            if (moveStep == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7",
                        "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8",
                        "epm-eb-formplugin"));
            }
            return;
        }
        TreeView treeView = (TreeView)this.getControl("templatetree");
        treeView.focusNode(node);
        // The moved position lives inside the deserialized object, so it has to be cached again
        // for the next step to continue from it.
        this.getPageCache().put("searchResultCache", SerializationUtils.serializeToBase64(result));
    }
}
