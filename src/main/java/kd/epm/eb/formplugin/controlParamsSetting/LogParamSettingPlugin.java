/*
 * Runs a two-pane log-parameter settings page. A tree built from LogParamEnum has one node per
 * category, and clicking a node opens that node's form inside the settings panel, with the child
 * page id kept in the page cache. Save finds the child view through that cached id and first
 * passes the click to the child's own plugin. It then checks required fields and writes the
 * child's data entity as JSON to t_eb_param_setting, keyed by node id and model id, updating an
 * existing row or inserting a new one. The tree root is also cached as JSON, because later clicks
 * search that cached copy.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class LogParamSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Page-cache key for the page id of the child settings form that is open; set in
     * treeNodeClick, read by saveData and removed by closeParameterForm.
     */
    private static final String SETTING_PAGE_CACHE = "settingPageCache";                             // 设置
    /**
     * Page-cache key for the JSON of the tree root built in afterCreateNewData.
     */
    private static final String TREE_NODE_CACHE = "treenodecache";
    private static final String TREE_VIEW = "treeviewap";
    private static final String SETTINGS_PANEL = "settingspanel";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView tree = (TreeView)this.getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        // Toolbar clicks reach itemClick, where only the save button is acted on.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // The root is serialized into the page cache because treeNodeClick needs it on later
        // requests to find nodes and their form ids. Save and refresh stay disabled until a node
        // carrying a form id is clicked.
        TreeNode root = this.buildRootNode();
        IPageCache pageCache = this.getPageCache();
        pageCache.put("treenodecache", SerializationUtils.toJsonString(root));
            TreeView tree = (TreeView)this.getView().getControl("treeviewap");
            tree.addNode(root);
            tree.expand("0");
            this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The open child form is closed before anything else, so the cached page id refers only to
        // a form opened by this click, if any.
        this.closeParameterForm();
        String nodeId = (String)evt.getNodeId();
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("treenodecache"), TreeNode.class);
        if (root.getId().equalsIgnoreCase(nodeId)) {
            this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
        } else {
            // Looks up the clicked node in the cached tree. A missing node, or one whose data
            // holds no form id, only disables the buttons.
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            TreeView tree = (TreeView)this.getControl("treeviewap");
            tree.focusNode(checkedNode);
            if (checkedNode == null) {
                this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
            } else {
                String formId = (String)checkedNode.getData();
                if (StringUtils.isEmpty(formId)) {
                    this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
                } else {
                    // Opens the node's form with the node id as a custom param; saveData reads it
                    // back to choose the LogParamEnum and to key the database row.
                    FormShowParameter showParameter = this.getFormShowParameter(nodeId, formId);
                    this.getView().showForm(showParameter);
                    this.getView().setEnable(true, new String[]{BTN_SAVE, BTN_REFRESH});
                    this.getPageCache().put("settingPageCache", showParameter.getPageId());
                }
            }
        }
    }

    // 获取表单插件：指定名称时按名称取，否则取第一个
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);
        // A named lookup is used whenever a name is given, even if it returns null. The first
        // registered plugin is the fallback only when the name is empty.
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
            plugin = (IFormPlugin)pluginProxy.getPlugIns().get(0);
        }

        return plugin;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the save button is handled; refresh and every other item fall through with no
        // action.
        switch(key) {
            case BTN_SAVE:
                this.saveData(evt);
                return;
        }
    }

    private void saveData(ItemClickEvent evt) {
        IPageCache pageCache = this.getPageCache();
        // The child view is resolved from the cached page id; with no child form open, save does
        // nothing.
        String pageId = pageCache.get("settingPageCache");
        IFormView parameterView = this.getView().getView(pageId);
        if (parameterView == null) {
            return;
        }
        // The node id chooses the LogParamEnum, whose plugin name picks which plugin of the child
        // form receives the click before the data is read. If no enum matches, that step is
        // skipped and saving goes on.
        long nodeId = Convert.toLong(parameterView.getFormShowParameter().getCustomParam("nodeid"));
        LogParamEnum logParamEnum = LogParamEnum.getEnumByNodeId(nodeId);
        if (logParamEnum != null) {
            IFormPlugin formPlugin = this.getFormPlugin(parameterView, logParamEnum.getPlugin());
            if (formPlugin != null) {
                formPlugin.itemClick(evt);
            }
        }
        // 获取数据
        IDataModel parameterModel = (IDataModel)parameterView.getService(IDataModel.class);
        DynamicObject dataEntity = parameterModel.getDataEntity();
        // 判断必填项
        List<FieldTip> fieldKeys= this.getMustInputKey(dataEntity);
        // Lists every empty required field by display name, each followed by a comma, after the
        // prefix. The final comma is then replaced by a full stop, so two missing fields A and B
        // end as “A”,“B”。. The list is non-empty here, so the last character is a comma.
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc = new StringBuilder(32);
            errorDesc.append(ResManager.loadKDString("请按要求填写", "EbParamSettingPlugin_30", "epm-eb-formplugin", new Object[0]));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = ((IDataEntityProperty) dataEntity.getDataEntityType().getProperties().get(paramKey)).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            this.getView().showTipNotification(errorDesc.toString());
        } else {
            // The child's data entity must hold a model; its id together with the node id
            // identifies the settings row.
            Long modelId = dataEntity.getDynamicObject("model").getLong("id");
            boolean isExist = false;
            String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
            DataSet ds = null;

            try {
                // Only whether a row exists matters. The dataset is closed in finally, even when
                // the check throws.
                ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{nodeId, modelId});
                if (ds != null && ds.hasNext()) {
                    isExist = true;
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }

            }

            String sql = null;
            // The whole child data entity is stored as JSON in fparams. An insert gets a fresh
            // global id and the same timestamp for both the create and modify dates.
            String jsonString = SerializationUtils.toJsonString(dataEntity);
            Date date = new Date();
            Object[] params;
            if (isExist) {
                sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
                params = new Object[]{jsonString, date, nodeId, modelId};
            } else {
                sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
                params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonString, date, date};
            }

            boolean result = DB.execute(BgBaseConstant.epm, sql, params);
            // After a successful write, caches built from the old settings are dropped. The
            // rule-param form also clears the OLAP audit cache for the model's show number, and
            // every form removes the key eb_param_cache followed by model id and node id, so model
            // 12 and node 3 give eb_param_cache123.
            if (result) {
                if ("eb_rule_param".equals(parameterView.getFormShowParameter().getFormId())) {
                    OlapDataAuditService.getInstance().clearCache(dataEntity.getDynamicObject("model").getString("shownumber"));
                }
                Cache.get().remove("eb_param_cache" + modelId + nodeId);

                // A log entry is written only when the child form has a caption, which supplies
                // the log text; the success tip is shown either way.
                FormConfig formConfig = parameterView.getFormShowParameter().getFormConfig();
                if (formConfig != null && formConfig.getCaption() != null) {
                    writeLog(ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("保存%1成功", "EbParamSettingPlugin_38", "epm-eb-formplugin", new Object[]{formConfig.getCaption().getLocaleValue()}));
                }
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    /**
     * The child form is embedded in the settings panel container rather than opened as its own
     * window, and the node id travels as a custom param.
     */
    private FormShowParameter getFormShowParameter(String nodeId, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("settingspanel");
        showParameter.setFormId(formId);
        showParameter.setCustomParam("nodeid", nodeId);
        return showParameter;
    }

    /**
     * Asks the client to close the cached child page, then forgets its id; when no child page is
     * open, nothing happens.
     */
    private void closeParameterForm() {
        String pageId = this.getPageCache().get("settingPageCache");
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<>(16);
            arg.put("pageId", pageId);
            IClientViewProxy iClientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("closeWindow", arg);
            this.getPageCache().remove("settingPageCache");
        }
    }

    /**
     * The root has id 0 and one child per LogParamEnum value, in enum order. Each child's data
     * holds the form id that treeNodeClick opens, so the tree is two levels deep.
     */
    private TreeNode buildRootNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid("");
        treeNode.setId("0");
        treeNode.setText(ResManager.loadKDString("分类", "EbParamSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
        LogParamEnum[] values = LogParamEnum.values();

        for (LogParamEnum value : values) {
            TreeNode entry = new TreeNode();
            entry.setParentid(treeNode.getId());
            entry.setId(value.getNodeId().toString());
            entry.setText(value.getName().loadKDString());
            entry.setData(value.getFormId());
            treeNode.addChild(entry);
        }
        return treeNode;
    }

    /**
     * Adds a not-null error tip for each required field or base-data property whose value is
     * blank. Boolean properties are never reported, and other property kinds are not checked.
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
        List<FieldTip> keys = new ArrayList<>();
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        Iterator iterator = props.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) iterator.next();
            if (!(prop instanceof BooleanProp)) {
                if (prop instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp)prop;
                    if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank((Object) dataEntity.get(fieldProp.getName()))) {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldProp.getName(), new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                    }
                } else if (prop instanceof BasedataProp) {
                    BasedataProp basedataProp= (BasedataProp) prop;
                    if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank((Object) dataEntity.get(basedataProp.getName()))) {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, basedataProp.getName(), new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                    }
                }
            }
        }

        return keys;
    }

    @Override
    public boolean isCheckModel() {
        // The model comes from each child form's data entity rather than from this page, and false
        // is returned for the base form's model check.
        return false;
    }
}
