/*
 * Drives a home page that, only when the queried application is BGMD, picks a model for the
 * "model" field and blocks clicks until one is chosen. On new data it builds the set of models the
 * user may use and takes the user's remembered model, or the first permitted one if the remembered
 * one is not in the set. The chosen id is stored as the form's "KEY_MODEL_ID" custom parameter and
 * written to the field. It then runs the parent's initialization. Picking another model saves that
 * choice, updates the parameter and the "appPageId" page cache entry, and runs the parent's
 * initialization again.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 预算管理首页
 *
 */
public class BGMDHomePlugin extends ModelDetailsViewEditPlugin implements BeforeF7SelectListener {
    private static final String MODEL_KEY = "model";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model is chosen first, so the "model" field and "KEY_MODEL_ID" are already set when
        // the parent's initialization runs.
        initBgmdHome();
        super.afterCreateNewData(e);
        resetAppPageId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select filter the models offered in the "model" lookup.
        BasedataEdit dataEdit = (BasedataEdit)this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if(isBgmd()){
            // The "template" control only needs a value in the field, while every other control
            // also fails when the page cache holds "0" under "KEY_MODEL_ID".
            if ("template".equals(source.getKey())) {
                Object obj = this.getModel().getValue("model");
                if(obj==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                super.click(evt);
            } else {
                Object obj = this.getModel().getValue("model");
                if(obj==null || "0".equals(getPageCache().get("KEY_MODEL_ID"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                super.click(evt);
            }
        }else{
            super.click(evt);
        }
    }

    private void initBgmdHome() {
        getView().setVisible(false, "flexpanelap122");
        // This value, 0 when the parameter is absent, is only used by the branch without a
        // remembered model.
        long modelId = getModelIdFromCustomParam();

        if (isBgmd()) {
            Set<Long> userPerModelSet = userPerModelSet();
            // With no permitted model, the id is set to 0, the summary controls are hidden and
            // initialization stops.
            if (userPerModelSet.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("无可用体系，请先新建体系", "BGMDHomePlugin_1", "epm-eb-formplugin", new Object[0]));
                setCustomModelParamValue(0);
                getView().setVisible(false, "ldsum","labeld","dsum","labelap42","msum","labelap421");
                return;
            } else {
                //隐藏图片和说明
                getView().setVisible(false, "imaged111","labeld111","imaged11","labeld11");
                DynamicObject historyModel = userHistoryModel();
                if(historyModel!=null){
                    //取历史选择的体系
                    modelId = historyModel.getLong("id");
                    //是否有权限控制，若没有，取第一个体系
                    if(!userPerModelSet.contains(modelId)){
                        // The fallback is whatever element the set's iterator yields first.
                        modelId =  userPerModelSet.iterator().next();
                    }
                    //设置体系值
                    setCustomModelParamValue(modelId);
                    getModel().setValue("model",modelId);
                    Label label = (Label) this.getControl("model_name");
                    Model modelCache = ModelCacheContext.getOrCreate(modelId).getModelobj();
                    if (label != null && modelCache != null) {
                        label.setText(modelCache.getName());
                    }
                }else if(modelId == 0){
                    setCustomModelParamValue(0);
                    getView().setVisible(false, "ldsum");
                    getView().setVisible(false, "labeld");
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    private boolean isBgmd() {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        return ApplicationTypeEnum.BGMD == applicationTypeEnum;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(event, this.getView());
        }
    }

    private DynamicObject userHistoryModel() {
        // The remembered selection is loaded as an "epm_model" record only when IDUtils accepts
        // the id, and otherwise no history is used.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            return BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        } else {
            return null;
        }
    }

    private void setCustomModelParamValue(long modelId) {
        this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
    }

    private long getModelIdFromCustomParam() {
        // The value is read as a Long, which matches the boxed long stored by
        // setCustomModelParamValue.
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return modelId == null ? 0L : modelId.longValue();
    }
    private void resetAppPageId() {
        this.getPageCache().put("appPageId", this.getView().getParentView().getPageId());
    }
    private Set<Long> userPerModelSet() {
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        //已配置有权限功能的体系
        Set<Long> userPerModelSet = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(),application);
        //当前用户受限管理的体系
        Set<Long> manageModelids = MemberPermHelper.getLimitedModelListByUser();
        //当前用户角色有权限的体系
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",application);
        userPerModelSet.addAll(manageModelids);
        userPerModelSet.addAll(perRoleids);
        return userPerModelSet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the field gives a null value and changes nothing, so the previous
        // "KEY_MODEL_ID" is kept.
        if (key.equals("model")) {
            Object obj = this.getModel().getValue("model");
            if(obj != null){
                Long modelId = ((DynamicObject)obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
                resetAppPageId();
                // The parent's initialization runs again with a null event, after the new id has
                // been saved and stored.
                super.afterCreateNewData(null);
            }
        }
    }
}
