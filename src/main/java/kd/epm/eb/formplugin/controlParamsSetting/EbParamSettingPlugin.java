/*
 * Hosts a parameter-settings page made of two parts: a left tree built from the eb_param_tree
 * records, and a container panel where the form tied to the clicked node opens as an embedded
 * child page. The child's page id is kept in the page cache so that validation, saving and close
 * handling can reach the child view. The tree is serialized to JSON in the page cache once at
 * creation and deserialized whenever a node must be looked up. Before a node switch or a close, a
 * "dataChange" flag in the child's page cache triggers a Yes/No/Cancel confirm, and its callback
 * saves, discards or restores focus. Saving runs form-specific checks and required-field checks,
 * upserts the child's data entity as JSON into t_eb_param_setting keyed by node and model, and
 * clears related caches.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.newf7.MemberParamSetPlugin;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.olap.service.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that also receives tree node clicks; it has no instance fields, so all per-page
 * state lives in the page cache under the keys below.
 */
public class EbParamSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static Log log = LogFactory.getLog(EbParamSettingPlugin.class);

    /**
     * Page-cache key for the page id of the currently embedded parameter form; doTreeNodeClick
     * sets it, closeParameterForm removes it, and validation, save and close handling read it to
     * find the child view.
     */
    private static final String SETTING_PAGE_CACHE = "settingPageCache";

    /**
     * Page-cache key for the JSON of the whole tree built at creation; each lookup deserializes a
     * fresh copy rather than sharing one object.
     */
    private static final String TREE_NODE_CACHE = "treenodecache";

    private static final String TREE_VIEW = "treeviewap";

    private static final String SETTINGS_PANEL = "settingspanel";

    private static final String BTN_SAVE = "btn_save";

    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * Form id of the cube parameter page, which gets package and server version checks before save
     * and a dataset metadata update after save.
     */
    private static final String PAGE_SHREK_PARAM = "epm_cube_param";

    @Override
    public void registerListener(EventObject e) {
        // The tree click listener and the toolbar item listeners must both be registered here, or
        // treeNodeClick, beforeItemClick and itemClick would never be called.
        super.registerListener(e);
        TreeView tree = this.getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree once per page and caches it, then disables save and refresh because no
        // parameter form is open yet.
        TreeNode root = this.buildRootNode();
        IPageCache pageCache = this.getPageCache();
        //将完整树结构转成JSON字符串存入缓存
        pageCache.put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));

        TreeView tree = this.getView().getControl(TREE_VIEW);
        tree.addNode(root);
        this.getView().setEnable(false, BTN_SAVE, BTN_REFRESH);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click on the node that is already focused does nothing, so the open form is not
        // reloaded.
        String nodeId = (String) evt.getNodeId();
        String lastNodeId = this.getPageCache().get("focusedNodeId");
        if (StringUtils.equals(nodeId, lastNodeId)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        IFormView parameterView = this.getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        // With unsaved changes in the open form, the target id is parked under "currentNodeId" and
        // the click is cancelled; the "treeClick_confirm" branch of confirmCallBack finishes the
        // switch later.
        if (parameterView != null && Boolean.parseBoolean(parameterView.getPageCache().get("dataChange"))) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？",
                    "EbParamSettingPlugin_31", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("treeClick_confirm", this));
            this.getPageCache().put("currentNodeId", nodeId);
            evt.setCancel(true);
            return;
        }
        doTreeNodeClick(nodeId);

        //若目标节点有子节点，则禁用保存和刷新按钮
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(
                this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        List<TreeNode> children = checkedNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            this.getView().setEnable(false, BTN_SAVE, BTN_REFRESH);
        }


    }

    /**
     * Opens the form for a node with no unsaved-change check of its own; confirmCallBack calls it
     * directly once the user has chosen to save or to discard.
     */
    private void doTreeNodeClick(String nodeId) {
        //关闭上一个参数设置表单
        this.closeParameterForm();

        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(
                this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        //将树展示聚集到当前选中的节点
        @SuppressWarnings("unchecked")
        TreeView tree = (TreeView) this.getControl(TREE_VIEW);
        tree.focusNode(checkedNode);
        // focusNode runs before this null check; an id missing from the cached tree disables the
        // buttons and leaves "focusedNodeId" unchanged.
        if (checkedNode == null) {
            this.getView().setEnable(false, BTN_SAVE, BTN_REFRESH);
            return;
        }
        // Stored before the form-id check, so a category node also becomes the node that repeat
        // clicks and cancelled switches refer to.
        this.getPageCache().put("focusedNodeId", nodeId);
        String formId = (String) checkedNode.getData();
        // A node without a form id opens nothing and leaves the buttons as they were.
        if (StringUtils.isEmpty(formId)) {
            return;
        }
        FormShowParameter showParameter = this.getFormShowParameter(nodeId, formId);
        this.getView().showForm(showParameter);
        this.getView().setEnable(true, BTN_SAVE, BTN_REFRESH);
        // Remembering the new page id is what lets later handlers reach the child view through
        // getViewNoPlugin.
        this.getPageCache().put(SETTING_PAGE_CACHE, showParameter.getPageId());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only save is intercepted; a failed check cancels the event, so itemClick and therefore
        // saveData never run for that click.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                this.beforeSaveData(evt);
                break;

        }
    }

    /**
     * Picks the check by the embedded form's id; unknown ids and the case where no form is open
     * both pass. On failure it returns false and cancels the event when one is given. Confirm
     * callbacks pass null, so for them only the return value and the tip report the outcome.
     */
    private boolean beforeSaveData(BeforeItemClickEvent evt) {
        IFormView parameterView = this.getView().getViewNoPlugin(this.getPageCache().get(SETTING_PAGE_CACHE));
        if (parameterView == null) {
            return true;
        }
        boolean result = true;
        String formId = parameterView.getFormShowParameter().getFormId();
        if (PAGE_SHREK_PARAM.equals(formId)) {
            // The client-side package must pass the version check against 2.8.3, as the tip shown
            // on failure states.
            boolean shrekFlag = PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.8.3", false);
            if (!shrekFlag) {
                result = false;
                if (evt != null) {
                    evt.setCancel(true);
                }
                this.getView().showTipNotification(ResManager.loadResFormat("多维数据库动态存储且计算需要客户端版本在(%1)以上，请升级多维数据库客版本。", "EbParamSettingPlugin_39", "epm-eb-formplugin", new Object[]{"2.8.3"}));
            }
            IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
            if (parameterModel != null) {
                DynamicObject dataEntity = parameterModel.getDataEntity();
                if (dataEntity != null) {
                    DynamicObject model = dataEntity.getDynamicObject("model");
                    if (model != null) {
                        Long modelId = model.getLong("id");
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
                        // The server check runs even after the client check has failed, so both
                        // tips can appear on one click. It needs a model selected on the form and
                        // compares against that model's default dataset.
                        if (!ShrekServerHelper.get().equalsVersion(modelCacheHelper.getModelobj(), Dataset.of(dataset), 9, 2, 5)) {
                            result = false;
                            if (evt != null) {
                                evt.setCancel(true);
                            }
                            this.getView().showTipNotification(ResManager.loadResFormat("多维数据库动态存储且计算需要服务端版本在(%1)以上，请升级多维数据库客版本。", "EbParamSettingPlugin_40", "epm-eb-formplugin", new Object[]{"9.2.5"}));
                        }
                    }
                }
            }
        } else if ("bgm_eb_f7_param".equals(formId) || "eb_f7_param".equals(formId)) {
            //按期间用户自定义
            IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
            // The period check runs only when perioduserdefine is explicitly FALSE; a true result
            // from checkPeriodUserDefine blocks the save.
            if (Boolean.FALSE.equals(parameterModel.getValue("perioduserdefine"))) {
                //按期间自定义提示
                if (MemberParamSetPlugin.checkPeriodUserDefine(parameterView, this.getView())) {
                    result = false;
                    if (evt != null) {
                        evt.setCancel(true);
                    }
                }
            }
        } else if ("eb_examine_param".equals(formId)) {
            //审核校验参数设置
            IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
            Integer pagesize = (Integer) parameterModel.getValue("pagesize");
            // Any value of zero or below blocks the save; for example 0 or -5 is rejected and 1
            // passes.
            if (pagesize <= 0) {
                result = false;
                if (evt != null) {
                    evt.setCancel(true);
                }
                this.getView().showTipNotification(ResManager.loadResFormat("分页大小需大于0。", "EbParamSettingPlugin_41", "epm-eb-formplugin", new Object[0]));
            }

        } else if ("eb_rule_param".equals(formId)) {
            //业务规则执行配置
            IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
            Integer pageSize = (Integer) parameterModel.getValue("maxexecutetime");
            // The accepted range is 1 to 100000 inclusive; for example 100000 passes and 100001 or
            // 0 is rejected.
            if (pageSize <= 0 || pageSize > 100000) {
                result = false;
                if (evt != null) {
                    evt.setCancel(true);
                }
                this.getView().showTipNotification(ResManager.loadResFormat("规则执行优化主维度分页大小仅支持录入1到100000的正整数", "EbParamSettingPlugin_42", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("eb_data_integration_param".equals(formId)||"eb_integration_param".equals(formId)) {
            //数据集成参数设置
            IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
            Integer pageSize = (Integer) parameterModel.getValue("orgpagesize");
            // The same 1 to 100000 inclusive range applies to the organization page size.
            if (pageSize <= 0 || pageSize > 100000) {
                result = false;
                if (evt != null) {
                    evt.setCancel(true);
                }
                this.getView().showTipNotification(ResManager.loadResFormat("按组织取数分页大小仅支持录入1到100000的正整数", "EbParamSettingPlugin_43", "epm-eb-formplugin", new Object[0]));
            }
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // This is reached only when beforeItemClick did not cancel the click, so the form-specific
        // checks have already passed here.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                this.saveData();
                break;

        }
    }

    /**
     * 表单关闭时, 询问是否保存数据
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // "isClosed" is set by confirmCallBack just before it closes the view, so that second
        // close passes without asking again.
        if (Boolean.parseBoolean(this.getPageCache().get("isClosed"))) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        IFormView parameterView = this.getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        if (parameterView != null && Boolean.parseBoolean(parameterView.getPageCache().get("dataChange"))) {
            /**
             * 此处手动弹框，控制是否保存
             */
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？",
                    "EbParamSettingPlugin_31", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("dataChange_comfirm", this));
            // The close is cancelled here; the confirm callback closes the view itself after the
            // user answers.
            e.setCancel(true);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("dataChange_comfirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                this.getPageCache().put("isClosed", "true");
                this.getView().close();
            } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                if (this.beforeSaveData(null)) {
                    this.saveData();
                    this.getPageCache().put("isClosed", "true");
                    this.getView().close();
                }
            }
        } else if ("treeClick_confirm".equals(confirmId)) {
            String currentNodeId = this.getPageCache().get("currentNodeId");
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && this.beforeSaveData(null)) {
                this.saveData();
                this.doTreeNodeClick(currentNodeId);
            } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                this.doTreeNodeClick(currentNodeId);
            } else {
                // 设置左侧树的节点为上个节点
                String lastNodeId = this.getPageCache().get("focusedNodeId");
                TreeNode leftRoot = (TreeNode) SerializationUtils
                        .fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
                @SuppressWarnings("unchecked")
                TreeView tree = (TreeView) this.getControl(TREE_VIEW);
                TreeNode treeNode = leftRoot.getTreeNode(lastNodeId);
                tree.focusNode(treeNode);
            }
        }
    }

    /**
     * Runs in this order: required-field check, clearing the change flag, upserting the row, and
     * then, only if the write succeeded, cache clearing, afterSave, the rule-graph update, the
     * operation log and the success tip.
     */
    private void saveData() {
        IPageCache pageCache = this.getPageCache();
        IFormView parameterView = this.getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        if (parameterView == null) {
            return;
        }
        IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);

        DynamicObject dataEntity = parameterModel.getDataEntity();
        List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
        // Builds the message as the prefix followed by each missing field's display name in quotes
        // with a trailing comma, then swaps the last comma for a full stop. For example, missing
        // fields A and B give prefix“A”,“B”。
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc = new StringBuilder(ResManager.loadKDString("请按要求填写",
                    "EbParamSettingPlugin_30", "epm-eb-formplugin", new Object[0]));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            this.getView().showTipNotification(errorDesc.toString());
            return;
        }
        // The flag is cleared as soon as the required fields pass, before the database write is
        // attempted.
        parameterView.getPageCache().put("dataChange", "false");

        Long modelId = dataEntity.getDynamicObject("model").getLong("id");
        // "nodeid" is the tree node id that getFormShowParameter placed on the show parameter;
        // together with the model id it identifies the stored row.
        Long nodeId = IDUtils.toLong(parameterView.getFormShowParameter().getCustomParam("nodeid"));
        boolean isExist = false;
        String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // This probe only decides between an update and an insert; the fparams value it reads is
        // not used.
        try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{IDUtils.toLong(nodeId), modelId})) {
            if (ds != null && ds.hasNext()) {
                isExist = true;
            }
        }

        // The whole data entity is stored as JSON in fparams. A new row gets a global long id and
        // the same create and modify date.
        String jsonString = SerializationUtils.toJsonString(dataEntity);
        Date date = new Date();
        String sql;
        Object[] params;

        if (isExist) {
            sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
            params = new Object[]{jsonString, date, nodeId, modelId};
        } else {
            sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
            params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonString, date, date};
        }

        boolean result = DB.execute(BgBaseConstant.epm, sql, params);
        // All follow-up actions run only when DB.execute reports success; otherwise the user sees
        // no message at all.
        if (result) {
            String formId = parameterView.getFormShowParameter().getFormId();
            if ("eb_rule_param".equals(formId)) {
                // The rule parameter form clears the audit service cache under the model's
                // shownumber, and the examine form clears the examine group cache under the model
                // id.
                OlapDataAuditService.getInstance().clearCache(dataEntity.getDynamicObject("model").getString("shownumber"));
            }
            if ("eb_examine_param".equals(formId)) {
                ExamineServiceImpl.getInstance().clearExamineGroupCache(modelId);
            }

            BgLockCacheServiceHelper.reloadCacheByParam(dataEntity);

            afterSave( modelId, nodeId, formId);


            LambdaUtils.run(() -> {


                // The rule graph is rebuilt only when the embedded form recorded a change to
                // custom_attribute_relation. The key is removed and written back after success, so
                // a later save does not rebuild again.
                ParamShowPageCachePojo paramShowPageCachePojo = (ParamShowPageCachePojo) CacheUtils.get(parameterView.getPageCache(), ParamShowPageCachePojo.class);

                if (paramShowPageCachePojo != null) {

                    if (paramShowPageCachePojo.getPropertyChangedKeyStringSet().contains("custom_attribute_relation")) {

                        try {
                            RuleGraphService.getInstance().updateGraphByModel(modelId);

                            paramShowPageCachePojo.getPropertyChangedKeyStringSet().remove("custom_attribute_relation");
                            CacheUtils.put(parameterView.getPageCache(), paramShowPageCachePojo);

                            this.getView().showSuccessNotification(ResManager.loadKDString("升级业务规则依赖成功",
                                    "EbParamSettingPlugin_36", "epm-eb-formplugin", new Object[0]));

                        } catch (Throwable throwable) {
                            // On failure the error is logged and shown, using the message or, when
                            // that is blank, the throwable's toString, prefixed with a colon.
                            log.info("updateGraphByModel", throwable);

                            String throwableMessageString = throwable.getMessage();
                            if (org.apache.commons.lang3.StringUtils.isBlank(throwableMessageString)) {
                                throwableMessageString = throwable.toString();
                            }

                            throwableMessageString = ":" + throwableMessageString;
                            this.getView().showErrorNotification(ResManager.loadResFormat("升级业务规则依赖失败%1",
                                    "EbParamSettingPlugin_37", "epm-eb-formplugin", new Object[]{throwableMessageString}));

                        }
                    }
                }
            });

            // The operation log needs the form caption, so it is skipped when the form config or
            // its caption is absent.
            FormConfig formConfig = parameterView.getFormShowParameter().getFormConfig();
            if (formConfig != null && formConfig.getCaption() != null) {
                // 日志
                this.writeLog(ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("保存%1成功", "EbParamSettingPlugin_38", "epm-eb-formplugin", new Object[]{formConfig.getCaption().getLocaleValue()}));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 在保存后触发
     */
    protected void afterSave( long modelId, long nodeId, String formId) {
        // 可控参数-成员选择-人员选择-默认选中-参数变更 清理缓存
        MemberParamsUtils.clearF7ParamsByCache(modelId);

        MemberParamsUtils.clearLongNameNumDisplayParamsByCache(modelId);

        //清空参数缓存
        Cache.get().remove("eb_param_cache"+modelId+nodeId);


        if (PAGE_SHREK_PARAM.equals(formId)) {
            ShrekParamUtils.updateDatasetMeta(modelId);
        }
    }


    /**
     * Opens the form inside the settings panel and passes the node id as the "nodeid" custom
     * parameter, which saveData reads back.
     */
    private FormShowParameter getFormShowParameter(String nodeId, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        //显示在容器上
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //设置容器id, 需要与布局上的容器id一致
        showParameter.getOpenStyle().setTargetKey(SETTINGS_PANEL);
        showParameter.setFormId(formId);
        showParameter.setCustomParam("nodeid", nodeId);
        return showParameter;
    }

    /**
     * Sends a client "closeWindow" action for the cached page id and forgets the id, so later
     * getViewNoPlugin lookups find no form; it does nothing when no form is open.
     */
    private void closeParameterForm() {
        String pageId = this.getPageCache().get(SETTING_PAGE_CACHE);
        if (pageId != null) {
            //调用前端window.close()
            Map<String, Object> arg = new HashMap<>(16);
            arg.put("pageId", pageId);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
            this.getPageCache().remove(SETTING_PAGE_CACHE);
        }
    }

    /**
     * Loads every eb_param_tree row except the one whose code is CACHE_PERM_PATH_EPM_KEY and turns
     * each row into a map. The row with parentid "0" becomes the returned node itself, and the
     * last such row wins if there are several. The root text uses a fixed resource key, while the
     * other names use a key ending in the row id.
     */
    private TreeNode buildRootNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid("");

        List<Map<String, String>> treeList = new ArrayList<>(16);
        String headId = "";
        QFilter qFilter = new QFilter("code", "!=", "CACHE_PERM_PATH_EPM_KEY");
        DynamicObjectCollection categoryCollection = QueryServiceHelper.query("eb_param_tree",
                "id,code,name,formid,parentid", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : categoryCollection) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("code", dynamicObject.getString("code"));
            memberMap.put("name", ResManager.loadKDString(dynamicObject.getString("name"),
                    "EbParamSettingPlugin_" + dynamicObject.getString("id"), "epm-eb-formplugin", new Object[0]));
            memberMap.put("formid", dynamicObject.getString("formid"));
            memberMap.put("parentid", dynamicObject.getString("parentid"));
            treeList.add(memberMap);
            if ("0".equals(dynamicObject.getString("parentid"))) {
                headId = dynamicObject.getString("id");
                treeNode.setId(headId);
                treeNode.setText(ResManager.loadKDString(dynamicObject.getString("name"),
                        "EbParamSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
                treeNode.setIsOpened(true);
            }
        }

        // The root's own row is also in treeList, grouped under parent "0", but only the children
        // of headId are attached, so the root does not appear twice.
        this.setEntryNode(treeNode, treeList, headId);
        return treeNode;
    }

    /**
     * Groups rows by parentid. For example, rows A(parent 0), B(A), C(A) and D(B) give 0→[A],
     * A→[B,C] and B→[D], and createNode from A then builds A→B→D and A→C.
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                //按父节点id分组，value为该父节点下的子节点集合
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    /**
     * Builds the tree depth first, keeping the order of the query results. Each node's data is its
     * formid, which doTreeNodeClick reads back. Rows whose parent chain never reaches headId are
     * left out of the tree.
     */
    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                // A node that already has a child list keeps it, and the new children are appended
                // to it.
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setData(map.get("formid"));
                String entryHeadId = map.get("id");
                //递归 展开以该节点为父节点的所有子孙节点
                this.createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * 检查没填的必填项
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
        List<FieldTip> keys = new ArrayList<>();
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        Iterator<IDataEntityProperty> propIterator = props.iterator();
        while (propIterator.hasNext()) {
            IDataEntityProperty prop = propIterator.next();
            if (prop instanceof BooleanProp) {
                continue;
            }
            if (prop instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) prop;
                if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank((Object) dataEntity.get(fieldProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error,
                            FieldTip.FieldTipsTypes.notNull, fieldProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空",
                                    "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
                continue;
            }
            if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) prop;
                if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank((Object) dataEntity.get(basedataProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error,
                            FieldTip.FieldTipsTypes.notNull, basedataProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空",
                                    "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
            }

        }
        return keys;
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
