/*
 * Builds a member-picker dialog at runtime with one base-data picker per dimension, preselects
 * earlier choices, and on confirm returns the chosen members to the parent view as a serialized
 * FormulaMemberPojo. In the default mode the dimension list starts as Account and Metric and grows
 * with the dimensions tied to the chosen account. In dimension-group mode it holds every dimension
 * of a dataset, with the main dimension first. The list lives in the dimInfos field and is
 * mirrored in the page cache as Base64, so getDimInfo can restore it when the field is null.
 * Choosing an account rebuilds the list and the pickers and then resets the metric, all driven by
 * custom show parameters such as isDimGroup, mainDim, relationDim, leftDataSet and model.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleManageMemberEditPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {

    /**
     * Dimension rows with the columns id, name, number, lowNumber, shortnumber and membermodel;
     * when null, getDimInfo restores it from the page cache.
     */
    private DynamicInfoCollection dimInfos = null;

    /**
     * Earlier selection parsed from the dimMembInfo parameter; it is set only in initDimListInfo
     * and read by fillBackDimMember to preselect pickers.
     */
    private FormulaMemberPojo selectedMembInfo = null;

    /**
     * Page cache key under which the Base64-serialized dimension list is stored.
     */
    private final static String dimListKey = "dimInfos";

    /**
     * Custom show parameter that carries the earlier selection as JSON.
     */
    private final static String dimMembsKey = "dimMembInfo";

    @Override
    public void initialize() {
        super.initialize();
        // Binds the controls of the dynamically built page again on this request; nothing is bound
        // until a page has been set.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // On confirm, each listed dimension's picker is read by the dimension number, and the
        // chosen member is added to one FormulaMemberPojo.
        if (itemKey.equals("barok")) {
            DynamicInfoCollection dimInfo = getDimInfo();
            IDataModel dataModel = getModel();
            String dimNum = null;
            String shortnumber = null;
            FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null, null, null);
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                dimNum = (String) dim.getValueByPropName("number");
                shortnumber = (String) dim.getValueByPropName("shortnumber");
                DynamicObject member = (DynamicObject) dataModel.getValue(dimNum);

                // A blank picker is skipped, so an optional dimension left empty is simply absent
                // from the result.
                if (member == null) {
                    continue;
                }

                // In group mode, a member whose own dimension number differs from the picker's
                // dimension number is cleared from the form and left out of the result.
                if (isDimGroup() && member.getDynamicObjectType().getProperties().containsKey("dimension")) {
                    //维度组中每个成员属于当前维度
                    DynamicObject dimension = (DynamicObject) member.get("dimension");
                    if (!dimNum.equals(dimension.getString("number"))) {
                        dataModel.setValue(dimNum, null);
                        continue;
                    }
                }
                Long id = member.getLong("id");
                String number = member.getString("number");
                String longnumber = member.getString("longnumber");
                String name = member.getString("name");

                // Only the account entry carries a dataset number, looked up from the account id;
                // every other dimension gets an empty string.
                if (dimNum.equalsIgnoreCase("account")) {
                    Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(id);
                    formulaMemberPojo.addRefDimMember(id, number, longnumber, name, dimNum, shortnumber, dataSet.getNumber());
                } else {
                    formulaMemberPojo.addRefDimMember(id, number, longnumber, name, dimNum, shortnumber, "");
                }
            }
            // 服务端度量维度成员异常校验
            LambdaUtils.run(() -> {
                // The metric check runs only when a Metric member was chosen and the model cache
                // can resolve it; otherwise the lambda returns without error.
                DimMemberPojo dimMemberPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Metric.getNumber());
                // 度量维度没有设置
                if (dimMemberPojo == null) {
                    return;
                }

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), dimMemberPojo.getId());
                if (metricMember == null) {
                    return;
                }
                // Allowed datatype values are the indices of the currency, non-monetary and rate
                // data types.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                Map<String, String> propertieMap = metricMember.getProperties();
                // An empty property map, or a datatype outside the three allowed indices, falls
                // through to the business exception below.
                if (!MapUtils.isEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
            });

            // The pojo is sent to the parent as a JSON string, and then the dialog is closed.
            getView().returnDataToParent(SerializationUtils.toJsonString(formulaMemberPojo));
            getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension list must exist before buildDimList reads it through getDimInfo, and
        // members are filled back only after the pickers for those dimensions are built.
        initDimListInfo();
        buildDimList();
        fillBackDimMember();

    }

    private void initDimListInfo() {
        // JSON of a FormulaMemberPojo; it is null when the dialog opens with no earlier selection.
        String dimMembsInfo = (String) this.getView().getFormShowParameter().getCustomParam(dimMembsKey);
        DimMemberPojo accountMemb = null;
        boolean dimGroup = isDimGroup();
        // Group mode starts from the dimensions of the leftDataSet parameter (0 when absent), and
        // the default mode starts from Account and Metric.
        if (dimGroup) {
            long leftDatasetId = getLeftDatasetId();
            dimInfos = getDimInfoByDataSet(leftDatasetId);
        } else {
            dimInfos = getAccountAndMetric();
        }

        if (dimMembsInfo != null) {
            selectedMembInfo = (FormulaMemberPojo) SerializationUtils.fromJsonString(dimMembsInfo, FormulaMemberPojo.class);
            accountMemb = selectedMembInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            // The default mode requires an account in the earlier selection and appends that
            // account's dimensions; without one it raises a business exception.
            if (!dimGroup) {
                if (accountMemb == null) {
                    throw new KDBizException(ResManager.loadKDString("获取科目成员信息失败", "RuleManageMemberEditPlugin_1", "epm-eb-formplugin"));
                }
                getNewDimListByAccountObj(dimInfos, accountMemb.getId());
            } else {
                // In group mode an earlier account replaces the list with the dimensions of the
                // account's own dataset.
                if(accountMemb!=null){
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    Member accountMem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemb.getId());
                    dimInfos = getDimInfoByDataSet(accountMem.getDatasetId());
                }
            }
        }
        // The result is cached so that getDimInfo can restore it when dimInfos is null.
        getPageCache().put(dimListKey, SerializationUtils.serializeToBase64(dimInfos));
    }

    /**
     * Puts the main dimension first, then every other dimension of the dataset in cache order. For
     * example, mainDim Entity with dataset dimensions [Account, Entity, Period] gives [Entity,
     * Account, Period]. The main dimension is added even if the dataset list lacks it, and
     * membermodel comes from SysDimensionEnum by number.
     */
    private DynamicInfoCollection getDimInfoByDataSet(long datasetId) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String mainDimNumber = getMainDimNumber();
        Dimension mainDimension = modelCacheHelper.getDimension(mainDimNumber);

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> sortDimensionList = new ArrayList<>(dimensionList.size());
        sortDimensionList.add(mainDimension);
        sortDimensionList.addAll(dimensionList.stream()
                .filter(e -> !e.getNumber().equals(mainDimNumber))
                .collect(Collectors.toList()));

        DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});
        for (Dimension dimension : sortDimensionList) {
            otherDimInfos.addInfo(new Object[]{dimension.getId(), dimension.getName(), dimension.getNumber(), dimension.getNumber().toLowerCase(),
                    dimension.getShortNumber(), SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber())}
            );
        }
        return otherDimInfos;
    }

    /**
     * 初始化维度信息
     */
    public DynamicInfoCollection getAccountAndMetric() {
        // Queries the current model's epm_dimension rows numbered Account or Metric; ids are
        // stored as strings, and rows come in query order.
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        List<Object> in_dimNums = new ArrayList<>(16);
        in_dimNums.add(SysDimensionEnum.Account.getNumber());
        in_dimNums.add(SysDimensionEnum.Metric.getNumber());
        qb.add("number", "in", in_dimNums);

        DynamicObjectCollection otherDims = QueryServiceHelper.query(
                "epm_dimension", "id,number,shortnumber,name,membermodel",
                qb.toArray());
        DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});
        // No matching rows leaves an empty collection that still has the six columns.
        if (!otherDims.isEmpty()) {
            for (DynamicObject dim : otherDims) {
                otherDimInfos.addInfo(new Object[]{
                        dim.getString("id"),
                        dim.getString("name"),
                        dim.getString("number"),
                        dim.getString("number").toLowerCase(),
                        dim.getString("shortnumber"),
                        dim.getString("memberModel")});
            }
        }
        return otherDimInfos;
    }

    /**
     * 构建维度下拉选择框
     */
    public void buildDimList() {
        // Creates one picker per dimension row, keyed by the lowercased number. The id and number
        // are stored as user objects for onGetControl and getCurrentDimNumber.
        DynamicInfoCollection dimInfos = getDimInfo();
        Page page = new Page();
        Area area = new Area("flexpanelap");
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("0");
        mg.setRight("40px");
        mg.setLeft("20px");
        sl.setMargin(mg);
        // Required pickers: in the default mode Account and Metric, and in group mode only the
        // main dimension. For example, a group with mainDim Entity makes only the Entity picker
        // required.
        String mustInputDim = "account";
        boolean dimGroup = isDimGroup();
        if (dimGroup) {
            mustInputDim = getMainDimNumber();
        }
        for (DynamicInfoCollection.InfoObject info : dimInfos.getValues()) {
            String number = (String) info.getValueByPropName("number");
            String name = (String) info.getValueByPropName("name");
            String id = info.getValueByPropName("id").toString();
            String membermodel = (String) info.getValueByPropName("membermodel");
            BaseEditElement f7 = new BaseEditElement(name, number.toLowerCase(), membermodel);
            f7.addUserObject("id", id);
            f7.addUserObject("number", number);
            f7.setLabelDirection("v");
            if (number.equalsIgnoreCase(mustInputDim)) {
                f7.setMustInput(true);
            } else {
                f7.setMustInput(false);
            }
            if (!dimGroup && number.equalsIgnoreCase("metric")) {
                f7.setMustInput(true);
            }
            f7.setWidth(new LocaleString("215px"));
            f7.setStyle(sl);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);
        // The page is registered with setPage before updatePage applies it to the view.
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * 回传已选中的成员
     */
    public void fillBackDimMember() {
        // Only members whose dimension number is in the current list are set, by member id;
        // members of other dimensions are ignored.
        if (selectedMembInfo != null) {
            DynamicInfoCollection dimInfo = getDimInfo();
            if (dimInfo != null) {
                List<Object> dimsNum = dimInfo.getAllValOfOneProp("number");
                IDataModel dataModel = getModel();
                for (DimMemberPojo dimMemberPojo : selectedMembInfo.getRefDimMembers()) {
                    String dimNum = dimMemberPojo.getDimNumber();
                    if (dimsNum.contains(dimNum)) {
                        dataModel.setValue(dimNum, dimMemberPojo.getId());
                    }
                }
            }

        }
    }

    //初始化dimInfos
    public DynamicInfoCollection getDimInfo() {
        // Falls back from the field to the page cache, and then to an empty six-column collection.
        if (dimInfos == null) {
            String dimStr = getPageCache().get(dimListKey);
            if (dimStr != null) {
                dimInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimStr);
            } else {
                dimInfos = new DynamicInfoCollection(ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                        new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});
            }
        }
        // 删除预算期间维度
        if (noNeedPeriod()) {
            dimInfos.removeInfoByOneProp("number", SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return dimInfos;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            // Controls that are not part of the dynamic page return early without changes.
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c == null) {
                return;
            }
            BasedataEdit nus = (BasedataEdit) c.getControl(getView());

            // Limits the picker to members of its own dimension by the id stored in buildDimList,
            // and registers this plugin so that beforeF7Select runs.
            nus.setQFilter(new QFilter("dimension", "=", Convert.toLong(c.getUserObject("id"))));
            nus.addBeforeF7SelectListener(this);
            e.setControl(nus);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        Element c = getPage(getView()).findElementBySign(controlKey);
        // Returns the dimension number stored as a user object when the picker was built.
        return String.valueOf((Object) c.getUserObject("number"));
    }

    @Override
    public Long getModelId() {
        // The model id comes from the model show parameter and drives the cache and the dimension
        // queries.
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Gives the form a clone of the original entity type, so changes made for this form
            // stay off the original instance; the checked clone exception is wrapped in a
            // RuntimeException.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The business-model id comes from the bizModelId parameter and is passed to every F7
        // switch.
        Long bizCtrlRangeId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
        String accountDimNumber = SysDimensionEnum.Account.getNumber();
        // In group mode the account picker is limited to datasets that contain both the main and
        // the relation dimension, and that also belong to the business model. For example, main
        // {1,2,3} and relation {2,3,4} give {2,3}, and business-model datasets {3,5} leave {3}.
        if (isDimGroup() && accountDimNumber.equalsIgnoreCase(event.getProperty().getName())) {
            // 获取业务数据集
            List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Set<Long> mainDimDataSetIds = new HashSet<>(16);
            String mainDimNumber = getMainDimNumber();
            // The main dimension counts only when it is set and is not Account itself.
            if (StringUtils.isNotEmpty(mainDimNumber) && !accountDimNumber.equals(mainDimNumber)) {
                Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                mainDimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
            }
            String relationDimNumber = getRelationDimNumber();
            if (StringUtils.isNotEmpty(relationDimNumber) && !accountDimNumber.equals(relationDimNumber)) {
                Dimension dimension = modelCacheHelper.getDimension(relationDimNumber);
                Set<Long> relDimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                // If the main dimension gave no datasets, the relation dimension's datasets are
                // used on their own instead of being intersected.
                if (CollectionUtils.isNotEmpty(mainDimDataSetIds)) {
                    mainDimDataSetIds.retainAll(relDimDataSetIds);
                } else {
                    mainDimDataSetIds.addAll(relDimDataSetIds);
                }
            }
            // 主维度和关联维度的数据集为空时按业务模型切换F7查询条件
            if (CollectionUtils.isEmpty(mainDimDataSetIds)) {
                // With no dataset restriction, the picker falls back to the business-model filter
                // alone.
                switchDimNewF7(event, bizCtrlRangeId);
            } else {
                // This branch runs even if the business-model intersection leaves the set empty,
                // and the empty list is still passed on.
                mainDimDataSetIds.retainAll(dataSetIdByBizModelId);
                // 过滤科目成员
                switchDimNewF7(event, bizCtrlRangeId, new ArrayList<>(mainDimDataSetIds));
            }
        } else {
            switchDimNewF7(event, bizCtrlRangeId);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        // Only a change to the account picker, whose key is the lowercased Account number,
        // triggers a rebuild of the list and the pickers.
        if (propKey.equals(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()))) {
            DynamicInfoCollection obj;
            if (isDimGroup()) {
                obj = buildDynamicInfoCollectionByDimGroup();
            } else {
                obj = buildDynamicInfoCollection();
            }
            // The new list is written to the page cache before buildDimList renders the pickers
            // again.
            getPageCache().put(dimListKey, SerializationUtils.serializeToBase64(obj));
            buildDimList();

            // Metric selection is skipped when the form has no Metric property, as is typical in
            // group mode.
            if (getModel().getProperty("Metric")==null) {
                return;
            }

            // Picks a metric: one linked metric is chosen directly, and with several, the
            // preMetricId parameter is kept only if it is among them. For example, [7] gives 7;
            // [7,9] with preMetricId 9 gives 9; with preMetricId 4 the metric is cleared to null.
            List<Long> metricIds = getMatchMetricIds();
            Long newMetriId = null;
            if (metricIds != null && !metricIds.isEmpty()) {
                if (metricIds.size() == 1) {
                    newMetriId = metricIds.get(0);
                } else {
                    Long preMetricId = (Long) this.getView().getFormShowParameter().getCustomParam("preMetricId");
                    if (preMetricId != null && metricIds.contains(preMetricId)) {
                        newMetriId = preMetricId;
                    }
                }
            }
            getModel().setValue(SysDimensionEnum.Metric.getNumber().toLowerCase(), newMetriId);
        }
    }

    private DynamicInfoCollection buildDynamicInfoCollectionByDimGroup() {
        DynamicInfoCollection obj = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});

        // Uses the leftDataSet dataset unless an account is chosen, in which case the account's
        // own dataset decides the dimensions.
        long datasetId = getLeftDatasetId();
        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());
        if (account != null) {
            long accountId = account.getLong("id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            datasetId = accountMember.getDatasetId();
        }
        // The collection created above is replaced here, so only the name is set again on the
        // returned one.
        obj = getDimInfoByDataSet(datasetId);
        obj.setName(ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"));
        return obj;

    }

    /**
     * 是否无需预算期间维度
     */
    private boolean noNeedPeriod() {
        // Only the presence of the key matters, not its value.
        return getView().getFormShowParameter().getCustomParams().containsKey("NoNeedPeriod");
    }

    /**
     * 是否维度组
     */
    private boolean isDimGroup() {
        // A missing isDimGroup parameter counts as false.
        Boolean isDimGroup = (Boolean) getView().getFormShowParameter().getCustomParam("isDimGroup");
        if (isDimGroup == null) return false;
        return isDimGroup;
    }

    /**
     * 获取左数据集id
     */
    private long getLeftDatasetId() {
        // A missing leftDataSet parameter yields 0.
        Long leftDataSet = (Long) getView().getFormShowParameter().getCustomParam("leftDataSet");
        if (leftDataSet == null) return 0L;
        return leftDataSet;
    }

    /**
     * 获取主维度
     */
    private String getMainDimNumber() {
        return (String) getView().getFormShowParameter().getCustomParam("mainDim");
    }

    /**
     * 获取关联维度
     */
    private String getRelationDimNumber() {
        return (String) getView().getFormShowParameter().getCustomParam("relationDim");
    }

    /**
     * Returns null when no account is chosen; otherwise it returns the metric ids from the
     * account's entryentity rows, which may be empty.
     */
    public List<Long> getMatchMetricIds() {
        List<Long> ids = new ArrayList<>(16);
        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());
        if (account == null) {
            return null;
        }
        DynamicObjectCollection metrics = account.getDynamicObjectCollection("entryentity");
        metrics.forEach(m -> ids.add(m.getLong("metric.id")));
        return ids;
    }

    private DynamicInfoCollection buildDynamicInfoCollection() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");

        DynamicInfoCollection obj = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});

        // Same Account and Metric query as getAccountAndMetric, here built from the model
        // parameter.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        List<String> numbers = Arrays.asList(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber());
        qb.and("number", "in", numbers);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "epm_dimension", "id,number,shortnumber,name,membermodel",
                qb.toArray());
        for (DynamicObject dim : dynamicObjects) {
            obj.addInfo(new Object[]{
                    dim.getString("id"),
                    dim.getString("name"),
                    dim.getString("number"),
                    dim.getString("number").toLowerCase(),
                    dim.getString("shortnumber"),
                    dim.getString("memberModel")
            });
        }

        boolean isEmpFormulaStr = (Boolean) this.getView().getFormShowParameter().getCustomParam("isEmpFormulaStr");
        // When the isEmpFormulaStr flag is set, only the Account and Metric rows are returned.
        if (isEmpFormulaStr) {
            //返回科目和度量维度信息
            return obj;
        }

        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());

        // With no account chosen there are no account-linked dimensions to add yet.
        if (account == null) {
            //如果科目未选择，返回科目和度量维度信息
            return obj;
        }

        long accountId = account.getLong("id");

        getNewDimListByAccountObj(obj, accountId);

        return obj;
    }

    /**
     * Appends in place the dimensions linked to the account in this model. Metric and Account are
     * skipped because the list already holds them, and no other duplicate check is made.
     */
    private void getNewDimListByAccountObj(DynamicInfoCollection obj, long accountId) {
        List<kd.epm.eb.common.model.Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(accountId, this.getModelId());//科目对应的维度列表
        for (kd.epm.eb.common.model.Dimension dimension : dims) {
            if (dimension.getNumber().equals(SysDimensionEnum.Metric.getNumber()))//过滤度量维
                continue;
            if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber()))
                continue;
            obj.addInfo(new Object[]{
                    dimension.getId(),
                    dimension.getName(),
                    dimension.getNumber(),
                    dimension.getNumber().toLowerCase(),
                    dimension.getShortNumber(),
                    dimension.getMemberModel(),
            });
        }
    }


}
