/*
 * Runs data integration schemes from a dialog, with optional member filters per dimension. On new
 * data it reads the scheme ids, model, business model and input/output type from the form's custom
 * parameters. It then adds one text field for each business-model dimension that some scheme
 * filters by condition, and prefills the fields from the first saved query condition. Clicking a
 * field opens a member range F7, and the callback stores the chosen members in a cached query list
 * with one DataIntegrationQuery per dimension; clearing a field drops that entry. Sync validates,
 * builds an ExecuteCondition from the cached list and runs it, while save query passes the same
 * list as JSON to a modal form.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.DataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据集成采集从编辑插件
 */
public class DataIntegrationFilterEditPlugin extends AbstractFormPlugin implements DynamicPage,BeforeF7SelectListener {

    public static final String INPUT_TYPE_STRING = "input";
    public static final String OUTPUT_TYPE_STRING = "output";
    /**
     * Action id of the alert shown when only some organization members can be written.
     * closedCallBack matches it to continue the sync with entity permission filtering.
     */
    public static final String INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS = "INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS";
    public static final String INPUT_NEW_DIM_MEMBER_PARAM_MAP = "INPUT_NEW_DIM_MEMBER_PARAM_MAP";
    private static final Log log = LogFactory.getLog(DataIntegrationFilterEditPlugin.class);

    private static final String SAVEQUERY_CLOSE = "saveQuery_close";
    /**
     * Prefix of the member F7 close callback id. The full id is prefix + "_" + lowercase dimension
     * number, and dealMemberF7Back cuts off the prefix length plus one character to get the field
     * key back.
     */
    private static final String SELECT_DIMENSION_MEMBER_CALLBACK = "SELECT_DIMENSION_MEMBER_CALLBACK";
    private static final String DATA_INTEGRATION_QUERY_LIST = "DATA_INTEGRATION_QUERY_LIST";
    private static final String TYPE_STRING = "TYPE_STRING";

