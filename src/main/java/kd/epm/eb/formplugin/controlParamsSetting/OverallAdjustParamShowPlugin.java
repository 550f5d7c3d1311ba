/*
 * Backs an overall-adjustment parameter form whose two adjustment fields pick members of the
 * model's AuditTrail dimension. The plugin registers itself as the F7 listener on the model,
 * adjust_small and adjust_show controls, and beforeF7Select dispatches on the property name. The
 * model lookup is narrowed by PluginUtils, and the two adjustment lookups are refused until a
 * model is chosen. adjust_show's choices are limited to the path of the chosen adjust_small, and
 * propertyChanged clears adjust_show when a new adjust_small no longer covers it. setDefaultValue
 * fills the form either from saved settings JSON or, when none exist, from members and control
 * versions queried for the current model.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class OverallAdjustParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {


    private static final String ADJUST_SMALL = "adjust_small";
    private static final String ADJUST_SHOW = "adjust_show";
    private static final String BUDGET_BALANCE = "budget_balance";
    private static final String ALLOW_NEGATIVE = "allow_negative";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().getFormShowParameter().setAppId("bgm");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Any of the three controls may be absent from the layout, so each registration is
        // null-checked. The same instance receives every F7 event and tells them apart by property
        // name.
        BasedataEdit dataEdit = this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit adjustSmallEdit = this.getControl(ADJUST_SMALL);
        if (adjustSmallEdit != null) {
            adjustSmallEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit adjustShowEdit = this.getControl(ADJUST_SHOW);
        if (adjustShowEdit != null) {
            adjustShowEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // Properties other than the three handled ones reach the default branch and keep the
        // platform's normal lookup.
        switch (key) {
            case "model":
                List<QFilter> filters = new ArrayList<>();
                // A fresh empty filter list is passed in, and any narrowing of the model list
                // happens inside PluginUtils.setModelByManager.
                PluginUtils.setModelByManager(beforeF7SelectEvent,filters,this.getView());
                break;
            case ADJUST_SMALL:
            case ADJUST_SHOW:
                Long modelId = getModelId();
                // A model id of 0 means no model is chosen yet. The user gets a tip and the lookup
                // is cancelled before any dimension query runs.
                if(modelId == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。","AnalyzeListSet_34","epm-eb-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Both adjustment fields share one single-select member F7 on the model's
                // AuditTrail dimension, with rows returned as ListSelectedRow.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
                if (ADJUST_SMALL.equals(key)) {
                    // adjust_small may only take leaf members.
                    f7Param.setOnlySelLeaf(true);
                } else {
                    //调整项展示，选择范围受调整项小类影响
                    Object small = this.getModel().getValue(ADJUST_SMALL);
                    if (small != null) {
                        // Splitting the '!'-separated longnumber gives every number along it. For
                        // example, "Root!A!A1" gives [Root, A, A1], so adjust_show can only pick A
                        // or A1 once the dimension root is excluded.
                        String longnumber = ((DynamicObject) small).getString("longnumber");
                        String[] split = longnumber.split("!");
                        QFilter qFilter = new QFilter("number", "in", split);
                        // 过滤掉调整类维度根成员
                        qFilter.and(new QFilter("number", "!=", SysDimensionEnum.AuditTrail.getNumber()));
                        // When adjust_small is empty, no filter is set and the whole AuditTrail
                        // dimension is offered.
                        f7Param.setCustomCommFilters(qFilter.toSerializedString());
                    }
                }
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
                break;
            default:
                break;
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the two adjustment fields map to a dimension number. Every other control key gets
        // an empty string.
        if (ADJUST_SMALL.equals(controlKey) || ADJUST_SHOW.equals(controlKey)) {
            return SysDimensionEnum.AuditTrail.getNumber();
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ADJUST_SMALL.equals(name)) {
            // Only the first change row is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Setting adjust_small to null leaves adjust_show untouched.
            if (newValue != null) {
                String longnumber = ((DynamicObject) newValue).getString("longnumber");
                Object value = this.getModel().getValue(ADJUST_SHOW);
                if (value != null) {
                    String showNumber = ((DynamicObject) value).getString("longnumber");
                    // This is a plain substring test on longnumbers. With small "R!A!A1", a show
                    // of "R!A" is kept, but a show of "R!B" is cleared.
                    if (!longnumber.contains(showNumber)) {
                        this.getModel().setValue(ADJUST_SHOW, null);
                    }
                }
            }
        }
    }

    @Override
    protected void setDefaultValue() {
        //根据modelid获取其默认的
        String paramJson = this.getParamSettings();
        if (StringUtils.isEmpty(paramJson)) {
            //先查询EntityInput核对项目小类
            QFBuilder qb = new QFBuilder("model", "=", this.getModelId());
            qb.add("number", "=", "EntityInput");
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                    "id,number,name,dimension",
                    qb.toArray());
            if (memberObj != null) {
                this.getModel().setValue(ADJUST_SMALL, memberObj.get("id"));
            }
            //控制版本中只有一个调整项时默认选中该值
            QFBuilder qb2 = new QFBuilder("model", "=", this.getModelId());
            // This counts the model's control versions that carry a non-zero audittrail. Exactly
            // one such row makes its audittrail the default adjust_show.
            qb2.add("audittrail", "!=", 0);
            DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion", "audittrail",
                    qb2.toArray());
            if (controlVersions != null && controlVersions.size() == 1) {
                DynamicObject versionObj = controlVersions.get(0);
                this.getModel().setValue(ADJUST_SHOW, versionObj.get("audittrail"));
            } else {
                //如果没有或者有多个值
                QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
                qf.add("number", "=", "ATTotal");
                DynamicObject adjustShowObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                        "id,number,name,dimension",
                        qf.toArray());
                if (adjustShowObj != null) {
                    this.getModel().setValue(ADJUST_SHOW, adjustShowObj.get("id"));
                }
            }
            //算是否有预算余额默认false
            this.getModel().setValue(BUDGET_BALANCE, Boolean.FALSE);
            //是否允许负数默认false
            this.getModel().setValue(ALLOW_NEGATIVE, Boolean.FALSE);
        } else {
            // The saved JSON stores both adjustment fields as nested maps, and only their "id" is
            // written back. Each boolean becomes true only when the stored value equals
            // Boolean.TRUE, so a missing or non-boolean value yields false.
            Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            Map adjustSmallMap = (Map) paramMap.get(ADJUST_SMALL);
            if (adjustSmallMap != null) {
                this.getModel().setValue(ADJUST_SMALL, adjustSmallMap.get("id"));
            }
            Map adjustShowMap = (Map) paramMap.get(ADJUST_SHOW);
            if (adjustShowMap != null) {
                this.getModel().setValue(ADJUST_SHOW, adjustShowMap.get("id"));
            }
            this.getModel().setValue(BUDGET_BALANCE, Boolean.TRUE.equals(paramMap.get(BUDGET_BALANCE)));
            this.getModel().setValue(ALLOW_NEGATIVE, Boolean.TRUE.equals(paramMap.get(ALLOW_NEGATIVE)));
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        // Limits the models offered to those returned for the current user under the BGMD
        // application type.
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
    }
}
