/*
 * Drives the expense-adjustment parameter form. The model picker is limited to models the user may
 * manage whose report type is EB or BG. The two audit-trail pickers open only once a model is
 * chosen, and the show picker is narrowed by the chosen smallest member's long number.
 * setDefaultValue fills the fields either with defaults derived from the model's audit-trail
 * members and control versions, or from the JSON returned by getParamSettings. propertyChanged
 * keeps the show member consistent with the smallest member and resets the BG-only flags when the
 * model changes, and afterCreateNewData sets those flags' first visibility.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class ExpenseAdjustParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
    /**
     * Each key below names a form field and, in setDefaultValue, the same key in the saved
     * parameter JSON.
     */
    private static final String ON_ORDER = "on_order";//拒绝负预算
    private static final String ADJUST_SMALL = "adjust_small";//最小审计追踪
    private static final String ADJUST_SHOW = "adjust_show";//展示的审计追踪
    private static final String BUDGET_BALANCE = "budget_balance";//预算余额校验
    private static final String ALLOW_NEGATIVE = "allow_negative";//允许负调整
    private static final String ALLOW_ROWDIM_SAME = "allow_rowdim_same";//允许行维一致性

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setAppId("bgc");
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Each picker may be missing from the layout, so the listener is attached only when the
        // control exists; all three pickers are routed to beforeF7Select.
        BasedataEdit dataEdit = (BasedataEdit) this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit adjustSmallEdit = (BasedataEdit) this.getControl(ADJUST_SMALL);
        if (adjustSmallEdit != null) {
            adjustSmallEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit adjustShowEdit = (BasedataEdit) this.getControl(ADJUST_SHOW);
        if (adjustShowEdit != null) {
            adjustShowEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model picker gets extra list filters, the two audit-trail pickers are replaced by
        // the member F7 opened through NewF7Utils, and every other field is left untouched.
        String key = beforeF7SelectEvent.getProperty().getName();

        switch (key) {
            case "model":
                setModelFilter(beforeF7SelectEvent);
                break;
            case ADJUST_SMALL:
            case ADJUST_SHOW:
                Long modelId = getModelId();
                // A model id of 0 means no model is selected yet; the picker is cancelled with a
                // tip because the audit-trail dimension is resolved per model.
                if (modelId.longValue() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Builds a single-select member picker over this model's audit-trail dimension.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class
                        .getName());
                if (ADJUST_SMALL.equals(key)) {
                    // The smallest audit-trail member must be a leaf.
                    f7Param.setOnlySelLeaf(true);
                } else {
                    // The show picker is narrowed to members whose numbers are the '!'-separated
                    // segments of the smallest member's long number, minus the dimension's own
                    // number. For example, long number A!B!C allows A, B and C. With no smallest
                    // member chosen, no extra filter is added.
                    Object small = getModel().getValue(ADJUST_SMALL);
                    if (small != null) {
                        String longnumber = ((DynamicObject) small).getString("longnumber");
                        String[] split = longnumber.split("!");
                        QFilter qFilter = new QFilter("number", "in", split);
                        qFilter.and(new QFilter("number", "!=", SysDimensionEnum.AuditTrail.getNumber()));//总行不显示
                        f7Param.setCustomCommFilters(qFilter.toSerializedString());
                    }
                }
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps only models the current user may manage whose report type is EB or BG, and passes
     * noNeedDefaultQFilter=true in the picker's show parameter.
     */
    private void setModelFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 添加过滤条件
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        customQFilters.add(new QFilter("id", "in", manageModelIds));
        customQFilters.add(new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BG.getIndex()}));
        FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
        parameter.setCustomParam("noNeedDefaultQFilter", "true");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the two audit-trail controls map to a dimension number; every other control key
        // yields an empty string.
        if (!ADJUST_SMALL.equals(controlKey) && !ADJUST_SHOW.equals(controlKey)) {
            return "";
        }
        return SysDimensionEnum.AuditTrail.getNumber();
    }

    @Override
    protected void setDefaultValue() {
        // Looks up the model's report type to set the visibility of the reject-negative-budget
        // flag, then fills the fields. If no model row is found, nothing is shown or set.
        QFilter filter = new QFilter("id", "=", getModelId());
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,reportType", filter.toArray());
        if (modelObj == null) {
            return;
        }
        String reportType = modelObj.getString("reportType");
        if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
            // 2.0 则隐藏拒绝负预算
            getView().setVisible(false, new String[]{ON_ORDER});
        } else {
            getView().setVisible(true, new String[]{ON_ORDER});
        }

        String paramJson = this.getParamSettings();
        if (StringUtils.isEmpty(paramJson)) {
            // The default smallest member is this model's audit-trail member numbered EntityInput,
            // when one exists.
            getModel().setValue(ON_ORDER, false);
            // 默认只能选一个最小
            //可录入
            QFBuilder qb = new QFBuilder("model", "=", getModelId());
            qb.add("number", "=", "EntityInput");
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree", "id,number,name,dimension", qb.toArray());
            if (memberObj != null) {
                getModel().setValue(ADJUST_SMALL, memberObj.get("id"));
            }
            // 先获取版本表设置的审计追踪，字段audittrail
            QFBuilder qb2 = new QFBuilder("model", "=", getModelId());
            qb2.add("audittrail", "!=", 0);
            DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion", "audittrail", qb2.toArray());
            // The show member takes the control version's audit trail only when exactly one
            // control version of the model has a non-zero one. With none or several, it falls back
            // to the member numbered ATTotal.
            if (controlVersions != null && controlVersions.size() == 1) {
                DynamicObject versionObj = controlVersions.get(0);
                getModel().setValue(ADJUST_SHOW, versionObj.get("audittrail"));
            } else {
                //总行
                QFBuilder qf = new QFBuilder("model", "=", getModelId());
                qf.add("number", "=", "ATTotal");
                DynamicObject adjustShowObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
                if (adjustShowObj != null) {
                    getModel().setValue(ADJUST_SHOW, adjustShowObj.get("id"));
                }
            }
            getModel().setValue(BUDGET_BALANCE, false);
            getModel().setValue(ALLOW_NEGATIVE, false);
            getModel().setValue(ALLOW_ROWDIM_SAME, false);
        } else {
            // Saved base-data fields are nested maps, so only their id is written back. A Boolean
            // flag whose key is absent is read as null.
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            Boolean onOrder = (Boolean) paramMap.get(ON_ORDER);
            Map<String, Object> adjustSmallMap = (Map<String, Object>) paramMap.get(ADJUST_SMALL);
            Map<String, Object> adjustShowMap = (Map<String, Object>) paramMap.get(ADJUST_SHOW);
            Boolean budgetBalance = (Boolean) paramMap.get(BUDGET_BALANCE);
            Boolean allowNegative = (Boolean) paramMap.get(ALLOW_NEGATIVE);
            Boolean allowRowDimSame = (Boolean) paramMap.get(ALLOW_ROWDIM_SAME);
            getModel().setValue(ON_ORDER, onOrder);
            getModel().setValue(ADJUST_SMALL, adjustSmallMap.get("id"));
            getModel().setValue(ADJUST_SHOW, adjustShowMap.get("id"));
            getModel().setValue(BUDGET_BALANCE, budgetBalance);
            getModel().setValue(ALLOW_NEGATIVE, allowNegative);
            getModel().setValue(ALLOW_ROWDIM_SAME, allowRowDimSame);
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        // Merges the models the user may manage under EB and under BG; the set holds each id once
        // even if both lists contain it.
        Set<Long> ids = new HashSet<>(16);
        Set<Long> oldEbIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        Set<Long> newEbIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
        ids.addAll(oldEbIds);
        ids.addAll(newEbIds);
        return ids;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String name = changeArgs.getProperty().getName();
        if (ADJUST_SMALL.equals(name)) {
            // When a new smallest member is picked, the show member is cleared unless its long
            // number is a substring of the new one's. For example, show A!B stays for smallest
            // A!B!C but is cleared for smallest A!D. Clearing the smallest member leaves the show
            // member unchanged.
            Object newValue = changeArgs.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String longnumber = ((DynamicObject) newValue).getString("longnumber");
                Object value = getModel().getValue(ADJUST_SHOW);
                if (value != null) {
                    String showNumber = ((DynamicObject) value).getString("longnumber");
                    if (!longnumber.contains(showNumber)) {
                        getModel().setValue(ADJUST_SHOW, null);
                    }
                }
            }
        } else if ("model".equals(name)) {
            // For a newly picked model, the allow-negative and row-dimension flags are shown only
            // for BG models and set to null, so no value from the previous model remains. Clearing
            // the model changes nothing.
            Object newValue = changeArgs.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                DynamicObject newModel = (DynamicObject) changeArgs.getChangeSet()[0].getNewValue();
                boolean bgModel = ModelUtil.isBGModel(newModel.getLong("id"));
                this.getView().setVisible(bgModel, new String[]{ALLOW_NEGATIVE});
                getModel().setValue(ALLOW_NEGATIVE, null);
                this.getView().setVisible(bgModel, new String[]{ALLOW_ROWDIM_SAME});
                getModel().setValue(ALLOW_ROWDIM_SAME, null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the first visibility of the two BG-only flags from the model the new data belongs
        // to.
        boolean bgModel = ModelUtil.isBGModel(getModelId());
        this.getView().setVisible(bgModel, new String[]{ALLOW_NEGATIVE});
        this.getView().setVisible(bgModel, new String[]{ALLOW_ROWDIM_SAME});
    }
}
