/*
 * Drives the edit form for a dimension relation scheme that belongs to one model. The form holds a
 * grid of dimensions, each with an optional view and property, plus an affect range that can
 * narrow the scheme to chosen business models. Form events set which fields are editable: a new
 * record takes its model from the caller's "modelId" parameter, and a record already referenced by
 * member relations or templates has its range, business models, buttons and row fields locked.
 * Changing the range or the business models clears the row data, and picking a dimension fills in
 * or clears that row's view and property. The F7 hooks filter each picker by the current model,
 * range and business models, and on save the validate pass must succeed before the name suffix,
 * sequence, audit fields and version are stamped.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @FileName DimensionRelationPlugin
 * @Description 维度关联
 */
public class DimensionRelationPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * 字段
     */
    private static final String BUSINESSMODEL = "businessmodel";
    /**
     * These keys name fields on each ENTRYENTITY row, so the view code reads and enables them one
     * row index at a time, while AFFECTRANGE and BUSINESSMODEL sit on the header.
     */
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_PROPERTY = "dimproperty";
    private static final String DIMENSION_VIEW = "dimview";
    private static final String AFFECTRANGE = "affectrange";

    /**
     * Control keys of the grid toolbar buttons: setBtnAddEnable enables or disables BTN_ADD
     * against the row limit, and beforeBindData locks all four when the scheme is in use.
     */
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_DEL = "btn_del";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * 方案维度数量限制：
     * 影响范围为业务模型时最多2个维度，其他情况最多6个维度，最少均为2个
     */
    private static final int DIM_MAX_COUNT = 6;
    /**
     * DIM_MIN_COUNT also serves as the row cap for the business model range in setBtnAddEnable and
     * validate, while validate's lower bound is written as the literal 2.
     */
    private static final int DIM_MIN_COUNT = 2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance handles all four pickers, and beforeF7Select routes them by field
        // name, so a new picker field needs both a registration here and a case in that switch.
        this.addF7SelectListener(this, BUSINESSMODEL, DIMENSION, DIMENSION_VIEW,DIMENSION_PROPERTY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the caller's "modelId" custom parameter; getModelId reads this
        // field, so every model-scoped query and cache lookup in this class depends on it.
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("modelId"));
        // The affect range is read-only on both new and loaded records, here and again in
        // beforeBindData.
        this.getView().setEnable(false, AFFECTRANGE);
        // Sets view and property enablement for each existing row from its dimension; rows without
        // a dimension get both disabled.
        this.setViewEnable();
        this.setBusinessModelVisible();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setEnable(false, AFFECTRANGE);
        // Only saved records, those with a non-zero id per isModify, go through this branch.
        if (this.isModify()) {
            this.getView().setEnable(Boolean.FALSE, "number");
            this.setBtnAddEnable();
            // A referenced scheme has its dimension structure frozen; an unreferenced one only
            // gets its per-row view and property enablement recomputed.
            boolean inUse = this.checkInUse();
            if (inUse) {
                //被引用,影响范围/业务模型/新增删除按钮/上下移动按钮/分录维度字段 不允许编辑
                this.getView().setEnable(false, BUSINESSMODEL, AFFECTRANGE, BTN_ADD, BTN_DEL, BTN_UP, BTN_DOWN);
                // Row fields are locked one row index at a time, because setEnable with a row
                // index applies to that row only.
                DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
                for (int i = 0; i < entryEntitys.size(); i++) {
                    this.getView().setEnable(false, i, DIMENSION);
                    this.getView().setEnable(false, i, DIMENSION_VIEW);
                    this.getView().setEnable(false, i, DIMENSION_PROPERTY);
                }
            } else {
                this.setViewEnable();
            }
            // Runs in both branches so that the business model field's visibility matches the
            // stored range.
            this.setBusinessModelVisible();
        }
    }

    /***
     * @return 是否被引用
     * @Description 是否被维度成员关联或模板引用
     */
    private Boolean checkInUse() {
        // Checks two kinds of reference in order and stops at the first hit: member relation rows
        // whose relationid is this record, then templates of the current model whose
        // dimrelationinfo2 multi-basedata holds this id.
        boolean isUse = false;
        Object object = this.getModel().getValue("id");
        Long id = IDUtils.toLong(object);
        if (object != null) {
            isUse = QueryServiceHelper.exists("epm_dimmemberrelation",new QFilter[]{new QFilter("relationid","=",id)});
        }

        if (!isUse) {
            QFilter qFilter = new QFilter("model","=", this.getModelId());
            qFilter.and(new QFilter("dimrelationinfo2.fbasedataid","=",id));
            isUse = QueryServiceHelper.exists("eb_templateentity", qFilter.toArray());
        }
        return isUse;
    }

    //影响范围为业务模型时显示业务模型字段
    private void setBusinessModelVisible() {
        boolean isVisible = false;
        Object range = this.getModel().getValue(AFFECTRANGE);
        if(range!=null){
            // Compares the range value with the BIZMODEL index; a null range keeps the business
            // model field hidden.
            isVisible = DimRelationScope.BIZMODEL.getIndex().equals(range);
        }
        this.getView().setVisible(isVisible, BUSINESSMODEL);
    }

    /**
     * 清空业务模型
     */
    private void setBusinessmodelEmpty() {
        // Used only when the range changes, so switching the range always starts with no business
        // model selected.
        this.getModel().setValue(BUSINESSMODEL, null);
    }

    /**
     * 清空分录中的维度、维度视图、维度属性
     */
    private void clearEntryEntityData() {
        // Writes straight onto the row objects rather than through model setValue, so handlers
        // such as afterSelectDimension do not run for these fields. The rows themselves stay, so
        // the row count and the add-button state are unchanged, and updateView redraws the grid.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject entryEntity : entryEntitys) {
            entryEntity.set(DIMENSION, null);
            entryEntity.set(DIMENSION_VIEW, null);
            entryEntity.set(DIMENSION_PROPERTY, null);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 根据各行维度控制维度视图、维度属性是否可编辑
     */
    private void setViewEnable() {
        // Each row can cost up to two existence queries, so six rows can mean up to twelve
        // lookups.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entity = entryEntitys.get(i);
            DynamicObject dimension = entity.getDynamicObject(DIMENSION);
            boolean viewEnable = false;
            boolean propertyEnable = false;
            if (dimension != null) {
                viewEnable = this.checkHasView(dimension);
                propertyEnable = this.checkHasProperty(dimension);
            }
            this.getView().setEnable(viewEnable, i, DIMENSION_VIEW);
            this.getView().setEnable(propertyEnable, i, DIMENSION_PROPERTY);
        }
    }

    //检查维度视图
    private Boolean checkHasView(DynamicObject dimension) {
        // ChangeType and AuditTrail return false without a query. Any other dimension has a view
        // only if eb_dimensionview holds a row for the current model and this dimension id.
        String dimNumber = dimension.getString("number");
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) || SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            return false;
        } else {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
            return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{qFilter});
        }
    }

    //检查维度属性
    private Boolean checkHasProperty(DynamicObject dimension) {
        // Dimensions flagged issysdimension return false unless their number is Entity. Entity and
        // non-system dimensions fall through to the eb_customproperty lookup for this model and
        // dimension.
        String dimNumber = dimension.getString("number");
        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            //系统维度中除了单位维度,其他均不能自定义属性
            boolean sysDimension = dimension.getBoolean("issysdimension");
            if (sysDimension) {
                return false;
            }
        }
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
        return QueryServiceHelper.exists("eb_customproperty", new QFilter[]{qFilter});
    }

    @Override
    public Long getModelId() {
        // Precondition: the "model" field must hold a basedata object, because it is cast and
        // dereferenced with no null check. afterCreateNewData sets it for new records.
        return ((DynamicObject) this.getModel().getValue("model")).getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field. The range case also re-evaluates the add button,
        // because the row limit is 2 under the business model range and 6 under any other.
        String key = e.getProperty().getName();
        switch (key) {
            case AFFECTRANGE:
                this.setBusinessModelVisible();//影响范围 控制业务模型显示
                this.setBusinessmodelEmpty();// 清空业务模型数据
                this.clearEntryEntityData(); //清空分录数据
                this.setBtnAddEnable();// 控制新增按钮
                break;
            case BUSINESSMODEL:
                // The selectable dimensions depend on the chosen business models, so any change to
                // them empties every row's dimension, view and property.
                this.clearEntryEntityData();
                break;
            case DIMENSION:
                this.afterSelectDimension(e); //选择维度值触发联动
                break;
            default:
                break;
        }
    }

    private void afterSelectDimension(PropertyChangedArgs e) {
        // Only the first change entry is handled, and its row index decides which row is updated.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            int rowIndex = changeSet[0].getRowIndex();
            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                // A cleared dimension disables both dependent fields but does not clear their
                // values.
                this.getView().setEnable(false, rowIndex, DIMENSION_PROPERTY, DIMENSION_VIEW);
            } else {
                // Re-reads the row's dimension from the model to get a DynamicObject with number
                // and name, rather than using the raw new value.
                DynamicObject dim = (DynamicObject) this.getModel().getValue(DIMENSION, rowIndex);
                if(dim!=null){
                    String dimNumber = dim.getString("number");
                    Boolean hasView = this.checkHasView(dim);
                    this.getView().setEnable(hasView, rowIndex, DIMENSION_VIEW);
                    // The old view is cleared before any default is set, so a dimension without
                    // views ends with an empty, disabled view field.
                    this.getModel().setValue(DIMENSION_VIEW, null, rowIndex);
                    if(hasView){
                        // The cache is keyed by model id. getViewsByBusModelIncludeBase maps
                        // dimension numbers to view ids for a business model together with its
                        // base model.
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                        Object range = this.getModel().getValue(AFFECTRANGE);
                        //如果是业务模型的,查询关联的业务模型及base模型（可能存在多个）上面的维度视图，如果关联的多个业务模型在该维度的视图不一致则报错提示
                        if(DimRelationScope.BIZMODEL.getIndex().equals(range)){
                            Set<Long> businessIds = this.getBusinessModelIds();
                            // 0 marks that no view has been taken yet: the first business model's
                            // view id replaces it, and each later one must be equal. Example: ids
                            // 101 and 101 set the row's view to 101, while 101 then 205 throws a
                            // KDBizException that names the dimension.
                            Long viewId=0L;
                            for(Long businessId:businessIds){
                                Map<String,Long> views=modelCache.getViewsByBusModelIncludeBase(businessId);
                                Long tempViewId=views.get(dimNumber);
                                if (Long.valueOf(0L).equals(viewId)){
                                    viewId=tempViewId;
                                }else{
                                    if(!Objects.equals(viewId, tempViewId)){
                                        throw new KDBizException(ResManager.loadResFormat("当前选择的业务模型在%1维度不存在共同的维度视图。", "DimensionRelationPlugin_8",
                                                "epm-eb-formplugin", new Object[]{dim.getString("name")}));
                                    }
                                }
                            }
                            this.getModel().setValue(DIMENSION_VIEW,viewId , rowIndex);
                        }
                        else{
                            // 业务中立默认设置维度数据原始视图值
                            QFilter qFilter = new QFilter("model", "=", this.getModelId());
                            qFilter.and(new QFilter("dimension", "=", dim.getPkValue()));
                            qFilter.and(new QFilter("source", "=", "1"));
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id", qFilter.toArray());
                            this.getModel().setValue(DIMENSION_VIEW, dynamicObject.getLong("id"), rowIndex);
                        }
                    }
                    // Property enablement is computed apart from the view result, and the property
                    // value is always cleared, so a property from the previous dimension cannot
                    // stay on the row.
                    this.getView().setEnable(this.checkHasProperty(dim), rowIndex, DIMENSION_PROPERTY);
                    this.getModel().setValue(DIMENSION_PROPERTY, null, rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is intercepted. A failed validate cancels it before any field is stamped, so a
        // rejected save leaves the name, sequence and audit fields untouched.
        if (args.getSource() instanceof Save) {
            if (!validate()) {
                args.setCancel(true);
                return;
            }
            //影响范围为业务模型时名称追加(*)后缀
            Object range = this.getModel().getValue(AFFECTRANGE);
            // The suffix is added at most once: "Plan A" becomes "Plan A(*)", and "Plan A(*)"
            // stays as it is on later saves. validate has already rejected a null name before this
            // toString runs.
            if (DimRelationScope.BIZMODEL.getIndex().equals(range)) {
                String name = this.getModel().getValue("name").toString();
                String end = "(*)";
                if (!name.endsWith(end)) {
                    name += end;
                }
                this.getModel().setValue("name", name);
            }
            // Creation stamps and the sequence are written only for new records, so an edit keeps
            // the original creator, time and sequence.
            if (!this.isModify()) {
                //序号 --- 规则为前一条+1
                Object seqObj = this.getView().getFormShowParameter().getCustomParam("dseq");
                if(Objects.isNull(seqObj)){
                    this.getModel().setValue("dseq", 1);
                }else {
                    this.getModel().setValue("dseq", Integer.parseInt(seqObj.toString())+1);
                }
                //创建时间与创建人
                this.getModel().setValue("createtime", TimeServiceHelper.now());
                this.getModel().setValue("creator", UserUtils.getUserId());
            }
            //修改时间与修改人
            this.getModel().setValue("modifytime",TimeServiceHelper.now());
            this.getModel().setValue("modifier", UserUtils.getUserId());
            // 生成全局ID作为版本号
            this.getModel().setValue("version", DBServiceHelper.genGlobalLongId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Adding and deleting rows both re-check the limit, so the add button follows the current
        // row count.
        this.setBtnAddEnable();
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.setBtnAddEnable();
    }

    /**
     * 根据影响范围控制新增按钮：业务模型最多2个维度，其他最多6个维度
     */
    private void setBtnAddEnable() {
        // Example: under the business model range with 2 rows, 2 < 2 fails and the button is
        // disabled. Under any other range, 5 rows pass 5 < 6, and a sixth row disables it.
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        //维度最多选择6个或者2个
        int limit;
        //如果为业务模型,最多两个维度
        if (DimRelationScope.BIZMODEL.getIndex().equals(this.getModel().getValue(AFFECTRANGE))) {
            limit = DIM_MIN_COUNT;
        } else {
            limit = DIM_MAX_COUNT;
        }
        if (rowCount < limit) {
            this.getView().setEnable(true, BTN_ADD);
        } else {
            this.getView().setEnable(false, BTN_ADD);
        }
    }


    /**
     * 保存前校验
     */
    private boolean validate() {
        // Checks run in a fixed order and stop at the first failure, each with its own message:
        // row counts, row contents, number, name, then the cross-scheme checks for enabled
        // business model schemes.
        Long id = (Long) this.getModel().getValue("id");
        Object number = this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Count rules: fewer than 2 rows always fails, 3 or more fails under the business model
        // range, and 7 or more fails under any range.
        if (entryEntity.size() < 2) {
            getView().showErrorNotification(ResManager.loadKDString("至少选择2个维度。", "DimensionRelationPlugin_9", "epm-eb-formplugin"));
            return false;
        }
        if (DimRelationScope.BIZMODEL.getIndex().equals(this.getModel().getValue(AFFECTRANGE))
                && entryEntity.size() > DIM_MIN_COUNT) {
            getView().showErrorNotification(ResManager.loadKDString("影响范围为业务模型的方案只能选择两个维度。", "DimensionRelationPlugin_17", "epm-eb-formplugin"));
            return false;
        }
        if (entryEntity.size() > DIM_MAX_COUNT) {
            getView().showErrorNotification(ResManager.loadKDString("最多选择6个维度。", "DimensionRelationPlugin_12", "epm-eb-formplugin"));
            return false;
        }
        boolean notAccount = false;
        // notAccount is set when the range is business model and more than one business model
        // entry is selected. In that case any row whose dimension number is Account is rejected.
        MulBasedataDynamicObjectCollection businessCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue(BUSINESSMODEL);
        //判断业务模型的个数
        if (DimRelationScope.BIZMODEL.getIndex().equals(this.getModel().getValue(AFFECTRANGE)) && businessCollection.size() > 1) {
            notAccount = true;
        }
        // Per row: a missing dimension fails, and a dimension that has views per checkHasView must
        // have its view filled. A property is never required.
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
            if (dimension == null) {
                getView().showErrorNotification(ResManager.loadKDString("请填写完整关联维度。", "DimensionRelationPlugin_10", "epm-eb-formplugin"));
                return false;
            }
            DynamicObject dimview = dynamicObject.getDynamicObject(DIMENSION_VIEW);
            if (this.checkHasView(dimension)) {
                if (dimview == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请填写完整维度视图。", "DimensionRelationPlugin_11", "epm-eb-formplugin"));
                    return false;
                }
            }
            if (notAccount) {
                if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimension.getString("number"))) {
                    getView().showErrorNotification(ResManager.loadKDString("多个业务模型不允许选择科目。", "DimensionRelationPlugin_16", "epm-eb-formplugin"));
                    return false;
                }
            }
        }

        // Number checks are skipped when the number is null. The duplicate check applies to new
        // records only. Whitespace is caught by comparing with the trimmed value, so "AB " or "
        // AB" fails while "A B" passes here.
        if (number != null) {
            String num = number.toString();
            String numTrim = num.trim();

            if(checkNumberRepeat(num)){
                this.getView().showErrorNotification(ResManager.loadKDString("编码已经存在。", "DimensionRelationPlugin_0", "epm-eb-formplugin"));
                return false;
            }

            if(!num.equals(numTrim)){
                this.getView().showErrorNotification(ResManager.loadKDString("编码不能输入空格。", "DimensionRelationPlugin_6", "epm-eb-formplugin"));
                return false;
            }

            // matches needs the whole number to consist of characters from U+4E00 to U+9FA5, so a
            // value mixing such characters with letters passes this check. NumberCheckUtils then
            // applies its own rule, and any non-empty message it returns blocks the save.
            if (num.matches("[\u4e00-\u9fa5]+")) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码不能输入中文", "DimensionRelationPlugin_2", "epm-eb-formplugin"));
                return false;
            }
            String tip = NumberCheckUtils.checkNumberRule(num);
            if (StringUtils.isNotEmpty(tip)) {
                this.getView().showErrorNotification(tip);
                return false;
            }
        }

        // Name uniqueness is checked within the current model, excluding this record's own id, so
        // re-saving under an unchanged name passes.
        if (name == null || StringUtils.isEmpty(name.toString())) {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空或仅输入空格", "DimensionRelationPlugin_1", "epm-eb-formplugin"));
            return false;
        }else if(checkNameRepeat(name.toString(),id)){
            this.getView().showErrorNotification(ResManager.loadKDString("名称已经存在。", "DimensionRelationPlugin_13", "epm-eb-formplugin"));
            return false;
        }

        // The enable value is unboxed directly, so it must be a non-null Boolean. Cross-scheme
        // checks run only for enabled schemes under the business model range.
        boolean enable = (Boolean) this.getModel().getValue("enable");
        if(enable && DimRelationScope.BIZMODEL.getIndex().equals(this.getModel().getValue(AFFECTRANGE))){
            Long modelId = getModelId();
            Set<Long> businessIds = this.getBusinessModelIds();
            if(businessIds.size() ==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "DimensionRelationPlugin_5", "epm-eb-formplugin"));
                return false;
            }
            this.getModel().getEntryEntity(ENTRYENTITY);
            //逐个业务模型校验
            for(Long businessId:businessIds){
                List<DynamicObject> templates = this.getTemplates(modelId,businessId);
                if(templates !=null && templates.size()>0){
                    for(DynamicObject template:templates){
                        DynamicObjectCollection dimrelationinfos = template.getDynamicObjectCollection("dimrelationinfo2");
                        // fbasedataid_id yields the ids of the relation schemes referenced by the
                        // template's dimrelationinfo2 entries.
                        List<Long> dimRelations = dimrelationinfos.stream().map(e->(e.getLong("fbasedataid_id"))).collect(Collectors.toList());
                        // The checks run in the order property type, repeat, then cycle, and the
                        // first true result stops validation with its message.
                        boolean dimPropertyNotSameType = isDimPropertyNotSameType(modelId,businessId, id,dimRelations);
                        if(dimPropertyNotSameType){
                            this.getView().showErrorNotification(ResManager.loadResFormat("方案冲突, 同一维度与维度视图的组合，要么按维度成员设置，要么按维度属性设置。", "DynamicTemplateEdit_3",
                                    "epm-eb-formplugin", new Object[0]));
                            return false;
                        }
                        boolean dimRepeat = isDimRepeat(modelId,businessId, id,dimRelations);
                        if(dimRepeat){
                            this.getView().showErrorNotification((ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。", "DynamicTemplateEdit_2",
                                    "epm-eb-formplugin", new Object[0])));
                            return false;
                        }
                        boolean circle = isCircle(modelId,businessId, id,dimRelations);
                        if(circle){
                            this.getView().showErrorNotification(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。","DimensionRelationPlugin_3","epm-eb-formplugin"));
                            return false;
                        }
                    }
                }else{
                    boolean dimPropertyNotSameType = isDimPropertyNotSameType(modelId,businessId, id,new ArrayList<>(10));
                    if(dimPropertyNotSameType){
                        this.getView().showErrorNotification(ResManager.loadResFormat("同一维度与维度视图的组合，只支持一种设置方式，要么按维度成员设置，要么按维度属性设置。", "DynamicTemplateEdit_4",
                                "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                    boolean dimRepeat = isDimRepeat(modelId,businessId, id,new ArrayList<>(10));
                    if(dimRepeat){
                        this.getView().showErrorNotification((ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。", "DynamicTemplateEdit_2",
                                "epm-eb-formplugin", new Object[0])));
                        return false;
                    }
                    boolean circle = isCircle(modelId,businessId, id,new ArrayList<>(10));
                    if(circle){
                        this.getView().showErrorNotification(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。","DimensionRelationPlugin_3","epm-eb-formplugin"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private List<DynamicObject> getTemplates(Long modelId,Long bizModelId) {
        // Loads full template objects for the model whose dataset belongs to the given business
        // model and whose isrelation is "1". It keeps only those with at least one
        // dimrelationinfo2 entry.
        String selectFields = "id,name,number,model,dataset,dataset.businessmodel,dimrelationinfo2";
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("dataset.businessmodel", "=", bizModelId));
        qFilter.and(new QFilter("isrelation", "=", "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templateentity", selectFields, qFilter.toArray());
        return Arrays.stream(dynamicObjects).filter(e -> e.getDynamicObjectCollection("dimrelationinfo2").size() > 0).collect(Collectors.toList());
    }

    /***
     * 校验重复维度的维度属性类型是否一致
     * @param relationIds
     * @return
     */
    public boolean  isDimPropertyNotSameType(Long modelId,Long bizModelId,Long newRelationId,List<Long> relationIds){
        // Appends newRelationId to the list passed in, not to a copy, then delegates to
        // DimensionRelationUtils with the model and business model ids.
        relationIds.add(newRelationId);
        return kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.isDimPropertyNotSameType(modelId,bizModelId,relationIds);
    }

    /**
     * 校验维度重复
     * @param modelId
     * @param newRelationId
     * @param relationIds
     * @return
     */
    public boolean  isDimRepeat(Long modelId,Long bizModelId,Long newRelationId,List<Long> relationIds){
        // Appends newRelationId to the passed list, then has DimensionRelationUtils.isDimRepeat
        // check the combined ids for this business model.
        relationIds.add(newRelationId);
        return kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.isDimRepeat(modelId,bizModelId,relationIds);
    }

    /**
     * 校验是否形成依赖关系
     * @param modelId
     * @param newRelationId
     * @param relationIds
     * @return
     */
    public boolean  isCircle(Long modelId,Long bizModelId,Long newRelationId,List<Long> relationIds){
        // Appends newRelationId, then asks DimensionRelationUtils.isCircle whether the combined
        // relations form a dependency cycle for this business model.
        relationIds.add(newRelationId);
        return kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.isCircle(modelId,bizModelId,relationIds);
    }

    /***
     *
     * @param number
     * @return 是否有编码相同
     */
    private boolean checkNumberRepeat(String number) {
        // Existing records always return false, so editing a record never trips the
        // duplicate-number check. For new records the lookup covers the current model's
        // epm_dimensionrelation rows.
        if(!this.isModify()){
            QFilter qf = new QFilter("model","=",this.getModelId());
            qf.and(new QFilter("number", "=", number));
            return QueryServiceHelper.exists("epm_dimensionrelation", new QFilter[]{qf});
        }
        return false;
    }
    /***
     *
     * @param name,id
     * @return 是否有名称相同
     */
    private boolean checkNameRepeat(String name,Long id){
        // The id "!=" condition leaves the record itself out of the name lookup; a new record
        // excludes whatever id value the model holds.
        QFilter qf = new QFilter("model","=",this.getModelId());
        qf.and(new QFilter("id","!=",id));
        qf.and(new QFilter("name", "=", name));
        return QueryServiceHelper.exists("epm_dimensionrelation", new QFilter[]{qf});
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Routes each picker opening by field; a field without a case opens with no added filter.
        String key = event.getProperty().getName();
        switch (key) {
            case BUSINESSMODEL:
                this.businessModelBeforeF7(event);
                break;
            case DIMENSION:
                this.dimensionBeforeF7(event, key);
                break;
            case DIMENSION_VIEW:
            case DIMENSION_PROPERTY:
                this.beforeSelectViewOrProperty(event, key);
                break;
            default:
        }
    }

    private Set<Long> getBusinessModelIds(){
        // Entries whose fbasedataid is null are skipped, and collecting into a Set drops duplicate
        // business model ids.
        MulBasedataDynamicObjectCollection businessCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue(BUSINESSMODEL);
        return businessCollection.stream().filter(e->e.getDynamicObject("fbasedataid")!=null).map(e->e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }

    /***
     * 选择维度F7
     * @param event
     * @param key
     */
    private void dimensionBeforeF7(BeforeF7SelectEvent event, String key) {
        // Without a range there is no basis for the dimension list, so the picker is cancelled
        // with a tip.
        Object range = this.getModel().getValue(AFFECTRANGE);
        if (range == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择影响范围。", "DimensionRelationPlugin_4", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        //当前模型ID
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 根据影响范围确定可选维度
        List<Dimension> dimensionList = null;
        // Under the business model range, the list is the intersection of each business model's
        // dimensions, matched by Dimension equality. Example: one model offering Entity, Account
        // and Period and another offering Entity and Period leave Entity and Period.
        if (DimRelationScope.BIZMODEL.getIndex().equals(range)) {
            Set<Long> businessIds = this.getBusinessModelIds();
            if(businessIds.size() ==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "DimensionRelationPlugin_5", "epm-eb-formplugin"));
                event.setCancel(true);
                return;
            }
            for(Long businessId:businessIds){
                if(dimensionList == null){
                    dimensionList = modelCache.getDimensionListByBusModel(businessId);
                }else{
                    List<Dimension> list = modelCache.getDimensionListByBusModel(businessId);
                    dimensionList = dimensionList.stream().filter(item -> list.contains(item)).collect(Collectors.toList());
                }
            }
        } else {
            // Under other ranges the model's epm_dimension rows are queried first. If there are
            // none, the method returns without adding a filter, so the control's own filters
            // apply.
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", "id", new QFilter[]{qFilter});
            if (doc == null || doc.size() == 0) {
                return;
            }
            dimensionList = modelCache.getDimensionList();
        }
        // dimensionIds stays empty when no list was built. Ids already used on rows are then
        // removed, so one dimension cannot appear on two rows.
        Set<Long> dimensionIds = new HashSet<>(16);
        if (dimensionList != null) {
            dimensionIds = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toSet());
        }
        //将已选择的维度移除
        dimensionIds.removeAll(getExistDimensionSet());
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            // 添加过滤条件
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The field's current value is put back into the allowed ids and preselected, so it
            // stays listed although removeAll dropped it. Example: with rows holding 10 and 20 and
            // the value 20, the allowed ids are all ids minus 10 and 20, plus 20.
            DynamicObject value = (DynamicObject) this.getModel().getValue(key);
            if (value != null) {
                Long pkValue = (Long) value.getPkValue();
                dimensionIds.add(pkValue);
                showParameter.setSelectedRow(value.getPkValue());
            }
            // The control's configured filters are extended rather than replaced, and "dseq" is
            // passed as the list's sort field.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }
            qFilterList.add(new QFilter("id", "in", dimensionIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
        }
    }

    /***
     * 业务模型控制过滤，只能是当前模型的业务模型
     * @param event
     */
    private void businessModelBeforeF7(BeforeF7SelectEvent event) {
        // Limits the business model picker to business models of the current model, keeping any
        // filters the control already has.
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            // 添加过滤条件
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSINESSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 维度视图、维度属性
     *
     * @param event
     * @param key
     */
    private void beforeSelectViewOrProperty(BeforeF7SelectEvent event, String key) {
        // The row comes from the event, so the view or property picker is filtered by the
        // dimension on that same row.
        int row = event.getRow();
        DynamicObject dim = (DynamicObject) this.getModel().getValue(DIMENSION, row);
        if (dim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "DimensionRelationPlugin_7", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        long modelId = this.getModelId();
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            // 添加过滤条件
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }
            Object range = this.getModel().getValue(AFFECTRANGE);
            // Only the view picker under the business model range uses the common-view logic. The
            // property picker, and the view picker under other ranges, filter by this row's
            // dimension and the current model.
            if (DimRelationScope.BIZMODEL.getIndex().equals(range) && DIMENSION_VIEW.equals(key)) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Set<Long> businessIds = this.getBusinessModelIds();
                if(businessIds.size() ==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "DimensionRelationPlugin_5", "epm-eb-formplugin"));
                    event.setCancel(true);
                    return;
                }
                //如果是业务模型的,查询关联的业务模型及base模型（可能存在多个）上面的维度视图，如果关联的多个业务模型在该维度的视图不一致则提示并取消选择
                Long viewId=0L;
                for(Long businessId:businessIds){
                    Map<String,Long> views=modelCache.getViewsByBusModelIncludeBase(businessId);
                    Long tempViewId=views.get(dim.getString("number"));
                    if (Long.valueOf(0L).equals(viewId)){
                        viewId=tempViewId;
                    }else{
                        if(!Objects.equals(viewId, tempViewId)){
                            this.getView().showTipNotification(ResManager.loadResFormat("当前选择的业务模型在%1维度不存在共同的维度视图，无法设置维度视图。", "DimensionRelationPlugin_18",
                                    "epm-eb-formplugin", new Object[]{dim.getString("name")}));
                            event.setCancel(true);
                            return;
                        }
                    }
                }
                // The allowed views are the common view plus each view whose baseview is that
                // view. Example: common view 101 with views 102 and 103 based on it allows 101,
                // 102 and 103.
                QFilter qFilter = new QFilter("baseview", "=", viewId);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
                List<Long> viewIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                viewIds.add(viewId);
                qFilterList.add(new QFilter("id", "in", viewIds));
            } else {
                qFilterList.add(new QFilter("dimension", "=", dim.getLong("id")));
                qFilterList.add(new QFilter("model", "=", modelId));
            }
            // Single selection is forced for both pickers, and each row stores one view and one
            // property.
            showParameter.setMultiSelect(false);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    private Set<Long> getExistDimensionSet() {
        // Collects the dimension ids of all rows, skipping rows with no dimension;
        // dimensionBeforeF7 uses the set to hide dimensions already chosen.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entity : entryEntitys) {
            DynamicObject dynamicObject = entity.getDynamicObject(DIMENSION);
            if (dynamicObject != null) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    private Boolean isModify() {
        // A record counts as saved when its id is non-null and parses to a non-zero long; a null
        // or 0 id means a new record.
        boolean isModify = false;
        Object id = this.getModel().getValue("id");
        if (id != null) {
            isModify = Long.parseLong(id.toString()) != 0L;
        }
        return isModify;
    }
}
