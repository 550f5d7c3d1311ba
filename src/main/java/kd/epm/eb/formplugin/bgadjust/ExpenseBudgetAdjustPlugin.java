/*
 * Drives the edit form of an expense budget adjustment bill, where a year plus several periods sit
 * in the header and rows pick organization, account and up to six custom dimension members. Header
 * defaults (data type, change type) and custom dimension columns are resolved from model queries,
 * and member pickers are restricted to leaf members the user may write. Budget amounts and
 * optional budget balances are refreshed by turning completed rows into dimension maps and
 * CompareDataPojo lists, querying the expense adjust service and balance helpers, and writing
 * results back to the grid. Two entries are handled: "entryentity", one row with numbered
 * per-period columns, and "adjdetailentity", one row per period. State shared between calls lives
 * in the page cache, under "customDimsInfoCache" and "isShowBudgetBalance".
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Fills the base adjust bill plugin's hooks with expense-budget choices; every budget data lookup
 * here goes through AdjustHelper.getInstance(AdjustBillEnum.EXPENSE).
 */
public class ExpenseBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {


    @Override
    public void initialize() {
        // The base initialization runs first, then the three key settings below replace whatever
        // it assigned.
        super.initialize();
        // Eight dimension keys; setErrorInfoForRowDim prefixes each with "adj", giving adjEntity,
        // adjAccount and adjcustomdim1 to adjcustomdim6. Wrapping in ArrayList makes the list
        // resizable, unlike the fixed-size view Arrays.asList returns.
        entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account",
                "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
        // Six per-period field keys with the period field first; periodKey below names that first
        // key.
        periodGroupKeys = new String[]{"period", "budgetbalance", "budgetdata", "adjustdata",
                "finaldata", "adjexplain"};
        periodKey = "period";
    }

    /**
     * 设置界面是否显示
     */
    @Override
    public void setF7Visible(){

        // Expense bills choose a year and several periods, so those two pickers are shown and the
        // business model and budget period pickers are hidden.
        this.getView().setVisible(true,"year","multperiod");
        this.getView().setVisible(false,"bizmodel","budgetperiods");

    }

    /**
     * 检验表头必输字段是否填写
     */
    @Override
    public boolean billHeadOver() {

        IDataModel dataModel = getModel();
        // 年度、期间、版本、币种任一为空则表头未填完
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("multperiod");

        // The negated isNotEmpty treats both a null and an empty period collection as missing, so
        // any of the four gaps returns false without touching the response flag.
        if (dataModel.getValue("year") == null ||
                !CollectionUtils.isNotEmpty(periods) ||
                dataModel.getValue("version") == null ||
                dataModel.getValue("currency") == null) {
            // Callers such as updateDataAfterOpen stop their refresh when this returns false.
            return false;
        }

        // 有响应的变化
        setResponseTheChanged(true);
        // Reached only when year, at least one period, version and currency are all present.
        return true;
    }

    /**
     * 设置默认数据类型
     * 费用预算默认数据类型为预算
     */
    @Override
    public void setDefDataTypeMember(Long modelId) {

        // With no model id the data type is left unchanged rather than raising an error.
        if (IDUtils.isNull(modelId)) {
            return;
        }

        // Looks up the data type member numbered "Budget" inside this model; queryOne returns one
        // matching row or null.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", "Budget");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qb.toArray());
        if (memberObj != null) {
            this.getModel().setValue("datatype", memberObj.get("id"));
        } else {
            // A model without a "Budget" data type member stops the caller with a business
            // exception instead of leaving the field empty.
            throw new KDBizException(ResManager.loadKDString("获取默认的数据类型成员-预算数失败"
                    , "OverallBudgetAdjustPlugin_1"
                    , "epm-eb-formplugin"
                    , new Object[0]));
        }
    }

