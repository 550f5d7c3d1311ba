/*
 * Base form plugin for data-integration scheme forms of both the input and output types. It fills
 * the header from custom form parameters, keeps the "interangeentry" range grid in step with the
 * dataset's dimensions, and checks the form before save. On new data, initBaseInfo copies the
 * serialized base info and the model ids into the model. Binding then enables each row's
 * member-range cell only when the row's get-value way is the scheme type. Clicking that cell opens
 * a member-range F7; its close callback writes a display string and a JSON list, and the JSON is
 * what reopening and rebuilding read back. The page cache key "dataSetDimNumsCache" holds
 * dimension numbers captured when the dataset field changes, and save compares them with the
 * current dataset.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 集成采录基础单据插件，收集输入、输出共同的逻辑
 */
public abstract class AbstractDataIntegrationPlugin extends AbstractBasePlugin
        implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Field keys shared with subclasses; DATASET_KEY, BIZMODEL_KEY and MODEL_KEY name F7 fields
     * whose values are read back as DynamicObjects by the id getters at the end of this class.
     */
    protected static final String DATASET_KEY = "datasetid";
    protected static final String BIZMODEL_KEY = "bizmodel";
    protected static final String MODEL_KEY = "modelid";
    protected static final String INTER_RANGE_ENTRY = "interangeentry";
    protected static final String BASE_INFO_FLEX = "flexpanelap1";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the range grid's bind listener so that entryGridBindData
        // reapplies per-row cell enabling whenever the grid is rebound.
        EntryGrid interRangeEntryGrid = this.getControl(INTER_RANGE_ENTRY);
        interRangeEntryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getDimMappingFieldKey is abstract and is called during registration, so a subclass must
        // return its field key without relying on form data.
        this.addF7SelectListener(this, new String[]{DATASET_KEY, getDimMappingFieldKey()});
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"rangememrange"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo();
    }

    /**
     * Expects the "baseInfo" custom parameter to hold a JSON IntegrationSchemeBaseInfo, plus
     * "bizModelId", "modelId" and "executeSchemeId" parameters; the values are written straight
     * into header fields.
     */
    private void initBaseInfo() {
        IntegrationSchemeBaseInfo baseInfo = SerializationUtils.fromJsonString(
                (String) this.getCustomFormParam("baseInfo"), IntegrationSchemeBaseInfo.class);

        this.getModel().setValue(BIZMODEL_KEY, getCustomFormParam("bizModelId"));
        this.getModel().setValue(MODEL_KEY, getCustomFormParam("modelId"));
        this.getModel().setValue("executescheme", IDUtils.toLong(getCustomFormParam("executeSchemeId")));
        // 默认数据集
        this.getModel().setValue(DATASET_KEY, getDefaultDataSetId());
        this.getModel().setValue("type", baseInfo.getIntegrationType().getVal());
        this.getModel().setValue("number", baseInfo.getNumber());
        this.getModel().setValue("name", baseInfo.getName());
        // Only input schemes carry a scheme type; openBaseInfoPage applies the same split when
        // sending the base info back out.
        if (this.getDataIntegrationType() == DataIntegrationType.INPUT) {
            this.getModel().setValue("schemetype", baseInfo.getSchemeType().getVal());
        }
        this.getModel().setValue("status", baseInfo.getStatus());
    }

    /**
     * Queries eb_dataset for the current business model, sorted by creation date and then number,
     * and returns the first id, which is the earliest created. It returns 0L when the query yields
     * nothing.
     */
    public Long getDefaultDataSetId() {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=",
                this.getBizModelId()).toArray(), "createdate, number");
        if (CollectionUtils.isNotEmpty(query)) {
            return query.get(0).getLong("id");
        } else {
            return 0L;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The base-info panel stays hidden because number, name and status are edited in the modal
        // opened by openBaseInfoPage instead.
        this.getView().setVisible(false, "flexpanelap1");
        // The dataset field is shown only when isNewEbForm() is false, and the range grid's
        // enabled cells are refreshed after every bind.
        this.getView().setVisible(!isNewEbForm(), DATASET_KEY);
        interRangeEntryBindData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 打开执行方案基本信息
        if ("btn_baseinfo".equals(itemKey)) {
            openBaseInfoPage();
        }
    }

    /**
     * Packs the current number, name, status and, for input schemes, the scheme type into an
     * IntegrationSchemeBaseInfo. It opens it as JSON in a modal whose close callback id
     * "baseInfoCloseCallBack" is routed by closedCallBack. The status field is cast to Boolean, so
     * it must hold a Boolean value.
     */
    protected void openBaseInfoPage() {
        DataIntegrationType integrationType = getDataIntegrationType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_integration_baseinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IntegrationSchemeBaseInfo baseInfo = new IntegrationSchemeBaseInfo();
        baseInfo.setIntegrationType(integrationType);
        baseInfo.setNumber((String) this.getModel().getValue("number"));
        baseInfo.setName((String) this.getModel().getValue("name"));
        baseInfo.setStatus((Boolean) this.getModel().getValue("status"));
        if (integrationType == DataIntegrationType.INPUT) {
            baseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")));
            showParameter.setCaption(ResManager.loadKDString("数据集成采集方案", "DataIntegrationBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("数据集成输出方案", "DataIntegrationOutPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("baseInfo", SerializationUtils.toJsonString(baseInfo));
        showParameter.setCustomParam("type", integrationType.getVal());
        showParameter.setCustomParam("source", "scheme");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "baseInfoCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * Routes by action id; the two ids must match the CloseCallBack ids created in
     * interRangeMemRangeSelect and openBaseInfoPage.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backKey = event.getActionId();
        if ("interRangeMemRangeSelectCloseBack".equals(backKey)) {
            interRangeMemRangeSelectCloseBack(event);
        } else if ("baseInfoCloseCallBack".equals(backKey)) {
            baseInfoCloseCallBack(event);
        }
    }

    /**
     * A null return means the modal was closed without confirming, and any return that is not an
     * IntegrationSchemeBaseInfo is ignored. Only number, name and status are copied back, so the
     * scheme type on the form is not changed here.
     */
    protected void baseInfoCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        if (returnData instanceof IntegrationSchemeBaseInfo) {
            IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) returnData;
            this.getModel().setValue("number", baseInfo.getNumber());
            this.getModel().setValue("name", baseInfo.getName());
            this.getModel().setValue("status", baseInfo.getStatus());
        }
    }

    /**
     * Each returned row becomes a MemberCondition built from its mid, number, name and scope
     * (turned into a string), with its view id attached. An empty selection yields the display
     * text "[]", which is not empty, so interRangeMemberScopeChange does not clear the JSON.
     */
    private void interRangeMemRangeSelectCloseBack(ClosedCallBackEvent event) {
        if (event.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) event.getReturnData();
            String dimNumber = (String) this.getModel().getValue("rangedimnum");
            List<MemberCondition> conditions = new ArrayList<>(10);
            for (DynamicObject returnDatum : returnData) {
                Long id = returnDatum.getLong("mid");
                int scope = returnDatum.getInt("scope");
                String name = returnDatum.getString("name");
                String number = returnDatum.getString("number");
                String viewId = returnDatum.getString("viewid");
                MemberCondition memberCondition = new MemberCondition(id, number, name, "", String.valueOf(scope));
                memberCondition.setViewId(viewId);
                conditions.add(memberCondition);
            }
            // The display string is written before the JSON, so the change handler for
            // "rangememrange" runs before the new JSON lands and cannot wipe it.
            this.getModel().setValue("rangememrange", conditions.toString());
            this.getModel().setValue("rangememrangejson", SerializationUtils.toJsonString(conditions));
        }
    }

    // 检查集成范围每个分录信息
    protected void checkInterRangeInfo() {
        // Walks every range row and throws on the first scheme-type row whose member range is
        // empty. Rows using any other get-value way pass whatever their range holds.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String way = object.getString("rangegetvalway");
                String memRange = object.getString("rangememrange");
                // 按采集方案取值时必须指定成员范围
                if (DataIntegrationGetValType.SCHEME.getVal().equals(way)) {
                    if (StringUtils.isEmpty(memRange)) {
                        throw new KDBizException(ResManager.loadKDString("集成范围分录信息存在按采集方案取值的维度未指定成员范围。",
                                "DataIntegrationBasePlugin_4", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("rangememrange".equals(sourceKey)) {
            interRangeMemRangeSelect();
        }
    }

    /**
     * Opens nothing for condition-type rows, whose range is picked at run time, or for rows with
     * no dimension number. Otherwise it looks up the dimension's view for the business model and
     * opens the custom range F7 with permission checks and the dataset id. Any previously saved
     * JSON conditions are preloaded as the current selection.
     */
    private void interRangeMemRangeSelect() {
        String getValWay = (String) this.getModel().getValue("rangegetvalway");
        if (DataIntegrationGetValType.CONDITION.getVal().equals(getValWay)) {
            return;
        }
        String dimNum = (String) this.getModel().getValue("rangedimnum");
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        String memRangeJson = (String) this.getModel().getValue("rangememrangejson");
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // The view map is keyed by dimension number; a dimension with no entry gives a null
        // viewId, which is passed on unchanged.
        Long viewId = modelCache.getViewsByBusModelIncludeBase(bizModelId).get(dimNum);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, "interRangeMemRangeSelectCloseBack"));
        // 需要权限过滤
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        // f7成员属性过滤需要传数据集
        param.setDatasetId(getDatasetId());
        // 成员范围赋值
        if (StringUtils.isNotEmpty(memRangeJson)) {
            List<MemberCondition> memberConditions = ObjectSerialUtil.parseObject(memRangeJson,
                    new TypeReference<List<MemberCondition>>() {
                    });
            param.setCon_list(memberConditions);
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, this.getView(), param);
    }

    /**
     * The dataset F7 is limited to the current model and business model by adding to the list's
     * existing filters. The dimension-mapping F7 is handed to dimMemMappingBeforeF7.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propKey = event.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        if (DATASET_KEY.equals(propKey)) {
            QFilter qFilter = new QFilter("model", "=", getModelId())
                    .and("businessmodel", "=", getBizModelId());
            filterParameter.getQFilters().add(qFilter);
        } else if (getDimMappingFieldKey().equals(propKey)) {
            dimMemMappingBeforeF7(event);
        }
    }

    /**
     * Combines the mapping control's own QFilters with the subclass filter and installs them as a
     * new list filter parameter. A subclass that returns a null filter cancels the F7 entirely,
     * and a missing control leaves the F7 unfiltered.
     */
    protected void dimMemMappingBeforeF7(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        BasedataEdit dimMappingControl = (BasedataEdit) this.getControl(getDimMappingFieldKey());
        if (dimMappingControl == null) {
            return;
        }
        QFilter dimMappingFilter = getDimMappingFilter();
        if (dimMappingFilter == null) {
            event.setCancel(true);
            return;
        }
        List<QFilter> qFilters = dimMappingControl.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(dimMappingFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
    }

    /**
     * A dataset change recaches that dataset's dimension numbers; clearing the dataset makes
     * getDatasetId return 0, which stores an empty set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("rangegetvalway".equals(propName)) {
            // 采集方式变化
            getValWayChanged();
        } else if ("rangememrange".equals(propName)) {
            // 集成成员范围变化
            interRangeMemberScopeChange();
        } else if (DATASET_KEY.equals(propName)) {
            // 数据集变化
            getOrCacheDataSetDimNums(getDatasetId());
        }
    }

    /**
     * Clearing the displayed range also drops its JSON, so a later F7 reopen or grid rebuild does
     * not revive the old selection.
     */
    protected void interRangeMemberScopeChange() {
        String value = (String) this.getModel().getValue("rangememrange");
        if (StringUtils.isEmpty(value)) {
            this.getModel().setValue("rangememrangejson", null);
        }
    }

    /**
     * Works on the grid's focus row. Condition rows get the run-time placeholder text and lose
     * their JSON; other ways clear only the display text. The writes are wrapped in
     * beginInit/endInit so they do not fire propertyChanged again, and updateView then pushes them
     * to the grid.
     */
    protected void getValWayChanged() {
        EntryGrid entryGrid = this.getControl(INTER_RANGE_ENTRY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        Object value = this.getModel().getValue("rangegetvalway", focusRow);
        this.getModel().beginInit();
        if (DataIntegrationGetValType.CONDITION.getVal().equals(value)) {
            this.getModel().setValue("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]), focusRow);
            this.getModel().setValue("rangememrangejson", null);
        } else {
            this.getModel().setValue("rangememrange", null, focusRow);
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (INTER_RANGE_ENTRY.equals(entryKey)) {
            interRangeEntryBindData();
        }
    }

    /**
     * The row counter follows the collection's order, so each row index matches its grid row. For
     * example, row 0 with the condition way has its cell disabled and row 1 with the scheme way
     * has it enabled. A row with no way set is disabled too.
     */
    protected void interRangeEntryBindData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row = 0;
            for (DynamicObject object : entryEntity) {
                String way = object.getString("rangegetvalway");
                this.getView().setEnable(DataIntegrationGetValType.SCHEME.getVal().equals(way), row++, "rangememrange");
            }
        }
    }

    /**
     * Rebuilds the range grid from the subclass's dimension list while keeping each surviving
     * dimension's settings, matched by dimension number. Rows with no number are not kept, and
     * with duplicate numbers the later row wins. Old rows for dimensions missing from the new list
     * are dropped.
     */
    protected void updateIntegrationRangeEntry(boolean dataSetChanged) {
        List<Dimension> dimensions = getIntegrationRangeDimensions();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        // 按维度编码暂存原有分录数据
        Map<String, DynamicObject> previousData = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("rangedimnum");
                if (StringUtils.isEmpty(dimNumber)) {
                    continue;
                }
                previousData.put(dimNumber, object);
            }
        }
        // Existing rows are deleted before rebuilding; the saved DynamicObjects in previousData
        // stay readable and supply the old values.
        this.getModel().deleteEntryData(INTER_RANGE_ENTRY);
        this.getModel().beginInit();
        if (CollectionUtils.isNotEmpty(dimensions)) {
            // batchCreateNewEntryRow returns the new row indexes, and index[i] pairs each
            // dimension with its row in list order.
            int[] index = this.getModel().batchCreateNewEntryRow(INTER_RANGE_ENTRY, dimensions.size());
            int i = 0;
            for (Dimension dimension : dimensions) {
                String dimNumber = dimension.getNumber();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(INTER_RANGE_ENTRY, index[i++]);
                rowEntity.set("rangedimid", dimension.getId());
                rowEntity.set("rangedimnum", dimNumber);
                rowEntity.set("rangedimname", dimension.getName());
                // 数据集变后，科目维度采集方式重置
                boolean isDataSetChangedAccountDim = dataSetChanged && "Account".equals(dimNumber);
                DynamicObject object = previousData.get(dimNumber);
                // New dimensions, and Account after a dataset change, get only the placeholder
                // text with the way left at its default. Example: old rows Entity(scheme) and
                // Account(scheme), new dimensions Entity, Account, Period with dataSetChanged true
                // give Entity kept, and Account and Period reset.
                if (object == null || isDataSetChangedAccountDim) {
                    rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                String way = object.getString("rangegetvalway");
                rowEntity.set("rangegetvalway", way);
                // Condition rows show the placeholder again and do not carry the old JSON forward.
                if (DataIntegrationGetValType.CONDITION.getVal().equals(way)) {
                    rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin", new Object[0]));
                } else {
                    // Scheme rows rebuild the display text from the stored JSON so it matches the
                    // conditions. Empty JSON leaves the display unset while still copying the JSON
                    // value.
                    String memRangeJson = object.getString("rangememrangejson");
                    if (StringUtils.isNotEmpty(memRangeJson)) {
                        List<MemberCondition> members = ObjectSerialUtil.parseObject(memRangeJson,
                                new TypeReference<List<MemberCondition>>() {
                                });
                        rowEntity.set("rangememrange", members.toString());
                    }
                    rowEntity.set("rangememrangejson", memRangeJson);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing the form never asks about pending edits.
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        // Only the "save" form operation is checked. Any exception from beforeDoSave, including a
        // KDBizException from a check, is shown as a tip with its message, cancels the save and is
        // logged with its stack trace.
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operation)) {
            try {
                beforeDoSave();
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
                args.setCancel(true);
                log.error(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * Subclasses can override this to add checks; the first check that throws stops the rest, so
     * dataset dimensions are checked before number and name.
     */
    protected void beforeDoSave() {
        checkDataSetDimDeleted();
        checkNumberName();
    }

    /**
     * 检查数据集维度是否存在
     */
    protected void checkDataSetDimDeleted() {
        // Skips when no dataset is chosen or the cache is empty, for example when the dataset
        // field never changed on this page. Otherwise every cached dimension number must still be
        // in the dataset's current dimension map, and the first missing one is named in the error.
        long datasetId = getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        Set<String> cacheDataSetDimNums = getOrCacheDataSetDimNums(null);
        if (CollectionUtils.isEmpty(cacheDataSetDimNums)) {
            return;
        }
        Map<String, Dimension> dimensionMap = this.getIModelCacheHelper().getDimensionMap(datasetId);
        for (String cacheDataSetDimNum : cacheDataSetDimNums) {
            if (!dimensionMap.containsKey(cacheDataSetDimNum)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "维度【%1】在数据集中不存在，请重新选择数据集刷新界面或退出后重进。",
                        "DataIntegrationBasePlugin_9", "epm-eb-formplugin", new Object[]{cacheDataSetDimNum}));
            }
        }
    }

    /**
     * 获取或缓存数据集维度编码
     */
    protected Set<String> getOrCacheDataSetDimNums(Long dataSetId) {
        // Has two modes. A non-null id writes the cache and still returns an empty set: id 0
        // stores an empty set, and a real id stores its dimension-map keys. A null id reads the
        // cache back, giving an empty set when nothing is cached.
        if (dataSetId != null) {
            if (IDUtils.isEmptyLong(dataSetId)) {
                this.getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(new HashSet<>(0)));
            } else {
                Set<String> dataSetDimNums = new HashSet<>(this.getIModelCacheHelper().getDimensionMap(dataSetId).keySet());
                this.getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(dataSetDimNums));
            }
        } else {
            String dataSetDimNumsCache = this.getPageCache().get("dataSetDimNumsCache");
            if (StringUtils.isNotEmpty(dataSetDimNumsCache)) {
                return SerializationUtils.deSerializeFromBase64(dataSetDimNumsCache);
            }
        }
        return new HashSet<>(0);
    }

    /**
     * Checks in order: the number must pass NumberCheckUtils, whose non-blank message is thrown as
     * is. Then no other eb_integration record in the same model may share the number, which
     * excludes this record once it has a positive id. Finally the name must not be blank.
     */
    protected void checkNumberName() {
        String number = (String) this.getModel().getValue("number");
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(checkNumber)) {
            throw new KDBizException(checkNumber);
        }
        Long id = (Long) this.getModel().getValue("id");
        QFilter qf = new QFilter("number", "=", number);
        qf.and(new QFilter("modelid.id", "=", getModelId()));
        if (id != null && id > 0L) {
            qf.and(new QFilter("id", "!=", id));
        }
        boolean exists = QueryServiceHelper.exists("eb_integration", qf.toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("存在相同编码。", "DataIntegrationBasePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        String name = (String) this.getModel().getValue("name");
        if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "DataIntegrationBasePlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads one property of an F7 field's selected object and casts it to the caller's type
     * without a check. It throws when the field is empty, and a wrong type fails only where the
     * caller uses the result.
     */
    protected <T> T getPropValueOfF7Obj(String f7Key, String propName) {
        DynamicObject f7Obj = (DynamicObject) this.getModel().getValue(f7Key);
        if (f7Obj == null) {
            throw new KDBizException("value of " + f7Key + " is null。");
        }
        Object val = f7Obj.get(propName);
        return (T) val;
    }

    @Override
    public Long getModelId() {
        // Returns the selected model's id, or 0L when the field is empty; the business model and
        // dataset getters below follow the same rule.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }

    public String getBizModelKey() {
        return BIZMODEL_KEY;
    }

    public Long getBizModelId() {
        DynamicObject object = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * Returns a primitive long, so callers check emptiness with IDUtils.isEmptyLong instead of
     * comparing with null.
     */
    protected long getDatasetId() {
        DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
        if (datasetObj != null) {
            return datasetObj.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取当前集成范围维度
     *
     * @return {@link List<Dimension>}
     */
    abstract List<Dimension> getIntegrationRangeDimensions();

    /**
     * 数据集成操作类型
     *
     * @return DataIntegrationType
     */
    abstract DataIntegrationType getDataIntegrationType();

    /**
     * 维度成员映射F7过滤
     *
     * @return QFilter
     */
    abstract QFilter getDimMappingFilter();

    /**
     * 维度成员映射字段key
     *
     * @return String
     */
    abstract String getDimMappingFieldKey();

    /**
     * 维度成员映射F7对应EntryKey
     *
     * @return String
     */
    abstract String getDimMappingEntryKey();

}
