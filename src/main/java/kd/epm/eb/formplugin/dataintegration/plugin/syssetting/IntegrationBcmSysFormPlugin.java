/*
 * Backs the settings form that maps a BCM source model, dimension and organisation view onto
 * budget members. Each setting has a main dimension/view pair and an optional reference (assist)
 * pair. The ref field keys end with the main keys, so suffix checks route both pairs through the
 * same handlers, and isRef tells them apart. Field changes cascade downward: model clears
 * dimension, dimension clears view or member values, and view clears member values. F7 lists are
 * filtered by the chosen model. selSettingInfo validates the fields into a BcmSysSetting, and
 * fillBackData writes a saved setting back.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;

/**
 * 集成参数设置页面
 */
public class IntegrationBcmSysFormPlugin extends IntegrationSysFormBasePlugin {

    /**
     * The ref keys are the main keys with a "ref" prefix, so endsWith(dimKey) and
     * endsWith(viewKey) match both the main and the ref field.
     */
    private static final String dimKey = "bcmdim";
    private static final String viewKey = "bcmview";
    private static final String refDimKey = "refbcmdim";
    private static final String refViewKey = "refbcmview";
    private static final String modelKey = "bcmmodel";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // 注册通用F7
        this.addF7SelectListener(this, modelKey, dimKey, viewKey, refDimKey, refViewKey);
    }

    @Override
    void fillBackData(SysSettingInfo settingInfo) {
        BcmSysSetting sysSetting = (BcmSysSetting)settingInfo;

        IDataModel dataModel = this.getModel();
        // Values are written in dependency order (model, dimension, view), the same order the
        // change handlers clear them in.
        dataModel.setValue(modelKey, sysSetting.getModel());
        dataModel.setValue(dimKey, sysSetting.getDim());
        dataModel.setValue(viewKey, sysSetting.getView());
        // The ref pair is restored only when the saved setting uses it.
        if(sysSetting.isUseRefField()){
            dataModel.setValue(refDimKey, sysSetting.getRefDim());
            dataModel.setValue(refViewKey, sysSetting.getRefView());
        }
    }

    @Override
    SysSettingInfo selSettingInfo() {
        BcmSysSetting setting = new BcmSysSetting();

        // Fails fast without a source model, since the dimension and view lookups are all scoped
        // to it.
        DynamicObject modelObj = (DynamicObject)this.getValue(modelKey, null);
        if(modelObj==null){
            throw new KDBizException(ResManager.loadKDString("请先选择源体系", "IntegrationBcmSysFormPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        setting.setModel(modelObj.getLong("id"));

        this.selectVal(setting, false);

        //使用辅助字段，则必输
        if(this.isUseAssistField()){
            this.selectVal(setting, true);
        }

        return setting;
    }

    private void selectVal(BcmSysSetting setting, boolean isRef){
        String dimKey = this.getDimKey(isRef);
        // preSign is put into the error text so the user can tell whether the main or the ref
        // field is missing.
        String preSign = this.getPreSign(isRef);
        String viewKey = this.getViewKey(isRef);

        DynamicObject dimObj = (DynamicObject)this.getValue(dimKey, null);
        if(dimObj==null){
            throw new KDBizException(ResManager.loadResFormat("请先选择%1维度", "IntegrationBcmSysFormPlugin_2",
                    "epm-eb-formplugin", new Object[]{preSign}));

        }
        String dimNum = dimObj.getString("number");

        Long viewId = null;
        // Only the Entity dimension needs an organisation view; for any other dimension the stored
        // view id stays null.
        if(SysDimensionEnum.Entity.getNumber().equals(dimNum)){
            DynamicObject viewObj = (DynamicObject)this.getValue(viewKey, null);
            if(viewObj==null){
                throw new KDBizException(ResManager.loadResFormat("请先选择%1组织视图", "IntegrationBcmSysFormPlugin_3",
                        "epm-eb-formplugin", new Object[]{preSign}));
            }
            viewId = viewObj.getLong("id");
        }
        if(isRef){
            // Only the ref branch also stores the dimension number.
            setting.setRefDim(dimObj.getLong("id"));
            setting.setRefDimNum(dimObj.getString("number"));
            setting.setRefView(viewId);
        } else {
            setting.setDim(dimObj.getLong("id"));
            setting.setView(viewId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if(isEmpty(propName)){
            return;
        }

        // Dimension is tested before view and model because of the shared suffixes. "refbcmdim"
        // lands here too, and dealDimChange uses the full name to pick the pair.
        if(propName.endsWith(dimKey)){
            this.dealDimChange(propName, false);  // 维度改变

        } else if(propName.endsWith(viewKey)){  // 视图改变
            this.dealViewChange(propName);

        } else if(propName.endsWith(modelKey)){  // 模型改变
            this.dealModelChange();
        }
    }

    /**
     * 需要隐藏的字段
     */
    @Override
    public List<String> getRefFieldKeys4Hide(boolean isOpen, boolean isInit) {
        // On open after init, only the ref dimension key is returned instead of the base class's
        // list.
        if(!isInit && isOpen){
            return Collections.singletonList(refDimKey);
        }
        return super.getRefFieldKeys4Hide(isOpen, isInit);
    }

    /**
     * 初始化字段状态
     */
    @Override
    protected void initItemStatus(){
        super.initItemStatus();
        // Running the change handler with isInit true sets view visibility and assist-field
        // locking for the loaded values without clearing anything.
        this.dealDimChange(dimKey, true);
        this.dealDimChange(refDimKey, true);
    }

    /**
     * 处理维度改变
     */
    private void dealDimChange(String dimKey, boolean isInit){
        // 组织视图处理
        boolean isRef = this.isRef(dimKey);
        String viewKey = this.getViewKey(isRef);
        String dimNumber = (String)this.getValue(dimKey, "number");
        // The view field is shown only for the Entity dimension, matching the rule in selectVal
        // that only Entity needs a view.
        boolean showView = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
        this.getView().setVisible(showView, viewKey);

        if(!isInit){
            // 清空视图
            if(this.getValue(viewKey, null) != null){
                this.getModel().setValue(viewKey, null);
            } else {
                // 清空已选择好的值
                this.clearEntryMemberVal(isRef);
            }
        }

        // 使用辅助字段处理
        if(!isRef){
            // A main Year dimension forces the assist field on and locks it. On a user change, the
            // ref dimension is set to the model's Period dimension looked up in bcm_dimension.
            // This is the only route to Period, because addDimFilter leaves it out of the F7 list.
            if(SysDimensionEnum.Year.getNumber().equals(dimNumber)){
                this.getModel().setValue("useassistfield", true);
                if(!isInit){
                    Long periodDimId = (Long)CommonServiceHelper.getValueFromDB("bcm_dimension", "id",
                            "model,number", new Object[]{getValue(modelKey, "id"), SysDimensionEnum.Period.getNumber()});
                    this.getModel().setValue(refDimKey, periodDimId);
                }
                this.getView().setEnable(false, "useassistfield", refDimKey);
            } else {
                this.getView().setEnable(true, "useassistfield", refDimKey);
            }
        }
    }

    private void dealModelChange(){
        // Clearing the dimension starts the dimension-change cascade, which also resets the view
        // and member values.
        this.getModel().setValue(dimKey, null);
        // 使用辅助字段处理
        if(this.isUseAssistField()){
            this.getModel().setValue(refDimKey, null);
        }
    }

    private void dealViewChange(String viewKey){
        // 清空已选择好的值
        boolean isRef = this.isRef(viewKey);
        this.clearEntryMemberVal(isRef);
    }

    /**
     * 通用F7选择之前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event){
        String f7Key = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();

        if(modelKey.equals(f7Key)){
            // The model F7 is told to skip its default filter, so only the BCM service's model
            // list decides what is offered.
            event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
            this.addModelFilter(filters);

        } else if(f7Key.endsWith(dimKey)){
            this.addDimFilter(filters, f7Key);

        } else if(f7Key.endsWith(viewKey)){
            this.addViewFilter(filters);

            // The view F7 also gets the custom parameter "custom" set to 1 on top of the model
            // filter.
            showParameter.setCustomParam("custom", 1);
        }
    }

    private void addModelFilter(List<QFilter> filters){
        // The BCM service returns a map keyed by model number. A null result leaves the number set
        // empty.
        Map<String, Object> permModelInfo = (Map)DispatchServiceHelper.invokeBizService("fi", "bcm", "BIModelService", "getModels", new Object[0]);
        Set<String> modelNumbers = new HashSet<>(16);
        if (permModelInfo != null) {
            modelNumbers.addAll(permModelInfo.keySet());
        }
        filters.add(new QFilter("number", "in", modelNumbers));

    }

    private void addDimFilter(List<QFilter> filters, String fieldKey) {
        Long modelId = (Long)this.getValue(modelKey, "id");

        // 辅助字段，不可选择原字段所选的维度
        if(fieldKey.equals(refDimKey)){
            String sourceDim = (String)this.getValue(dimKey, "number");
            if(isEmpty(sourceDim)){
                filters.add(new QFilter("1", "=", -1));
            } else {
                filters.add(new QFilter("number", "!=", sourceDim));
            }
        }

        // 模型中的维度
        filters.add(new QFilter("model", "=", modelId));

        //不能选择期间维度
        filters.add(new QFilter("number", "!=", SysDimensionEnum.Period.getNumber()));
    }

    private void addViewFilter(List<QFilter> filters) {
        Long modelId = (Long)this.getValue(modelKey, "id");

        // 模型中的组织视图
        filters.add(new QFilter("model", "=", modelId));
    }

    @Override
    public void onCall(PCPageEvent event){
        super.onCall(event);

    }

    /**
     * 打开F7
     */
    @Override
    protected void doOpenF7(CellClickEvent event){
        super.doOpenF7(event);

        // The clicked cell says whether it belongs to the main or the ref pair, and that decides
        // which dimension and view fields are read.
        boolean isRef = event.isRef();
        String dimKey = this.getDimKey(isRef);
        // 源维度ID
        Long dimId = (Long)this.getValue(dimKey, "id");
        String dimNum = (String)this.getValue(dimKey, "number");
        ILocaleString dimName = (ILocaleString)this.getValue(dimKey, "name");
        // Without a chosen dimension the F7 is not opened; a tip is shown instead.
        if(isEmpty(dimId)){
            this.getView().showTipNotification(ResManager.loadResFormat("请先选择%1维度",
                    "IntegrationBcmSysFormPlugin_2", "epm-eb-formplugin", new Object[]{this.getPreSign(isRef)}));
            return;
        }

        // 获取实体编码
        String memberFormByDim = this.getMemberFormByDim(dimId);

        // 源体系ID
        Long modelId = (Long)this.getValue(modelKey, "id");
        DynamicObject bcmModel = getBCMModel(modelId);
        String modelNumber = bcmModel.getString("number");

        // 源视图
        Long viewId = null;
        String viewNumber = null;
        // Entity dimensions also need a view, and its number is passed as the schema number; other
        // dimensions pass null.
        if(SysDimensionEnum.Entity.getNumber().equals(dimNum)){
            String viewKey = this.getViewKey(isRef);
            viewId = (Long)this.getValue(viewKey, "id");
            if(isEmpty(viewId)){
                this.getView().showTipNotification(ResManager.loadResFormat("请先选择%1组织视图",
                        "IntegrationBcmSysFormPlugin_3", "epm-eb-formplugin", new Object[]{this.getPreSign(isRef)}));
                return;
            }
            viewNumber = (String)this.getValue(viewKey, "number");
        }

        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setModelNumber(modelNumber);
        f7Param.setDimensionId(dimId);
        f7Param.setDimensionNumber(dimNum);
        f7Param.setDimensionName(dimName.getLocaleValue());
        f7Param.setEntityNumber(memberFormByDim);
        f7Param.setSchemaNumber(viewNumber);
        f7Param.setReturnClassName(ListSelectedRowCollection.class.getName());
        f7Param.setMultiSelect(false);// 单选
        // 将当前的member作为设置参数，以返回进来定位
        if(StringUtils.isNotEmpty(event.getCurrentNumbVal())){
            List<String[]> members = new ArrayList<>();
            members.add(new String[]{null, event.getCurrentNumbVal(), null});
            f7Param.setSelectedVirtualMember(members);
            f7Param.setBackFillVirtualMember(true);
        }

        // The budget-side model id comes from the base class, separate from the BCM model id set
        // above.
        f7Param.setEbModelId(this.getModelId());

        this.openF7(f7Param, event.getColKey());
    }

   @Override
   protected void b4F7ValBack(MemberMapF7ValPojo pojo, CellClickEvent cellClickEvent){
       // Every value picked in this F7 is flagged as a leaf before it is written back.
       pojo.setLeaf(true);
   }

    // 处理映射分录表达式
    @Override
    protected void dealMapEntryExp(EntryExpEvent expEvent){
        super.dealMapEntryExp(expEvent);
        // 源系统页面显示范围列
        if(this.isSourceSysForm()) {
            expEvent.setShowRangeCol(true);
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);

    }
    /**
     * 通过维度获取实体编码
     */
    private String getMemberFormByDim(Long dimId) {
        String formKey = null;
        // With no dimension id, no lookup is done and null is returned.
        if(notEmpty(dimId)){
            formKey = (String)CommonServiceHelper.getValueFromDB("bcm_dimension", "memberform", "id", new Object[]{dimId});
        }
        return formKey;
    }

    private String getDimKey(boolean isRef){
        return isRef ? refDimKey : dimKey;
    }

    private String getViewKey(boolean isRef){
        return isRef ? refViewKey : viewKey;
    }

    @Override
    protected String getMainFieldKey() {
        // The main dimension field is reported as this form's main field key.
        return dimKey;
    }
}