    /**
     * 设置默认变动类型
     * 费用预算默认变动类型为本期
     */
    @Override
    public void setDefChangeTypeMember(Long modelId) {

        // Same guard as the data type default: no model, no change.
        if (IDUtils.isNull(modelId)) {
            return;
        }

        QFBuilder qb = new QFBuilder("model", "=", modelId);
        // The change type default is the member numbered "CurrentPeriod" in this model; if it is
        // absent the method throws below.
        qb.add("number", "=", "CurrentPeriod");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
        if (memberObj != null) {
            this.getModel().setValue("changetype", memberObj.get("id"));
        } else {
            throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员-本期失败"
                    , "BaseEbAdjustBillEditPlugin_1"
                    , "epm-eb-formplugin"
                    , new Object[0]));
        }
    }

    /**
     * 获取期间成员开始结束日期
     */
    @Override
    public List<Date> getPeriodDateList() {

        // Dates are added in pairs, start then end of each period, so entries 2k and 2k+1 belong
        // to the k-th period that was found.
        List<Date> periodDateList = new ArrayList<>(16);

        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        // No year or no periods yields an empty list, not an exception.
        if (yearObj == null){
            return periodDateList;
        }

        String yearNumber = (String) yearObj.get("number");
        // Takes the text after the first "Y" in the year number; for example a number "FY2024"
        // gives "2024".
        String year = yearNumber.split("Y")[1];
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        if (periods == null){
            return periodDateList;
        }

        // One query per selected period; fbasedataid_id is the id of the picked period member.
        for (DynamicObject period : periods){
            // 年度期间
            Long baseDataId = period.getLong("fbasedataid_id");

            // 查期间成员获取开始结束日期
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_periodmembertree"
                    , "effmonth,effday,expmonth,expday"
                    , new QFilter[]{new QFilter("model", "=", this.getModelId())
                            ,new QFilter("id","=",baseDataId)});
            // A period not found in this model is skipped, so the list can hold fewer than two
            // dates per selected period.
            if (periodDim == null){
                continue;
            }

            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");

            try{
                // A new SimpleDateFormat per period keeps the non-thread-safe formatter local.
                // Parsing is lenient by default, so single-digit parts work: year 2024, start 1/1
                // and end 3/31 give 2024-01-01 and 2024-03-31.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);

                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            }catch (ParseException e){
                // Only the parse message is carried into the business exception; the original
                // exception is not attached.
                throw new KDBizException(e.getMessage());
            }
        }

        return periodDateList;
    }

    /**
     * 构建自己的自定义维度，并设置自定义维度列表
     */
    @Override
    public void buildCustomDimInfo(int index){
        // Hiding all six columns first ensures that columns for dimensions the model does not have
        // stay hidden.
        IFormView formView = this.getView();
        // 先隐藏全部自定义维度列
        formView.setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6");

        // 设置表格列
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        // Each entry's controlkey is one of the adjcustomdimN columns assigned in
        // getCustomDimsInfo, and its header is replaced by the dimension's display name.
        if (!customDimInfo.isEmpty()) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, controlKey);
            }
        }

        // 存入缓存
        this.getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
    }

    /**
     * 获取自定义维度信息，构造自定义维度基本信息（动态对象集合）
     */
    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        // Column numbering follows the dseq order of the query: the first custom dimension maps to
        // adjcustomdim1, the second to adjcustomdim2, and so on.
        int seq = 1;

        // Seven property names are declared and addInfo below passes seven values in the same
        // order, leaving defMemberId and defMemberNum null.
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo--controlkey,number,shortnumber,name,id,defMemberId"
                , new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        // The "0" filter keeps only non-system, that is custom, dimensions of the current model.
        qfBuilder.add("issysdimension","=","0");
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");
        for (DynamicObject customDim : dims) {
            String name = customDim.getString("name");
            String number = customDim.getString("number");
            String id = customDim.getString("id");
            String shortNum = customDim.getString("shortnumber");
            customDimInfo.addInfo("adjcustomdim" + seq++, number, shortNum, name, id, null, null);
        }

        return customDimInfo;
    }


    /**
     * 设置传入表单id
     *
     * @param formShowParameter 表单显示参数
     */
    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        // The form opened with this parameter is eb_adjustproject, whatever the parameter held
        // before.
        formShowParameter.setFormId("eb_adjustproject");

    }

    /**
     * 按表单类型校验调整分录
     *
     * @param itemClickBar itemClickBar
     * @return 是否通过校验
     */
    @Override
    public boolean checkAdjustment(String itemClickBar) {

        IDataModel dataModel = this.getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();
        // Form type "1" goes to CheckAdjustment and "2" to CheckAdjust; any other type fails the
        // check, so the triggering action is not allowed through.
        if (getFormType().equals("1")) {
            return CheckAdjustment.IsAdjustment(dataModel, customDimsInfoCache, this.getView(), itemClickBar, getFormType());
        } else if (getFormType().equals("2")) {
            return CheckAdjust.IsAdjust(dataModel, customDimsInfoCache, this.getView(), itemClickBar, getFormType());
        } else {
            return false;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Base handling runs before this plugin builds its own picker parameters.
        super.beforeF7Select(event);

        long modelId = this.getModelId();
        // A model id of 0 means no model has been chosen yet, so no picker is opened.
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系"
                    , "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin", new Object[0]));
        }

        String propName = event.getProperty().getName();

        // 维度
        DynamicObject dimObj = NewF7Utils.getDimension(this.getModelId(), getCurrentDimNumber(propName));
        boolean entryGridKey = isEntryGridKey(propName);

        // 默认单选
        MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(), dimObj, ListSelectedRow.class.getName());
        if (entryGridKey) {
            // 是否分录的字段， 字段设置允许多选
            f7Param = NewF7Utils.multipleF7(this.getModelId(), dimObj, ListSelectedRow.class.getName());
        }

        //只能选择明细数据
        f7Param.setOnlySelLeaf(true);
        //设置权限范围
        f7Param.setPermType(DimMembPermType.WRITE);
        //不能选择根节点
        f7Param.setCanSelectRoot(false);
        // 期间可多选
        if ("multperiod".equals(propName)){
            // The header period field is not a grid field, so multi-select is switched on for it
            // explicitly.
            f7Param.setMultiSelect(true);
        }

        // The custom filter and the combined permission map both depend on the same dimension
        // number, keeping the picker within members allowed for this field.
        f7Param.addCustomFilter(getDimQFilters(propName));
        f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));

        if (entryGridKey) {
            // Only grid fields get a close callback, keyed by the property name, so the returned
            // selection can be told apart per column.
            NewF7Utils.openF7(event, f7Param, new CloseCallBack(this, propName));
        } else {
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /*
     * 设置分录
     * */
    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {

        // Each source row appends one new row to the grid; nothing already in the grid is changed.
        for (DynamicObject dynamicObject : entryWin) {
            int row = this.getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            if (count > 0) {
                // Copies adjcustomdim1 up to adjcustomdim{count}; with count 0 or less only
                // organization and account are copied.
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }
    }

    /*
     * 刷新分录行的预算数和预算余额
     * */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        //构造adjustBill对象
        Set<Integer> periodColumns = new HashSet<>(periodNums.size());
        for (int i = 0; i < periodNums.size(); i++) {
            periodColumns.add(i);
        }
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(this.getModel(), completedRowNums, periodColumns);

        //查询预算数
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        // Keys begin with the period number followed by "!!"; the part before "!!" is looked up in
        // periodNums and shifted by one to get the column suffix, so with periods [M01, M02] a key
        // starting "M01!!" writes adjbudgetdata1.
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowBudgetData.entrySet()) {
            String key = entry.getKey();
            String periodNum = key.substring(0, key.indexOf("!!"));
            int periodIndex = periodNums.indexOf(periodNum) + 1;

            for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                // Each pair holds a grid row index and the budget amount for that row and period.
                this.getModel().setValue("adjbudgetdata" + periodIndex, rowValue.getValue(), rowValue.getKey());
            }
        }

        //是否显示预算余额
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        // A missing cache entry parses as false, so balances are only fetched when the flag was
        // stored as "true".
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {//根据维度获取预算余额数据回写界面
            //查询比较数据
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);

            //查询预算余额
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList, getFormType());
            // Every balance is checked against every compare entry with no early exit, so one
            // balance fills every row and period it matches; a null balance is written as zero.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    //组织 科目 币种 版本 年度
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                        String periodNum = compareDataPojo.getPreiod();
                        int periodIndex = periodNums.indexOf(periodNum) + 1;
                        BigDecimal balance = budgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        this.getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                    }
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Base binding completes before the new-row custom dimension defaults are applied.
        super.afterBindData(e);

        super.setEntryEntityNewAddUserDefinedDimNoneMember();
    }

    @Override
    public void updateDataAfterOpen() {

        //如果表头有空的则不执行后续操作
        if (!billHeadOver()) {
            return;
        }

        IDataModel dataModel = this.getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        //审批通过或者废弃状态，不刷期初余额和期末余额
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }


        //检验行是否完整，获取完整行
        checkRowsCompleted("adjdetailentity");
        Set<Integer> completedRowNum = getCompletedRowNum();
        if (CollectionUtils.isEmpty(completedRowNum)) {
            return;
        }

        //构造adjustBill对象
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRowNum);

        //查询预算数
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        //填入预算数及调整后数
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject entityObj = entityRows.get(rowValue.getKey());
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                // Final amount is the row's adjustment plus the queried budget: an adjustment of
                // 200 on a budget of 1000 gives 1200. Values are set on the row objects directly
                // rather than through setValue.
                entityObj.set("finaldata", adjustData.add(rowValue.getValue()));
                entityObj.set("budgetdata", rowValue.getValue());

            }
        }

        //是否显示预算余额
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {//根据维度获取预算余额数据回写界面
            //查询比较数据
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);

            //查询预算余额
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false, compareDataPojoList, getFormType());
            // Unlike changeBudgetDataForRow, the break stops at the first matching row, so each
            // balance is written to at most one detail row.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    //组织 科目 币种 版本 年度
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, this.getCustomDimsInfoCache())) {
                        BigDecimal balance = budgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                        entityObj.set("budgetbalance", balance);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 拼接分录行缺失维度的提示信息
     */
    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum) {

        // Control keys of the model's custom dimensions; only these adjcustomdimN keys get a name
        // appended, so columns for absent dimensions never produce text.
        List<Object> customDimsCtrlKeys = customDims.getAllValOfOneProp("controlkey");
        for (String dimKey : entryEntityKeys) {
            // Prefixing maps the stored key names to row fields, for example "Entity" to
            // "adjEntity".
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            if (val == null) {
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、", "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、", "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、", "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    // For a missing custom dimension the display name from the cache is appended
                    // with the same separator, so the built text ends with a trailing separator.
                    if (customDimsCtrlKeys.contains(dimKey)) {
                        Object valOfOnePropByAnotherProp = customDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                        errorInfo.append(valOfOnePropByAnotherProp).append("、");
                    }
                }
            }
        }
    }

    /**
     * 获取维度信息
     */
    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // The audit trail member number comes from control parameters for this model and form type
        // and is put into every map built below.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(),getFormType(),ModelUtil.isEbOrBgModel(getModelId()));
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dataTypeObj = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        // Year, data type, change type, version and currency must all be set; a null one makes
        // these reads throw NullPointerException.
        String yearNumber = yearObj.getString("number");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");

        List<Map<String, String>> dimList = new ArrayList<>(16);
        //获取查询维度
        for (Integer i : completedRowNums) {
            // New-entry rows expand to one map per header period: two completed rows with three
            // selected periods give six maps, in row then period order.
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");

                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    // Custom dimensions are keyed by dimension number; a row with no member for a
                    // dimension leaves that key out of the map.
                    for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                // Detail rows give exactly one map each, using the row's own period and its
                // organization and account fields without the "adj" prefix.
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Drops the three-letter "adj" prefix, so "adjcustomdim1" reads the detail
                    // field "customdim1".
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }


    /**
     * Builds the compare entries that AdjustHelper.isDimMemberSame matches balances against,
     * walking the same rows and isNew choice as getDimList. Model and data type are read without
     * null checks, so both must be set.
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        String dataTypeNumber = ((DynamicObject) this.getModel().getValue("datatype")).getString("number");

        String yearNumber = yearObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");

        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);

        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                // Periods here come from the row's adjperiod1 to adjperiod{n} columns, n being the
                // header period count, and empty columns are skipped, so a row can produce fewer
                // entries than periods selected.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjperiod" + j);
                    if (periodObj != null) {
                        String periodNumber = periodObj.getString("number");
                        CompareDataPojo compareDataPojo = new CompareDataPojo();
                        compareDataPojo.setRow(i);
                        compareDataPojo.setPreiod(periodNumber);
                        compareDataPojo.setYearNumber(yearNumber);
                        compareDataPojo.setVersionNumber(versionNumber);
                        compareDataPojo.setCurrencyNumber(currencyNumber);
                        compareDataPojo.setOrgnumber(entryNumber);
                        compareDataPojo.setAccountNumber(accountNumber);
                        // New rows have no submitted value yet, so zero is used; detail rows below
                        // take their submitvalue field.
                        compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                        compareDataPojo.setModel(model);
                        compareDataPojo.setDatatypeNumber(dataTypeNumber);
                        Map<String, String> customDimMap = new HashMap<>(16);
                        Map<String, String> customDimMemberMap = new HashMap<>(16);
                        for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                            String controlKey = (String) customDim.getValueByPropName("controlkey");
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                            if (customDimObj != null) {
                                // Two keyings of the same member: by column key in customDimMap
                                // and by dimension number in customDimMemberMap.
                                customDimMap.put(controlKey, customDimObj.getString("number"));
                                customDimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                            }
                        }
                        compareDataPojo.setCustomdimMap(customDimMap);
                        compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                        compareDataPojoList.add(compareDataPojo);
                    }
                }
            } else {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setYearNumber(yearNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);


                Map<String, String> customDimMap = new HashMap<>(16);
                Map<String, String> customDimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Detail rows are keyed by the unprefixed field name, for example
                    // "customdim1", in customDimMap.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customDimMap.put(controlKey, customDimObj.getString("number"));
                        customDimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                compareDataPojo.setCustomdimMap(customDimMap);
                compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                compareDataPojoList.add(compareDataPojo);
            }
        }
        return compareDataPojoList;
    }

    /**
     * Dimension maps are rebuilt from the same rows and isNew flag used for compareDataPojoList,
     * so both describe the same cells.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew, List<CompareDataPojo> compareDataPojoList, String formType) {
        //获取查询表间调整维度
        List<Map<String, String>> dimList = getDimList(completedRowNums, isNew);
        log.info("[ExpenseBudgetAdjust] queryBudgetBalance dimList={}", dimList.toString());
        // types starts empty and the same list is handed to the mixed-period check and then to
        // whichever balance query runs.
        Collection<String> types = new ArrayList<>(16);
        //是否存在混合期间
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getAllIbCollection(this.getModelId(), dimList, types, compareDataPojoList, formType);
        } else {
            return AdjustHelper.queryBalance(this.getModelId(), dimList, types, compareDataPojoList, formType);
        }
    }


}
