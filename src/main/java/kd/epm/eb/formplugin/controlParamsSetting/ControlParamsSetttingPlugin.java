/*
 * Lets a user view and edit, for each pair of model and business model, the two switches stored in
 * a reduce_occupation_budget record, along with who last changed them and when. On a new form it
 * restores the user's last model and business model, and loadAllCards then reads the matching
 * record into two checkboxes and two labels. Changing either picker saves the user's choice and
 * reloads. The save button writes the checkbox values back, creating the record when none matches,
 * and reloads so the labels show the new modifier and time. The F7 pickers are narrowed: models by
 * report type, and business models to the chosen model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 预算占用释放
 *
 */
public class ControlParamsSetttingPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Keys of controls and fields on the form; propertyChanged, beforeF7Select and itemClick
     * compare event names against these constants, so renaming one on the form means changing it
     * here too.
     */
    private static final String MODEL = "model";
    private static final String BUSSINESS_MODEL = "bussiness_model";
    private static final String SAVE_BTN = "save_btn";
    private static final String REFRESH_BTN = "refresh_btn";
    private static final String TOOL_BAR = "toolbarap";
    private static final String ADJUST_CHECKBOX = "adjust_checkbox";
    private static final String REDISTRIBUTE_CHECKBOX = "redistribute_checkbox";
    private static final String ADJUST_MODIFIER = "adjust_modifier";
    private static final String ADJUST_MODIFYTIME = "adjust_modifytime";

    @Override
    public void registerListener(EventObject e) {

        // Toolbar clicks are routed to itemClick, and both pickers get this class as their F7
        // listener so beforeF7Select can filter them; the null checks let the plugin run on a form
        // that lacks either control.
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
        BasedataEdit dataEdit = this.getControl(MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        dataEdit = this.getControl(BUSSINESS_MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<String> appTypes = new ArrayList<>();
        appTypes.add(ApplicationTypeEnum.EB.getIndex());
        // Restores the last model and business model this user chose for the EB application type;
        // when nothing is stored, only a tip is shown and the cards are not loaded.
        DynamicObject userSelect = UserSelectServiceHelperNew.getUserSelect(getView(), appTypes);
        if (userSelect != null) {
            this.getModel().setValue(MODEL, userSelect.getString("model"));
            this.getModel().setValue(BUSSINESS_MODEL, userSelect.getString("bizmodel"));
            // The business-model field is shown only when the restored model's report type equals
            // the BGMD index; on this path the setVisible(false) after loading then hides it
            // again.
            this.setBizModelVisible(userSelect.getLong("model"));
            this.loadAllCards();
            this.getView().setVisible(false, BUSSINESS_MODEL);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlVersionListPlugin_12", "epm-eb-formplugin", new Object[]{}));
        }
    }

    private void setBizModelVisible(long modelId) {
        if (modelId != 0L) {

            // equals is called on the BGMD index, so a model whose report type is null hides the
            // field instead of failing.
            this.getView().setVisible(ApplicationTypeEnum.BGMD.getIndex().equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType()), BUSSINESS_MODEL);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[]{}));
        }
    }

    /**
     * 加载预算占用释放卡片信息
     * @param modelId
     * @param bussinessModelId
     */
    private void loadReduceOccupationBudget(long modelId, long bussinessModelId) {
        // The record is keyed by the pair of ids; an unselected picker contributes 0 to the
        // filter, because getModelId and getBussinessModelId return 0 for an empty value.
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("bussinessmodel", "=", bussinessModelId);
        QFilter qfs = qf1.and(qf2);
        String selectFields = "id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("reduce_occupation_budget", selectFields, qfs.toArray());
        if (obj != null) {
            Label modifier = this.getControl(ADJUST_MODIFIER);
            if (modifier != null) {
                // modifier.name reads the name through the referenced user, which is why the
                // select list includes the modifier reference.
                modifier.setText(obj.getString("modifier.name"));
            }
            Label modifyTime = this.getControl(ADJUST_MODIFYTIME);
            if (modifyTime != null) {
                Date date = obj.getDate("modifytime");
                if (date != null) {
                    // Formats the time as year-month-day hours:minutes:seconds, zero padded, with
                    // 24-hour hours; a null modify time leaves the label's previous text
                    // unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    modifyTime.setText(sdf.format(date));
                }
            }
            this.getModel().setValue(ADJUST_CHECKBOX, obj.getBoolean("reduce_adjust"));
            this.getModel().setValue(REDISTRIBUTE_CHECKBOX, obj.getBoolean("reduce_redistribute"));
        } else {
            // When no record exists for the pair, the labels are emptied and both switches are
            // shown as off, so nothing from a previously selected pair stays on screen.
            Label modifier = this.getControl(ADJUST_MODIFIER);
            if (modifier != null) {
                modifier.setText("");
            }
            Label modifyTime = this.getControl(ADJUST_MODIFYTIME);
            if (modifyTime != null) {
                modifyTime.setText("");
            }
            this.getModel().setValue(ADJUST_CHECKBOX, false);
            this.getModel().setValue(REDISTRIBUTE_CHECKBOX, false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
                // The model picker is limited to report type equal to the EB index;
                // PluginUtils.setModelByManager applies these filters with the view.
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.EB.getIndex()));
                PluginUtils.setModelByManager(e, filters, this.getView());
                break;
            case BUSSINESS_MODEL:
                setBusModelQFilters(e);
                break;
            default:
                break;
        }
    }

    private void setBusModelQFilters(BeforeF7SelectEvent e) {

        long modelId = getModelId();
        if (modelId != 0) {
            // The existing list filters are cleared before model = current model is added, so only
            // business models of the chosen model are listed and any earlier filter on this picker
            // is dropped; with no model chosen, opening the picker is cancelled.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
            qFilterList.clear();
            qFilterList.add(new QFilter("model", "=", modelId));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[]{}));
            e.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case SAVE_BTN:
                // Reloading after the save refreshes the modifier and modify-time labels from the
                // stored record.
                this.saveAllCards();
                this.loadAllCards();
                break;
            case REFRESH_BTN:
                this.loadAllCards();
                break;
            default:
                break;
        }
    }

    /**
     * 保存预算占用释放卡片信息
     */
    private void saveAllCards() {

        long modelId = getModelId();
        long bussinessModelId = getBussinessModelId();
        this.saveReduceOccupationBudget(modelId, bussinessModelId);
    }

    /**
     * 保存预算占用释放卡片信息
     * @param modelId
     * @param bussinessModelId
     */
    private void saveReduceOccupationBudget(long modelId, long bussinessModelId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("bussinessmodel", "=", bussinessModelId);
        QFilter qfs = qf1.and(qf2);
        String selectFields = "id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        // Reuses the record for this model and business-model pair when one exists, so saving
        // twice updates one record instead of adding a second; the key fields are set only on a
        // newly created object.
        DynamicObject toSaveObj = BusinessDataServiceHelper.loadSingle("reduce_occupation_budget", selectFields, qfs.toArray());
        if (toSaveObj == null){
            toSaveObj = BusinessDataServiceHelper.newDynamicObject("reduce_occupation_budget");
            toSaveObj.set("model",modelId);
            toSaveObj.set("bussinessmodel",bussinessModelId);
        }

        // The modifier and time are overwritten on every save, for new and existing records; the
        // checkbox values are read from the model as Boolean.
        toSaveObj.set("modifier", UserUtils.getUserId());
        toSaveObj.set("modifytime", TimeServiceHelper.now());
        toSaveObj.set("reduce_adjust", (Boolean) this.getModel().getValue(ADJUST_CHECKBOX));
        toSaveObj.set("reduce_redistribute", (Boolean) this.getModel().getValue(REDISTRIBUTE_CHECKBOX));
        Object[] saveCounts = SaveServiceHelper.save(new DynamicObject[]{toSaveObj});
        // Success is shown only when the save returns at least one result; an empty array shows
        // nothing.
        if (saveCounts.length > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralControlAddVersion2_2", "epm-eb-formplugin", new Object[]{}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case MODEL:
                this.propChangeModel();
                break;
            case BUSSINESS_MODEL:
                this.propChangeBizModel();
                break;
            default:
                break;
        }
    }

    private void propChangeBizModel() {

        long modelId = getModelId();
        if (modelId != 0) {
            // Stores the chosen business model as the user's selection for this model, form entity
            // and application, which afterCreateNewData restores next time; with no model chosen
            // the method returns before reloading.
            UserSelectServiceHelperNew.saveUserSelectBizModel(modelId, this.getBussinessModelId(), this.getView().getEntityId(), ModelUtil.queryApp(this.getView()).getIndex());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        this.loadAllCards();
    }

    private void propChangeModel() {

        // Saves the new model as the user's selection, decides business-model visibility again for
        // it, then reloads; the business-model value is not cleared here, so the reload uses
        // whatever that picker still holds.
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());
        this.setBizModelVisible(this.getModelId());
        this.loadAllCards();
    }

    private void loadAllCards() {

        // Both ids are read fresh from the model on each call, so every caller works with the
        // current picker values.
        long modelId = getModelId();
        long bussinessModelId = this.getBussinessModelId();
        this.loadReduceOccupationBudget(modelId, bussinessModelId);
    }

    @Override
    public Long getModelId() {

        // Returns 0 instead of null when no model is picked; callers test for 0 to mean no
        // selection.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    private Long getBussinessModelId() {

        // Follows the same rule as getModelId, returning 0 when the business-model picker is
        // empty.
        Long id = 0L;
        DynamicObject bussinessModel = (DynamicObject) this.getModel().getValue(BUSSINESS_MODEL);
        if (bussinessModel != null) {
            id = bussinessModel.getLong("id");
        }
        return id;
    }

}