    @Override
    public void initialize() {
        // The dimension fields are created at runtime, so their control mapping is bound again on
        // each initialize once buildFormPage has stored a page; before that getPage returns null
        // and nothing is bound.
        super.initialize();
        if(getPage(getView())!=null){
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickCtrlKey = getClickCtrlKey(evt);
        // Called with null, so it only reads the cached map of lowercase field key to dimension
        // number. Only clicks on generated dimension fields open the member F7.
        Map<String, String> dimLowNums = getOrCacheDimLowNums(null);
        if(dimLowNums.containsKey(clickCtrlKey)){
            dealDimF7Click(clickCtrlKey);
        }
    }

    /**
     * Finds the model dimension whose lowercased number equals the clicked field key, then opens a
     * mini range F7 for it. The F7 is preset with the members already chosen for that dimension,
     * and its callback id encodes the field key.
     */
    private void dealDimF7Click(String dimLowNumber) {
        List<Dimension> dimensionList = getIModelCacheHelper().getDimensionList();
        Dimension dimension = null;
        for (Dimension dim : dimensionList) {
            if(dim.getNumber().toLowerCase(Locale.getDefault()).equals(dimLowNumber)){
                dimension = dim;
                break;
            }
        }
        if(dimension != null){
            Long modelId = getModelId();
            Long busModelId = getBizModelId();
            String currentDimNum = dimension.getNumber();
            Long viewId = null;
            RangeF7Param rangeF7Param = new RangeF7Param();
            rangeF7Param.setBizModelId(busModelId);
            rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
            rangeF7Param.setOpenProperty(false);
            // For example, field key "account" gives the callback id
            // SELECT_DIMENSION_MEMBER_CALLBACK_account.
            rangeF7Param.setCloseCallBack(new CloseCallBack(this, StrUtils.format("{}_{}", SELECT_DIMENSION_MEMBER_CALLBACK, dimLowNumber)));
            List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
            // If this dimension already has a cached query, each of its member pojos becomes a
            // MemberCondition (number plus scope) so the F7 opens with the current selection. The
            // query's view id is reused as well.
            DataIntegrationQuery dataIntegrationQuery = LambdaUtils.getTarget(dataIntegrationQueryList, item -> item != null && item.getDimNumber().equals(currentDimNum));
            if(dataIntegrationQuery != null){
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
                if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)){
                    List<MemberCondition> memberConditionList = new ArrayList<>(16);
                    for (DataIntegrationMemberPojo dataIntegrationMemberPojo : dataIntegrationMemberPojoList) {
                        MemberCondition memberCondition = new MemberCondition();
                        memberCondition.setNumber(dataIntegrationMemberPojo.getMemberNumberString());
                        memberCondition.setRange(dataIntegrationMemberPojo.getScopeString());
                        memberConditionList.add(memberCondition);
                    }
                    rangeF7Param.setCon_list(memberConditionList);
                }
                viewId = dataIntegrationQuery.getViewId();
            }

            // Only the entity dimension on an input run, and only when the model's integration
            // filter switch is on, limits the F7 to members the user may write.
            if (SysDimensionEnum.Entity.getNumber().equals(currentDimNum) && isInputType()){//对主体维度需要进行权限判断
                boolean entityfilterswitchBoolean = CommonUtils.integraitonFilterswitch(modelId);
                if (entityfilterswitchBoolean) {
                    rangeF7Param.setNeedPermCheck(true);
                    rangeF7Param.setPermType(DimMembPermType.WRITE);
                }
            }
            Dimension cachedDimension = getModelCacheHelper(getModelId()).getDimension(dimension.getId());
            // Selection is required unless BgDimensionServiceHelper reports the dimension as user
            // defined.
            rangeF7Param.setMustSelected(!BgDimensionServiceHelper.hasUserDefinedDimension(cachedDimension));
            rangeF7Param.setEnableView(false);
            CustomF7utils.openCustomF7Range(getModelId(), dimension.getNumber(), viewId, this.getView(), rangeF7Param);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // bar_sync validates and runs the schemes. bar_savequery validates and opens the save
        // form. Its log entry is written as soon as the form is shown, while the save result
        // arrives later in closedCallBack under SAVEQUERY_CLOSE.
        if("bar_sync".equals(itemKey)){
            executeScheme();
        } else if("bar_savequery".equals(itemKey)){
            checkIsNotEmptyWhenIsDelete();
            showSaveQueryForm();
            writeLog(ResManager.loadKDString("保存","DataIntegrationFilterEditPlugin_14","epm-eb-formplugin",new Object[0]),
                    ResManager.loadKDString("数据集成采集保存查询条件成功","DataIntegrationFilterEditPlugin_15","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * Checks run in a fixed order: schemes present, every dimension filled when deleting old data,
     * account/period ranges, then entity write permission. Any failing check throws KDBizException
     * before syncData is reached, except a partial permission, which opens a confirmation alert
     * and returns.
     */
    private void executeScheme() {
        Set<Long> schemeIds = getSchemeIdsFromPage();
        if(isEmpty(schemeIds) ){
            return;
        }
        checkIsNotEmptyWhenIsDelete();
        checkAccountAndPeriod(schemeIds);
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        Long bizModelId = getBizModelId();
        // Entity permission is checked only for input runs with the model's integration filter
        // switch on; output runs and a switched-off model go straight to syncData without the
        // flag.
        boolean checkEntityPerm = CommonUtils.integraitonFilterswitch(getModelId());
        if (checkEntityPerm && isInputType()){//如果是导入，需要判断是否主体组织维度有权限
            Set<Long> withPermMembIdLongSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), bizModelId, DimMembPermType.WRITE,true);
            // A null permission set skips both entity checks. An empty set aborts, and the message
            // names the current user.
            if (withPermMembIdLongSet != null){
                if (isEmpty(withPermMembIdLongSet)){
                    throw new KDBizException(ResManager.loadResFormat("%1组织维度下有写入权限的维度成员为空","DataIntegrationFilterEditPlugin_11","epm-eb-formplugin",new Object[]{RequestContext.get().getUserName()}));
                }

                DataIntegrationQuery entityQuery = null;
                for (DataIntegrationQuery query : dataIntegrationQueryList) {
                    if (SysDimensionEnum.Entity.getNumber().equals(query.getDimNumber())){
                        entityQuery = query;
                        break;
                    }
                }
                IModelCacheHelper iModelCacheHelper = getModelCacheHelper(getModelId());
                //如果统计范围不为空需要比较配置的维度成员和有权限的维度成员是否一致
                if (entityQuery != null && !CollectionUtils.isEmpty(entityQuery.getDataIntegrationMemberPojoList())){
                    List<Member> entityMemberList = EASDataIntegrationUtil.parserMemberFilter(iModelCacheHelper, entityQuery, iModelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber()));
                    String messageString = entityMemberList.stream().filter(item ->!withPermMembIdLongSet.contains(item.getId())).map(item -> item.getName() + "(" + item.getNumber() + ")").collect(Collectors.joining(","));
                    if (notEmpty(messageString)){
                        throw new KDBizException(ResManager.loadResFormat("%1无组织维度下%2维度成员的写入权限","DataIntegrationFilterEditPlugin_10","epm-eb-formplugin",new Object[]{RequestContext.get().getUserName(),messageString}));
                    }
                } else {//如果统计范围包括所有组织，则需要判断是否所有成员都有权限
                    List<Member> entityMemberList = iModelCacheHelper.getMembers(iModelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber()), SysDimensionEnum.Entity.getNumber(), true);
                    if (entityMemberList.size() != withPermMembIdLongSet.size()){
                        String messageString = entityMemberList.stream().filter(item -> withPermMembIdLongSet.contains(item.getId())).map(item -> item.getName() + "(" + item.getNumber() + ")").collect(Collectors.joining("\n"));
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作提醒","DataIntegrationFilterEditPlugin_12","epm-eb-formplugin",new Object[0]));
                        dynamicAlertPojo.setTitleString(ResManager.loadKDString("只有部分组织维度成员有写入权限，是否继续执行？","DataIntegrationFilterEditPlugin_13","epm-eb-formplugin",new Object[0]));
                        dynamicAlertPojo.setMessageString(messageString);
                        DynamicAlertUtils.openDynamicAlert(getView(),dynamicAlertPojo,new CloseCallBack(this, INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS));
                        return;
                    }
                }
            }
        }
        // Reached only when no check stopped the run; filterEntityPerm is false here because no
        // partial permission was found.
        syncData(schemeIds,dataIntegrationQueryList,false);
    }

