/*
 * Drives a dialog for choosing report templates: a catalog tree on the left, a template grid in
 * the middle and a list of chosen templates on the right. The chosen templates live in the page
 * cache under "selectTemplates" as a Base64-serialized list of id, name and number. Every
 * selection change rebuilds that cache and then redraws the grid selection or the right-hand list
 * from it. Clicking a tree node reloads the grid for that catalog and reselects rows from the
 * cache. Pressing OK returns the cached ids to the parent view and closes the dialog.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 报表模板关联选择
 */
public class BgRelevanceTemplateListPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        F7SelectedListRemoveListener, RowClickEventListener {

    /**
     * Both registerListener and getListQFilter use this key, the first to listen for clicks and
     * the second to read the focused catalog node.
     */
    private static final String TEMPLATECATALOG_TREE = "templatecatalogtree";//模板目录树控件标识
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";               // 模型id

    @Override
    public void initialize() {
        super.initialize();
        // Row clicks on the template grid go to entryRowClick, which merges the grid's selection
        // into the cached selection.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // 监听树节点点击事件
        TreeView tview = this.getControl(TEMPLATECATALOG_TREE);
        tview.addTreeNodeClickListener(this);
        // Single removals and remove-all on the right-hand list both reach RemoveClick, which
        // treats a null parameter as clearing every selected template.
        F7SelectedList f7SelectedList = this.getControl("rightselect");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
    }

    /**
     * 树节点点击监听
     */
    @Override
    public void treeNodeClick(final TreeNodeEvent e) {
        // Reloading the grid for the new catalog drops its row selection, so the cached selection
        // is applied again afterwards.
        this.refreshList();
        List<SimpleObject> simpleObjects = this.getSelectedTemplates();
        this.listSelectSelectedTemplateRows(simpleObjects);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree must be built first, because it caches the tree model and focuses the root, and
        // refreshList's filter reads both. The null argument then seeds the cache from the
        // "templates" form parameter before the right-hand list is filled.
        this.refrushTree();
        this.refreshList();
        this.cacheSelectedTemplates(null);
        this.f7SelectedFlexFill(this.getSelectedTemplates());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Grid rows are only selected once data is bound, so the cached templates are marked here.
        this.listSelectSelectedTemplateRows(this.getSelectedTemplates());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] array = new int[0];
        // A negative row means no real row was clicked, so the selection stays empty and every
        // visible row counts as unselected.
        if (evt.getRow() >= 0) {
            array = entryGrid.getSelectRows();
        }
        Set<Integer> selectRows = Arrays.stream(array).boxed().collect(Collectors.toSet());
        List<Long> selectTemplateIds = new ArrayList<>(10);
        List<Long> unSelectTemplateIds = new ArrayList<>(10);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                Long templateId = object.getLong("templateid");
                // "seq" is 1-based while grid row indexes are 0-based, hence the minus one.
                if (selectRows.contains(object.getInt("seq") - 1)) {
                    selectTemplateIds.add(templateId);
                } else {
                    unSelectTemplateIds.add(templateId);
                }
            }
        }
        // Ids not shown in the current grid keep their cached state. For example, with cache
        // {1,2}, grid rows 2 and 3, and only row 3 selected, the list becomes [1,2] plus [3] minus
        // [2], which gives [1,3].
        List<Long> templateIds = this.getSelectedTemplates().stream().map(SimpleObject::getId).collect(Collectors.toList());
        templateIds.addAll(selectTemplateIds);
        templateIds.removeAll(unSelectTemplateIds);

        // Any duplicate ids collapse here, because the cache is rebuilt from the query rows rather
        // than from this list.
        this.cacheSelectedTemplates(templateIds);
        this.f7SelectedFlexFill(this.getSelectedTemplates());
    }

    /**
     * 缓存入已选模板
     *
     * @param selectTemplateIds 选中的报表模板ids
     */
    private void cacheSelectedTemplates(List<Long> selectTemplateIds) {
        // A null argument means the initial load, where the ids come from the caller's "templates"
        // parameter as a JSON list.
        if (selectTemplateIds == null) {
            selectTemplateIds = SerializationUtils.fromJsonString(this.getCustomFormParam("templates"), List.class);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id,number,name",
                new QFilter("id", "in", selectTemplateIds).toArray());
        // An empty list is still stored, so later reads return no templates instead of falling
        // back to a missing cache entry.
        if (CollectionUtils.isEmpty(query)) {
            this.getPageCache().put("selectTemplates", SerializationUtils.serializeToBase64(new ArrayList<>(0)));
            return;
        }
        List<SimpleObject> collect = query.stream().map(e -> new SimpleObject(e.getLong("id"), e.getString("name"), e.getString("number"))).collect(Collectors.toList());
        this.getPageCache().put("selectTemplates", SerializationUtils.serializeToBase64(collect));
    }

    /**
     * 获取已选模板集合
     *
     * @return 已选模板集合
     */
    private List<SimpleObject> getSelectedTemplates() {
        String selectTemplates = this.getPageCache().get("selectTemplates");
        // Before the first store the cache entry is absent, and this is treated as no selection.
        if (selectTemplates == null) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.deSerializeFromBase64(selectTemplates);
    }

    /**
     * 列表中根据已选模板选中行
     *
     * @param selectTemplates 选中的模板集合
     */
    private void listSelectSelectedTemplateRows(List<SimpleObject> selectTemplates) {
        Set<Long> selectedTemplateIds = selectTemplates.stream().map(SimpleObject::getId).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            List<Integer> rows = new ArrayList<>(10);
            for (DynamicObject object : entryEntity) {
                if (selectedTemplateIds.contains(object.getLong("templateid"))) {
                    // The stored row index is "seq" minus one, matching the 0-based indexes that
                    // selectRows expects.
                    rows.add(object.getInt("seq") - 1);
                }
            }
            EntryGrid control = this.getControl("entryentity");
            // The first matching row becomes the focused row. When nothing matches, passing -1
            // clears the grid selection. An empty grid is left untouched.
            if (rows.size() > 0) {
                control.selectRows(rows.stream().mapToInt(e -> e).toArray(), rows.get(0));
            } else {
                control.selectRows(-1);
            }
        }
    }

    /**
     * 填充右侧已选列表
     *
     * @param selectTemplates 已选报表模板集合
     */
    private void f7SelectedFlexFill(List<SimpleObject> selectTemplates) {
        F7SelectedList f7SelectedList = this.getControl("rightselect");
        List<ValueTextItem> selectedData = new ArrayList<>(16);
        for (SimpleObject object : selectTemplates) {
            Long id = object.getId();
            String name = object.getName();
            String number = object.getNumber();
            // The item value is the id as a string, which RemoveClick parses back. The text is the
            // name followed by the number in brackets, for example "Sales(T01)".
            ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(id), name + "(" + number + ")");
            selectedData.add(valueTextItem);
        }
        // The whole list is replaced on each call, so it always mirrors the cache exactly.
        f7SelectedList.removeAllItemsByClient();
        f7SelectedList.addItems(selectedData);
    }

    /**
     * 按钮点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 点击控件的key值
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(controlKey)) {
            // The ids go back to the parent in cache order as an Object array, and then the dialog
            // closes.
            Object[] templateIds = this.getSelectedTemplates().stream().map(SimpleObject::getId).toArray(Object[]::new);
            this.getView().returnDataToParent(templateIds);
            this.getView().close();
        }
    }

    /**
     * 移除已选模板监听
     *
     * @param event 事件对象
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent event) {
        Object param = event.getParam();
        // With no parameter, the cache is emptied and all grid rows are deselected.
        if (param == null) {
            this.cacheSelectedTemplates(new ArrayList<>(0));
            this.listSelectSelectedTemplateRows(new ArrayList<>(10));
        } else {
            List<SimpleObject> selectedTemplates = this.getSelectedTemplates();
            // Otherwise only the template whose id matches the removed item's value is dropped,
            // and the rest are re-queried and reselected.
            selectedTemplates.removeIf(e -> IDUtils.equals(e.getId(), IDUtils.toLong(param)));
            List<Long> templateIds = selectedTemplates.stream().map(SimpleObject::getId).collect(Collectors.toList());
            this.cacheSelectedTemplates(templateIds);
            this.listSelectSelectedTemplateRows(selectedTemplates);
        }
    }

    @Override
    public Long getModelId() {
        // The model id comes from the KEY_MODEL_ID form parameter.
        return IDUtils.toLong(this.getCustomFormParam(KEY_MODEL_ID));
    }

    /**
     * 刷新列表
     */
    public void refreshList() {
        // 过滤 选中节点及其子节点
        QFilter qFilter = this.getListQFilter();
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatetype,templatecatalog.name,dataset.name,templatestatus", qFilter.toArray());
        // Rows are filled between beginInit and endInit so that the bulk load does not fire
        // field-change handling row by row. updateView then pushes the finished grid to the
        // client.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(query)) {
            // index[i] is the new row created for the i-th query result, so the query rows and
            // grid rows pair up in order.
            int[] index = this.getModel().batchCreateNewEntryRow("entryentity", query.size());
            int i = 0;
            for (DynamicObject object : query) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index[i++]);
                if (rowEntity == null) {
                    continue;
                }
                rowEntity.set("templateid", object.getLong("id"));
                rowEntity.set("number", object.getString("number"));
                rowEntity.set("name", object.getString("name"));
                rowEntity.set("templatetype", object.getString("templatetype"));
                rowEntity.set("templatecatalog", object.getString("templatecatalog.name"));
                rowEntity.set("dataset", object.getString("dataset.name"));
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private QFilter getListQFilter() {
        // Templates are always limited to the current model and dataset, and the catalog condition
        // is added only when a tree node has focus.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("dataset", "=", this.getDataSetId()));
        String focusNodeId = this.<TreeView>getControl(TEMPLATECATALOG_TREE).getTreeState().getFocusNodeId();
        if (focusNodeId != null) {
            TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
            // The tree model is restored from the page cache written by refrushTree. If it is
            // absent, no catalog condition is added.
            if (treemodel != null) {
                // The focused node id must be numeric, because Long.parseLong throws otherwise.
                List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusNodeId), true);
                qFilter.and("templatecatalog", "in", childrenids);
            }
        }
        return qFilter;
    }

    // 构建模板目录树并缓存，聚焦根节点
    private void refrushTree() {
        TreeView treeview = this.getControl(TEMPLATECATALOG_TREE);
        Long modelID = this.getModelId();
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID, this.getClass().getName());
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // Earlier tree-search state is cleared and the tree model is cached, so getListQFilter can
        // restore it from the page cache on later requests.
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());
        treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
    }

    private Long getDataSetId() {
        // The dataset id comes from the KEY_DATASET_ID form parameter and limits the grid's query.
        return IDUtils.toLong(this.getCustomFormParam("KEY_DATASET_ID"));
    }

}