    /**
     * On an input run with delete-old-data ticked, every generated dimension field must hold a
     * value. The lowercase map keys are the model property names of those fields.
     */
    private void checkIsNotEmptyWhenIsDelete() {
        if (delOldData() && isInputType()){
            //选择删除旧数据时，所有维度必填
            Set<String> dimNumberSet = getOrCacheDimLowNums(null).keySet();
            IDataModel dataModel = this.getModel();
            for (String dim : dimNumberSet) {
                Object value = dataModel.getValue(dim);
                if (isEmpty(value)) {
                    throw new KDBizException(ResManager.loadKDString("选择删除旧数据时，所有维度必选。","DataIntegrationDataService_14","epm-eb-business",new Object[0]));
                }
            }
        }
    }

    /**
     * Applies to input runs only. Each flag is true only when that dimension's field was generated
     * and is empty, so a dimension not used by any scheme never blocks the run.
     */
    private void checkAccountAndPeriod(Set<Long> schemeIds) {
        if (notEmpty(schemeIds) && isInputType()) {
            Set<String> dimNumberSet = getOrCacheDimLowNums(null).keySet();
            boolean accountEmpty = dimNumberSet.contains(SysDimensionEnum.Account.getNumber().toLowerCase()) && isEmpty(this.getValue(SysDimensionEnum.Account.getNumber().toLowerCase(), null));
            boolean periodEmpty = dimNumberSet.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase()) && isEmpty(this.getValue(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(), null));
            if (accountEmpty || periodEmpty) {
                // Scheme types are loaded only when account or period is actually missing, which
                // avoids a query in the common case.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_integration", "schemetype", new QFilter("id", "in", schemeIds).toArray());
                boolean hasBcm = false;
                boolean hasGl = false;
                for (DynamicObject obj : dynamicObjects) {
                    String type = obj.getString("schemetype");
                    if (IntegrationSchemeType.BCM.getVal().equals(type)) {
                        hasBcm = true;
                    } else if (IntegrationSchemeType.GL.getVal().equals(type)) {
                        hasGl = true;
                    }
                }
                Set<String> schemeName = new HashSet<>(2);
                Set<String> dimName = new HashSet<>(2);
                // A GL scheme needs both account and period, and a BCM scheme needs only period.
                // For example, GL and BCM schemes with period empty and account filled report both
                // scheme names and the period dimension name once, because the sets remove
                // duplicates.
                if (accountEmpty && hasGl) {
                    schemeName.add(ResManager.loadKDString("财务云-总账",
                            "DataIntegrationDataService_22", "epm-eb-business"));
                    dimName.add(SysDimensionEnum.Account.getChineseName());
                }
                if (periodEmpty) {
                    if (hasBcm) {
                        schemeName.add(ResManager.loadKDString("企业绩效云-合并报表",
                                "DataIntegrationDataService_21",  "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                    }
                    if (hasGl) {
                        schemeName.add(ResManager.loadKDString("财务云-总账",
                                "DataIntegrationDataService_22", "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                    }
                }
                // The names are joined with "、" in HashSet order, so the order inside the message
                // is not fixed.
                if (notEmpty(schemeName) && notEmpty(dimName)) {
                    throw new KDBizException(ResManager.loadResFormat("存在%1类型的采集方案，" +
                            "同步时%2维度的范围必选，请配置后再点击开始同步。",
                            "DataIntegrationDataService_23",  "epm-eb-business",String.join("、", schemeName),
                            String.join("、", dimName)));
                }
            }
        }
    }

    /**
     * Reads the delete-old-data checkbox from the model; syncData, the save form and both
     * validations all use this value.
     */
    private boolean delOldData() {
        return (Boolean) getValue("isdeletedata", null);
    }

    /**
     * Serializes the cached query list with fastjson and opens eb_integration_query modally in
     * add-new mode. It passes the scheme ids, business model, delete flag and model along. The
     * result comes back under SAVEQUERY_CLOSE.
     */
    private void showSaveQueryForm(){
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        //查询条件
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
        // Pojos built from saved conditions may carry only a member number. Their member id is
        // resolved by number on the pojos of the list before serializing, and members the
        // dimension does not know keep their null id.
        for (DataIntegrationQuery query : dataIntegrationQueryList) {
            Dimension dimension = modelCacheHelper.getDimension(query.getDimNumber());
            if (query.getDataIntegrationMemberPojoList() != null) {
                for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                    if (IDUtils.isNull(pojo.getMemberIdLong())) {
                        Member member = dimension.getMember(pojo.getMemberNumberString());
                        if (member != null) {
                            pojo.setMemberIdLong(member.getId());
                        }
                    }
                }
            }
        }
        String queryJson = JSON.toJSONString(dataIntegrationQueryList);
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType( ShowType.Modal);
        fsp.setFormId("eb_integration_query");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("integrationids", SerializationUtils.toJsonString(schemeIdsFromPage));
        fsp.setCustomParam("bizmodelid", getBizModelId());
        fsp.setCustomParam("queryJson", queryJson);
        fsp.setCustomParam("isdeletedata", delOldData());
        fsp.setCustomParam("model", getModelId());

        fsp.setCloseCallBack(new CloseCallBack(this, SAVEQUERY_CLOSE));
        getView().showForm(fsp);
    }

    /**
     * Packs the delete flag, cached filters, target schemes, entity permission flag, model ids and
     * a fresh global action id into an ExecuteCondition. The out flag is the inverse of input
     * type.
     */
    private void syncData(Set<Long> targetSchemeIds, List<DataIntegrationQuery> dataIntegrationQueryList, boolean filterEntityPerm) {
        ExecuteCondition executeCondition = new ExecuteCondition();
        executeCondition.setDelOldData(delOldData());
        executeCondition.setFilters(dataIntegrationQueryList);
        executeCondition.setTargetSchemeIds(targetSchemeIds);
        executeCondition.setFilterEntityPerm(filterEntityPerm);
        executeCondition.setModelId(getModelId());
        executeCondition.setBizModelId(getBizModelId());
        executeCondition.setActionId(GlobalIdUtil.genGlobalLongId());
        executeCondition.setOut(!isInputType());
        try {
            DataIntegrationStart dataIntegrationStart = DataIntegrationStart.getInstance(executeCondition);
            dataIntegrationStart.run();
            // On success the action id goes back to the parent as a string, a success log is
            // written, and the dialog closes after the try block.
            this.getView().returnDataToParent(dataIntegrationStart.getActionId().toString());
            writeLog(ResManager.loadKDString("执行","DataIntegrationFilterEditPlugin_16","epm-eb-formplugin",new Object[0]),
                    ResManager.loadKDString("数据集成采集执行成功","DataIntegrationFilterEditPlugin_17","epm-eb-formplugin",new Object[0]));
        } catch (Throwable ex) {
            log.error("syncData-error", ex);
            this.getView().showMessage(ResManager.loadKDString("当前方案执行失败，请检查配置后再次重试。","DataIntegrationFilterEditPlugin_9","epm-eb-formplugin",new Object[0]), ex.getMessage(),
                    MessageTypes.Default);
            writeFailLog(ResManager.loadKDString("执行","BillListUtil_7", "epm-eb-business",new Object[0]),
                    ResManager.loadKDString("数据集成采集执行失败","DataIntegrationFilterEditPlugin_18","epm-eb-formplugin",new Object[0]));
            return;
        }
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension fields are built only when new data is created, since they depend on the
        // schemes passed in.
        buildFormPage();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateDelDataItemStatus();
    }

    /**
     * The delete-old-data checkbox is hidden on output runs. On input runs it can be edited only
     * by users with root permission on the model.
     */
    private void updateDelDataItemStatus() {
        if(!isInputType()){
            this.getView().setVisible(false,"isdeletedata");
        } else{
            boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(getModelId()));
            if(modelManage){
                this.getView().setEnable(true,"isdeletedata");
            } else{
                this.getView().setEnable(false,"isdeletedata");
            }
        }
    }

    /**
     * Builds the dynamic field page and caches the dimension key map, then fills default values.
     * Returns without building anything when no scheme ids were passed.
     */
    private void buildFormPage() {
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        if(isEmpty(schemeIdsFromPage)){
            return;
        }
        boolean isInputType = this.isInputType();
        DataIntegrationType type = isInputType ? DataIntegrationType.INPUT : DataIntegrationType.OUTPUT;
        Set<String> allRefDimNumbers = new HashSet<>(16);
        // Counts schemes that are BcmDataIntegration instances; any count above zero makes every
        // generated field mandatory.
        Counter bcmSchemeCounter = new Counter();
        DataIntegrationQueryService.getInstance().getDataIntegrationObjects(type, schemeIdsFromPage, true)
                .forEach(dataIntegration -> {
                    if(dataIntegration instanceof BcmDataIntegration){
                        bcmSchemeCounter.addOne();
                    }
                    dataIntegration.getIntegrationRanges().forEach(range -> {
                        // Only ranges whose get-value type is CONDITION add their dimension, so
                        // dimensions with other range types get no field.
                        if(range.getGetValType() == DataIntegrationGetValType.CONDITION){
                            allRefDimNumbers.add(range.getDimNumber());
                        }
                    });
        });
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        Map<String,String> dimNumberMap = new HashMap<>(10);
        Page page = new Page();
        Area area = new Area("flexpanelap");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("20px");
        margin.setBottom("0");
        margin.setRight("20px");
        margin.setLeft("20px");
        style.setMargin(margin);
        // Fields follow the business model's dimension order, not the order in which schemes
        // reference them.
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(this.getBizModelId());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            String dimName = dimension.getName();
            if(!allRefDimNumbers.contains(dimNumber)){
                continue;
            }
            dimNumberMap.put(dimNumber.toLowerCase(),dimNumber);
            String membermodel;
            // A preset dimension uses the member tree model from its SysDimensionEnum and is
            // skipped when the enum has no entry. Every other dimension uses the user-defined
            // member tree.
            if(dimension.isPreset()){
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                if(dimEnum == null){
                    continue;
                }
                membermodel = dimEnum.getMemberTreemodel();
            } else{
                membermodel = "epm_userdefinedmembertree";
            }
            // The lowercase dimension number becomes the field key. click, onGetControl,
            // propertyChanged and the F7 callback all use it to find the dimension.
            TextEditElement dimItem = new TextEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            //所选方案中有BCM方案时，维度必填
            if(bcmSchemeCounter.getSize()>0) {
                dimItem.setMustInput(true);
            }
            dimItem.setLabelDirection("v");
            //输出时，预置维度必填
            if(dimension.isPreset() && !isInputType) {
                dimItem.setMustInput(true);
            }
            dimItem.setStyle(style);
            area.addElement(dimItem);
        }
        page.addArea(area);
        // The page is stored before the dimension map is cached, and the defaults are filled last.
        // fillDefQueryCondition needs the map, and initialize and onGetControl need the stored
        // page.
        setPage(getView(), page);
        page.updatePage(this.getView());
        getOrCacheDimLowNums(dimNumberMap);
        fillDefQueryCondition(schemeIdsFromPage, dimNumberMap);
    }

    /**
     * Loads the saved query conditions of the chosen schemes and applies only the first one. It
     * sets the delete flag and shows a display string built from member numbers in each matching
     * field, then stores the filtered query list as the cache.
     */
    private void fillDefQueryCondition(Set<Long> integrationSchemeIds, Map<String, String> dimNumberMap) {
        List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(integrationSchemeIds);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<DataIntegrationQCondition> conditionList = DataIntegrationService.getDataIntegrationQueryMap(conditionIdsBySchemes, false,true);
        // With no saved condition, output runs force delete-old-data to false, and the query list
        // cache is left as it was.
        if(isEmpty(conditionList)){
            if(!this.isInputType()) {
                this.getModel().setValue("isdeletedata", false);
            }
            return;
        }
        DataIntegrationQCondition condition = conditionList.get(0);
        this.getModel().setValue("isdeletedata", condition.isDelOldData());
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getQueryList();
        Iterator<DataIntegrationQuery> iterator = dataIntegrationQueryList.iterator();
        while (iterator.hasNext()){
            DataIntegrationQuery dataIntegrationQuery = iterator.next();
            String dimLowNumber = dataIntegrationQuery.getDimNumber().toLowerCase();
            // A saved query is dropped when its dimension has no field on this page or is unknown
            // to the model cache. This keeps the cached list limited to the visible fields.
            if(!dimNumberMap.containsKey(dimLowNumber)){
                iterator.remove();
            } else{
                Dimension dimension = modelCacheHelper.getDimension(dataIntegrationQuery.getDimNumber());
                if(dimension == null){
                    iterator.remove();
                    continue;
                }
                this.getModel().setValue(dimLowNumber, DimensionServiceHelper.buildRangeF7ShowStr(dimension,
                        dataIntegrationQuery.getDataIntegrationMemberPojoList(),
                        DataIntegrationMemberPojo::getMemberNumberString, DataIntegrationMemberPojo::getScopeString));
            }
        }
        // Called with a list, so it stores the filtered list as the page's query list.
        getOrCacheQueryList(dataIntegrationQueryList);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(getPage(getView())==null){
            return;
        }
        // Only keys that match generated elements get a TextEdit with this plugin as click
        // listener; that is how field clicks reach click().
        Element element = getPage(getView()).findElementBySign(e.getKey());
        if(element!=null){
            TextEdit textEdit = (TextEdit) element.getControl(getView());
            textEdit.addClickListener(this);
            e.setControl(textEdit);
        }
    }

    /**
     * Gives the form a clone of the original main entity type; a clone failure is rethrown
     * unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom parameter as a Long.
        return (Long)getCustomFormParam("model");
    }
    /**
     * Filled lazily per plugin instance. The modelId argument counts only on the first call, and
     * later calls return the same helper whatever id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;
    public IModelCacheHelper getModelCacheHelper(@NotNull Long modelId){
        if(modelCacheHelper==null){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionIdString = e.getActionId();
        Object returnData = e.getReturnData();
        // Callbacks with no return data are ignored, so closing the alert, save form or F7 without
        // returning changes nothing.
        if (returnData == null ){
            return;
        }
        if (INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS.equals(actionIdString)){
            // The alert returns JSON. Only "btnok" resumes the sync, using the current scheme ids
            // and cached filters with filterEntityPerm set to true.
            ReturnDataToParentPojo returnDataToParentPojo = (ReturnDataToParentPojo)JsonUtils.readValue((String) returnData, ReturnDataToParentPojo.class);
            if ("btnok".equals(returnDataToParentPojo.getTypeString())){
                List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
                syncData(getSchemeIdsFromPage(), dataIntegrationQueryList, true);
            }
            return;
        } else if(SAVEQUERY_CLOSE.equals(actionIdString)){
            // A notification is shown only when the save form returns "saveQuerySuccess".
            if(returnData!=null && "saveQuerySuccess".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataIntegrationFilterEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            return;
        } else if(actionIdString.startsWith(SELECT_DIMENSION_MEMBER_CALLBACK)){
            dealMemberF7Back(actionIdString, returnData);
        }
    }

    private void dealMemberF7Back(String actionIdString, Object returnData) {
        // For example, action id SELECT_DIMENSION_MEMBER_CALLBACK_account gives key "account", and
        // the map turns it into the dimension number in its original case. Keys missing from the
        // map are ignored.
        String dimensionNumberString = actionIdString.substring(SELECT_DIMENSION_MEMBER_CALLBACK.length() + 1);
        String dimNumber = getOrCacheDimLowNums(null).get(dimensionNumberString);
        if(notEmpty(dimNumber)){
            String f7Val = null;
            // Only a DynamicObjectCollection updates the cached query; any other return value
            // clears the displayed text. The text is written straight to the data entity and the
            // field is then refreshed.
            if (returnData instanceof DynamicObjectCollection){
                DataIntegrationQuery integrationQuery = selAndCacheMemberInfo(dimNumber, (DynamicObjectCollection) returnData);
                f7Val = queryToShowStr(integrationQuery);
            }
            this.getModel().getDataEntity().set(dimensionNumberString, f7Val);
            getView().updateView(dimensionNumberString);
        }
    }

    /**
     * Builds the display text from member ids and scopes, while fillDefQueryCondition builds it
     * from member numbers. Returns null when there is no query.
     */
    private String queryToShowStr(DataIntegrationQuery integrationQuery) {
        if(integrationQuery==null){
            return null;
        }
        return DimensionServiceHelper.buildRangeF7ShowStr(getIModelCacheHelper().getDimension(integrationQuery.getDimNumber()),
                integrationQuery.getDataIntegrationMemberPojoList(),
                DataIntegrationMemberPojo::getMemberIdLong, DataIntegrationMemberPojo::getScopeString);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        dealMemberF7Clear(key, changeData);
    }

    /**
     * Emptying a dimension field drops that dimension's query from the cached list and writes the
     * list back. Non-empty values are left alone here because the F7 callback has already updated
     * the list.
     */
    private void dealMemberF7Clear(String propKey, ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if(isEmpty(newValue)){
            String dimNumber = getOrCacheDimLowNums(null).get(propKey);
            if(notEmpty(dimNumber)){
                List<DataIntegrationQuery> queryList = getOrCacheQueryList(null);
                queryList.removeIf(dataIntegrationQuery -> dimNumber.equals(dataIntegrationQuery.getDimNumber()));
                getOrCacheQueryList(queryList);
            }
        }
    }

    /**
     * Finds the cached query for the dimension or appends a new one, then replaces its member list
     * with the F7 selection and writes the whole list back to the cache.
     */
    private DataIntegrationQuery selAndCacheMemberInfo(String dimNumber, DynamicObjectCollection members) {
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        DataIntegrationQuery query = null;
        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            if(dimNumber.equals(dataIntegrationQuery.getDimNumber())){
                query = dataIntegrationQuery;
                break;
            }
        }
        if(query == null){
            query = new DataIntegrationQuery();
            query.setDimNumber(dimNumber);
            dataIntegrationQueryList.add(query);
        }
        List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = new ArrayList<>(16);
        Long viewId = null;
        // A null or empty selection leaves the query with an empty member list and a null view id,
        // so it stays in the list.
        if (members != null && !members.isEmpty()) {
            List<Map<String, String>> mapList = DbUtils.getMapList(members);
            for (Map<String, String> memberColumnMap : mapList) {
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                // Rows with "memberid" carry their own scope and number. Rows with "fid" are
                // stored as a single member with scope RangeEnum.ONLY and number from "fnumber".
                // Other rows yield a pojo holding only the dimension number.
                if(memberColumnMap.containsKey("memberid")){
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                    dataIntegrationMemberPojo.setScopeString(memberColumnMap.get("scope"));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                } else if(memberColumnMap.containsKey("fid")){
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("fid")));
                    dataIntegrationMemberPojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("fnumber"));
                }
                dataIntegrationMemberPojo.setDimensionNumberString(dimNumber);
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
                // Overwritten on every row, so the query keeps the view id of the last selected
                // row.
                viewId = IDUtils.toLong(memberColumnMap.get("viewid"));
            }
        }
        query.setViewId(viewId);
        query.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
        getOrCacheQueryList(dataIntegrationQueryList);
        return query;
    }

    private Map<String ,String> getOrCacheDimLowNums(Map<String ,String> dimNumbers){
        // Called with null to read and with a map to store. The map is cached under
        // "dimNumbersSet" and maps each lowercase field key to its dimension number.
        return (Map<String ,String>)this.getOrCacheObjWithDef(dimNumbers, null, "dimNumbersSet", true, HashMap.class, false);
    }
    private Set<Long> getSchemeIdsFromPage() {
        // The scheme ids arrive as a JSON string in the "schemeIds" custom parameter.
        return (Set<Long>) SerializationUtils.fromJsonString((String)getCustomFormParam("schemeIds"), Set.class);
    }

    private Long getBizModelId() {
        // "bizModelId" is passed as a string; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf((String)getCustomFormParam("bizModelId"));
    }
    private List<DataIntegrationQuery> getOrCacheQueryList(List<DataIntegrationQuery> dataIntegrationQueryList){
        // Called with null to read and with a list to store. The list is cached under "QueryList"
        // and holds one DataIntegrationQuery per dimension.
        return (List<DataIntegrationQuery>)this.getOrCacheObjWithDef(dataIntegrationQueryList, null, "QueryList", false, ArrayList.class,true);
    }

    private boolean isInputType() {
        // Only a value that maps to INPUT counts as input; any other "inputType" value is handled
        // as output.
        return DataIntegrationType.getTypeByVal((String) getCustomFormParam("inputType")) == DataIntegrationType.INPUT;
    }
}
