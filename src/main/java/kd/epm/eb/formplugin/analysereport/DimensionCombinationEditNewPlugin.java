/*
 * Drives an edit form for a dimension combination, entered in one of two ways chosen by the
 * dimgrouptype value: as an account, a metric and one member row per dataset dimension, or as a
 * formula built from other combinations. On open, initData copies a saved or copied record into
 * the form field by field, locks fields when the record is already quoted, and builds a clickable
 * tree of other number-type combinations. The formula lives in a front-end custom control: the
 * plugin sends commands through invokeFrontMethod and receives results in customEvent, so saving a
 * formula is a round trip from btn_ok to the saveFormula event. The needPropertyChange counter
 * mutes propertyChanged while the plugin writes values itself. The page cache keeps pkId, copyId,
 * isQuote, the serialized tree and the search matches between requests.
 */
package kd.epm.eb.formplugin.analysereport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FormulaFrontMethodEnum;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.InvokeParam;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 维度组合编辑插件
 *  可以在单据上录入一个维度组合（选择多个维度设置其对应的成员、参数或函数），或者录入引用其它维度组合的公式
 */
public class DimensionCombinationEditNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, AfterF7SelectListener, SaveCheck, SearchEnterListener {

    
    /**
     * Holds a DimGroupTypeEnum index; setShowDimGroupType shows the number panel only when this
     * value equals the NUMBER index, so any other value, including null, shows the formula panel.
     */
    private static final String        DIM_GROUP_TYPE        = "dimgrouptype";
    /**
     * 指标录入面板
     */
    private static final String        FLEX_PANEL_NUMBER     = "flexpanel_number";
    /**
     * 公式录入面板
     */
    private static final String        FLEX_PANEL_FORMULA    = "flexpanel_formula";

    /**
     * Key of the model field, and also the name of the custom show parameter that supplies it for
     * a new record.
     */
    private static final String        MODEL                 = "model";
    /**
     * Page-cache key for the record being edited, read through getPageCachedId, which falls back
     * to the custom show parameter of the same name.
     */
    private static final String        PK_ID                 = "pkId";
    /**
     * Applicability field; it is visible only in number mode, and any value other than Self
     * forbids FUNCTION member rows and non-numeric metrics.
     */
    private static final String        SUIT_OBJECT           = "suitobject";

    /**
     * Skipped when entry rows are copied in bindData and when rows are snapshotted in
     * getAllMemberInfos, so each rebuilt row keeps the id and sequence the model gives it instead
     * of those of the source row.
     */
    private static final List<String>  ignoreKeys            = Arrays.asList("id", "seq");
    /**
     * 公式场景下明细的逻辑运算控件及其对应枚举
     */
    private static final List<String>  logicOperate          = Arrays.asList("plus", "subtract", "multiple", "divide", "leftparentheses", "rightparentheses");

    /**
     * Click keys resolved through FunOperationEnum.getFunctionEnumByKey in addFunNode; each one
     * adds a function node to the formula.
     */
    private static final List<String>  funOperate            = Collections.singletonList("abs");
    private static final Log           log                   = LogFactory.getLog(DimensionCombinationEditNewPlugin.class);
    /**
     * A counter, not a flag: propertyChanged acts only while it is 0. Each
     * setNeedPropertyChange(false) lowers it and each setNeedPropertyChange(true) raises it, so
     * every programmatic setValue that should not trigger handlers must be wrapped in a matched
     * false/true pair. Nested pairs still return it to 0, but a false without its true leaves all
     * later change handling switched off.
     */
    private              int           needPropertyChange    = 0;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The button keys and the operator keys below all go to click; the operator keys are
        // handled there before the switch over buttons.
        this.addClickListeners("btn_ok", "btn_delete", "btn_clear", "before", "next");
        this.addClickListeners(logicOperate.toArray(new String[0]));
        this.addClickListeners(funOperate.toArray(new String[0]));
        this.addTreeNodeClickListener(this, "treeviewap");

        // The before-F7 hook serves all three fields, but the after-F7 hook is added only for the
        // member column, because only member rows carry a member class and a dimension view that
        // must be rewritten.
        this.addF7SelectListener(this, "account", "metric", "member");
        this.addAfterF7SelectListener(this, "member");

        Search search = this.getControl("search");
        search.addEnterListener(this);
    }

    /**
     * Adds the after-F7 listener to each given control; it returns silently when there is no view
     * and skips any key whose control is not found.
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... controlKeys) {
        IFormView iFormView = getView();
        if (iFormView == null) {
            return;
        }

        for (String controlKey : controlKeys) {
            BasedataEdit basedataEdit = iFormView.getControl(controlKey);
            if (basedataEdit == null) continue;
            basedataEdit.addAfterF7SelectListener(listener);
        }
    }

    /**
     * initData must run before setShowDimGroupType, because in edit and copy mode bindData is what
     * writes dimgrouptype, and the panel choice is read from that field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
        setShowDimGroupType();
    }

    /**
     * 为指标和基表赋值
     */
    private void initData() {
        // Both ids come from the page cache or custom parameters; when both are 0 the form is a
        // new record, otherwise pkId marks an edit and copyId alone marks a copy.
        Long dimCombineId = this.getPkId();
        long copyId = getCopyId();

        if (dimCombineId == 0L && copyId == 0L) { // 新增场景
            // The currency unit stays hidden until a currency metric is picked; setUnitVisible
            // shows it later.
            this.getView().setVisible(false, "unit");

            // 获取业务模型，有可能需要带过来
            Long bizModel = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
            if (bizModel != null) {
                this.getModel().setValue("bizmodel", bizModel);
            }
            Long model = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
            this.getModel().setValue(MODEL, model);
        } else { // 修改、复制场景
            // 有数据或复制
            boolean isCopy = false;
            // A copy loads the source record through copyId, but pkId stays 0, so the later save
            // builds a new record with a fresh id.
            Long loadDataId = dimCombineId;
            if (dimCombineId == 0L) {
                loadDataId = copyId;
                isCopy = true;
            }

            // The real pkId is passed here, not loadDataId, so a copy (pkId 0) never runs the
            // quote check and is never locked.
            this.bindData(loadDataId, isCopy);

            // 如果已经被引用，则以下属性不能修改：1. 指标类型 2. 公式、基表
            this.initControlStatus(dimCombineId);
        }

        // Built in every case, after model and bizmodel are set, because getNumberCombinations
        // filters by both of them.
        this.initNumberColTree();
    }

    /**
     * 初始化公式、成员类型的状态, 如果该指标已经被引用则不让修改
     *
     * @param dimCombineId 指标主键
     */
    private void initControlStatus(Long dimCombineId) {
        // For an existing record, asks QuoteCheck whether other objects use this combination. If
        // so, it locks the formula panel and the type, and stores "isQuote" in the page cache,
        // which isQuote() later tests by presence. The check covers the DIMGROUP member type only.
        boolean isQuote = false;
        if (dimCombineId != 0L) {
            QuoteCheck quoteCheck = QuoteCheck.get();
            QuoteCheckResult checkResult = quoteCheck.checkQuoteResult(new CheckQuote(this.getModelId(), 0L, Sets.newHashSet(dimCombineId), MemberTypeEnum.DIMGROUP));
            if (checkResult.isHasQuote()) {
                isQuote = true;

                // 公式和指标类型不能修改
                this.getView().setEnable(false, "flexpanel_formula", "dimgrouptype");

                // 缓存
                this.getPageCache().put("isQuote", "true");

                this.getView().showTipNotification(ResManager.loadResFormat("%1不允许修改成员类型及公式。", "DimensionCombinationEditNewPlugin_10", "epm-eb-formplugin", checkResult.getMsg()));
            }
        }

        // 根据指标类型初始化指定面板
        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        DimGroupTypeEnum dimGroupTypeEnum = DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType);
        if (DimGroupTypeEnum.NUMBER != dimGroupTypeEnum) {
            return;
        }

        // 如果选择指标录入，还需要初始化成员类型、成员是否可以修改
        this.setEntityStatus(isQuote);
    }

    /**
     * 指标录入时初始化分录中成员类型、成员的可编辑状态
     * @param isQuote 是否被引用，被引用则成员类型不可修改
     */
    private void setEntityStatus(boolean isQuote) {
        // For each row, the editability of member follows the row's member type: MEMBER makes it
        // editable and locks the type for ChangeType and AuditTrail; FUNCTION locks member; any
        // other type (such as PARAM) leaves member editable only on the BudgetPeriod dimension. A
        // quoted record then locks the type on every row.
        DynamicObjectCollection memberEntity = this.getModel().getEntryEntity("memberentry");
        for (int i = 0; i < memberEntity.size(); i++) {
            DynamicObject memberEntry = memberEntity.get(i);
            String dimMemberTypeStr = memberEntry.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberTypeStr);
            DynamicObject dimension = memberEntry.getDynamicObject("dimension");
            String dimNumber = dimension.getString("number");
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimNumber);

            if(DimMemberTypeEnum.MEMBER == dimMemberType){
                this.getView().setEnable(true, i, "member");

                // 变更类型，审计追踪需要特殊处理
                if(SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension){
                    this.getView().setEnable(false, i, "dimmembertype");
                }
            } else if(DimMemberTypeEnum.FUNCTION == dimMemberType){
                this.getView().setEnable(false, i, "member");
            }
            else{
                this.getView().setEnable(SysDimensionEnum.BudgetPeriod == sysDimension, i, "member");
            }

            // 被引用后不可修改
            if (isQuote) {
                this.getView().setEnable(false, i, "dimmembertype");
            }
        }
    }

    /**
     * Loads the source record and replays its properties into the form model one by one, in the
     * order of the stored entity's property list.
     */
    private void bindData(Long dimCombineId, boolean isCopy) {
        // 加载数据
        DynamicObject dimCombination = BusinessDataServiceHelper.loadSingle(dimCombineId, getEntityId());

        // 属性
        DataEntityPropertyCollection properties = dimCombination.getDynamicObjectType().getProperties();
        MainEntityType dataEntityType = (MainEntityType) this.getModel().getDataEntityType();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Entry rows are rebuilt one new row per saved row, and each field is copied by name.
            if ("memberentry".equals(name)) { // 如果是维度成员，则直接加载
                DynamicObjectCollection memberEntity = dimCombination.getDynamicObjectCollection(name);
                DataEntityPropertyCollection memberProperties = memberEntity.getDynamicObjectType().getProperties();

                // The form's own entry type acts as the filter: a saved row property with no
                // matching column on the form is skipped.
                EntryProp entryProp = (EntryProp) dataEntityType.getProperty(name);
                DynamicObjectType dynamicCollectionItemPropertyType = entryProp.getDynamicCollectionItemPropertyType();

                // 遍历属性, 复制值
                for (DynamicObject memberEntry : memberEntity) {
                    // 创建新行
                    int newEntryRow = this.getModel().createNewEntryRow(name);
                    for (IDataEntityProperty memberProperty : memberProperties) {
                        String memberPropertyName = memberProperty.getName();
                        if (ignoreKeys.contains(memberPropertyName)) continue; // id & seq字段不复制

                        // 获取明细属性, 如果存在则进行赋值
                        DynamicProperty dynamicProperty = dynamicCollectionItemPropertyType.getProperty(memberPropertyName);
                        if (dynamicProperty == null) continue;

                        // 取对应字段值
                        this.getModel().setValue(memberPropertyName, memberEntry.get(memberPropertyName), newEntryRow);
                    }
                }
            } else { // 基础属性复制
                // Header properties that the form also has go through dealBaseData; the rest go
                // through bindSpecialData, where only digit and formula are handled and all others
                // are dropped.
                DynamicProperty dynamicProperty = dataEntityType.getProperty(name);
                if (dynamicProperty != null) {
                    this.dealBaseData(dimCombination, name, isCopy);
                } else { // 不在基础字段里的做特殊处理
                    this.bindSpecialData(dimCombination, name);
                }
            }
        }
    }

    /**
     * Most properties are copied as they are. Description is reduced to the string for the
     * language that LanguageUtils.getLang picks for zh_CN. On copy, number and every language of
     * name receive the same copy suffix from getAfterCopyStr.
     */
    private void dealBaseData(DynamicObject dimCombination, String propertyName, boolean isCopy) {
        Object propertyValue;
        switch (propertyName) {
            case "description": // 处理描述
                ILocaleString localeString = dimCombination.getLocaleString(propertyName);
                propertyValue = localeString.getItem(LanguageUtils.getLang(Lang.zh_CN).name());
                break;
            case "name": // 处理名称字段
                if (isCopy) {
                    ILocaleString nameLocalString = dimCombination.getLocaleString(propertyName);

                    Set<String> langSet = nameLocalString.keySet();
                    for (String lang : langSet) {
                        String item = nameLocalString.getItem(lang);
                        // Rewrites the loaded locale string in place, language by language, before
                        // it is handed to the model as a whole.
                        nameLocalString.setItem(lang, this.getAfterCopyStr(dimCombination, item));
                    }
                    propertyValue = nameLocalString;
                } else {
                    propertyValue = dimCombination.get(propertyName);
                }
                break;
            case "number": // 处理编码字段
                if (isCopy) {
                    String number = dimCombination.getString(propertyName);
                    propertyValue = this.getAfterCopyStr(dimCombination, number);
                } else {
                    propertyValue = dimCombination.get(propertyName);
                }
                break;
            default:
                propertyValue = dimCombination.get(propertyName);
        }

        this.getModel().setValue(propertyName, propertyValue);
    }

    /**
     * 获取复制后的值
     * @param dimCombination 维度组合
     * @param baseStr 编码或名称
     * @return 复制后的值
     */
    private String getAfterCopyStr(DynamicObject dimCombination, String baseStr) {
        String number = dimCombination.getString("number");
        QFilter qFilter = new QFilter("bizmodel", "=", dimCombination.getLong("bizmodel.id"));
        String indexStr = ExecuteAnalyseUtil.getInstance()
                .getCopyIndex(number, getEntityId(), dimCombination.getLong("model.id"), qFilter);
        String copy = baseStr + indexStr;
        if (copy.length() > 50) {
            copy = copy.substring(0, 50);
        }

        return copy;
    }

    /**
     * The record stores a single digit value, while the form has one field per data format: RATE
     * fills digit_rate, and any other format, including an empty one, fills digit_number.
     * getBaseInfoDynamicObject reads it back through getReferDigitKey.
     */
    private void bindSpecialData(DynamicObject dimCombination, String propertyName) {
        switch (propertyName) {
            case "digit": // 数据精度
                String dataFormat = dimCombination.getString("dataformat"); // 数据格式
                String digit_key = "digit_number";
                if (DataFormatTypeEnum.RATE.getIndex().equals(dataFormat)) {    // 数据格式为百分比
                    digit_key = "digit_rate";
                }
                this.getModel().setValue(digit_key, dimCombination.get(propertyName));
                break;
            case "formula": // 公式
                // The stored formula is not written to a field; it is parsed into nodes and sent
                // to the front-end control.
                this.initFormula(dimCombination.getString(propertyName));
                break;
            default:
        }
    }

    /**
     * 初始化公式：将公式解析为公式明细 --> 前端解析
     * @param formulaString 公式值
     */
    private void initFormula(String formulaString) {
        // An empty node list sends nothing. Otherwise INITFORMULA runs with the setFormulaStatus
        // callback, so the read-only lock for a quoted record is applied only after the front end
        // holds the nodes.
        List<Map<String, String>> formulaNodeList = parseToFrontNodes(formulaString);
        if (formulaNodeList.size() == 0) {
            return;
        }
        invokeFrontMethod(FormulaFrontMethodEnum.INITFORMULA, formulaNodeList, "setFormulaStatus");
    }

    private List<Map<String, String>> parseToFrontNodes(String formulaString) {
        return AnalyseReportUtil.getInstance().parseToFrontNodes(formulaString);
    }

    private void setShowDimGroupType(){
        String value = (String) this.getValue(DIM_GROUP_TYPE, null);
        setShowDimGroupType(value);
    }

    /**
     * Flips the current type rather than showing it; used after the user confirms a type switch.
     */
    private void setContraryShowDimGroupType(){
        String value = (String) this.getValue(DIM_GROUP_TYPE, null);
        setShowDimGroupType(value, true);
    }

    private void setShowDimGroupType(String dimGroupType) {
        setShowDimGroupType(dimGroupType, false);
    }

    /**
     * With isContrary set, the stored type is inverted, written back with change handling muted,
     * and the data of the old type is cleared. Example: the stored value is NUMBER, so isNumberCol
     * becomes false; FORMULA is written, clearPanelData(true) empties account, metric, rows and
     * unit, and the formula panel is shown.
     */
    private void setShowDimGroupType(String dimGroupType, Boolean isContrary) {
        boolean isNumberCol = DimGroupTypeEnum.NUMBER.getIndex().equals(dimGroupType);
        if(isContrary) {
            isNumberCol = !isNumberCol;

            this.setNeedPropertyChange(false);
            this.getModel().setValue(DIM_GROUP_TYPE,  isNumberCol ? DimGroupTypeEnum.NUMBER.getIndex() : DimGroupTypeEnum.FORMULA.getIndex());
            this.setNeedPropertyChange(true);

            // 清空原类型的数据
            this.clearPanelData(!isNumberCol);
        }

        setPanelVisible(isNumberCol);
    }

    /**
     * 清除另外一个面板的数据, 包括前端 & 后端
     * @param isNumberCol 是否清除指标录入的数据
     */
    private void clearPanelData(boolean isNumberCol) {
        // True clears the server-side number fields; false sends DELETEALLNODES to empty the
        // front-end formula.
        if (isNumberCol) {  // true: 清除指标数据 false: 清除公式数据
            this.clearNumberPanelData();
        } else {
            this.clearFormulaPanelData();
        }
    }

    /**
     *  清空指标录入面板的数据
     */
    private void clearNumberPanelData() {
        // Clears every input of the number panel; the member rows are removed outright rather than
        // blanked.
        this.getModel().setValue("account", null);
        this.getModel().setValue("metric", null);
        this.getModel().deleteEntryData("memberentry");
        this.getModel().setValue("unit", null);
    }

    /**
     * 清空公式面板
     */
    private void clearFormulaPanelData() {
        this.invokeFrontMethod(FormulaFrontMethodEnum.DELETEALLNODES, null, null);
    }

    /**
     * The other panel is hidden before the chosen one is shown. Applicability and the formula unit
     * follow the mode, and in number mode the currency unit is re-evaluated from the current
     * metric.
     */
    private void setPanelVisible(boolean isNumberCol) {
        String visiblePanel = isNumberCol ? FLEX_PANEL_NUMBER : FLEX_PANEL_FORMULA;
        String unVisiblePanel = isNumberCol ? FLEX_PANEL_FORMULA : FLEX_PANEL_NUMBER;

        this.getView().setVisible(false, unVisiblePanel);
        this.getView().setVisible(true, visiblePanel);

        // 适用对象只在指标录入时显示
        this.getView().setVisible(isNumberCol, SUIT_OBJECT);

        // 公式单位只在公式录入时显示
        this.getView().setVisible(!isNumberCol, "unit_formula");

        if (isNumberCol) {
            this.setUnitVisible(this.getValue("metric", null));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(!needPropertyChange()) return;

        String name = e.getProperty().getName();

        // Only the first entry of the change set is read, which treats every change as a change to
        // a single value or row.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case DIM_GROUP_TYPE:
                // A type change is never accepted as it stands except when leaving an empty number
                // panel. With data present, the old value is restored and a confirmation is shown;
                // confirmCallBack then flips it. When leaving formula mode, the old value is
                // restored and the front end is asked for its formula, and existFormulaCheck
                // decides whether to ask the user.
                boolean isNumberCol = DimGroupTypeEnum.NUMBER.getIndex().equals(oldValue.toString());

                // 如果指标维度非空则切换前提示
                if(isNumberCol){
                    if(this.isNumberColExistData()){
                        this.setNeedPropertyChange(false);
                        this.getModel().setValue(DIM_GROUP_TYPE, oldValue);
                        this.setNeedPropertyChange(true);

                        this.getView().showConfirm(ResManager.loadKDString("切换指标类型将会清空当前类型的数据，是否确定？", "DimensionCombinationEditNewPlugin_0", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("changeDimGroupType", this));
                    }
                    else{
                        // Nothing to lose, so the new type is kept and its panel shown without
                        // asking.
                        this.setShowDimGroupType(newValue.toString());
                        this.focusFormulaPanel();
                    }
                }
                else{
                    this.setNeedPropertyChange(false);
                    this.getModel().setValue(DIM_GROUP_TYPE, oldValue);
                    this.setNeedPropertyChange(true);

                    // 后端判断前端有无公式（包含回显公式提示）
                    this.isExistFormula();
                }

                break;
            case "metric":
                // Shows the unit and records the metric data type for the newly chosen metric.
                this.setUnitVisible(newValue);
                break;
            case "account":
                this.dealAccountChange(oldValue, newValue);
                break;
            case "dimmembertype":
                this.dealMemberTypeChange(e.getChangeSet()[0]);
                break;
            case "member":
                // 清空分析视图
                if(newValue == null){
                    this.getModel().setValue("dimview", null);
                }
                break;
            case SUIT_OBJECT:
                // A cleared value or Self is always accepted; any other value is undone when a
                // FUNCTION row exists. The undo is not muted, so it passes through this handler
                // again with the old value.
                if(newValue == null){
                    return;
                }

                ApplicableObjectEnum suitObject = ApplicableObjectEnum.getEnumByIndex(newValue.toString());
                if(ApplicableObjectEnum.Self == suitObject){
                    return;
                }

                if(this.existFunDim()){
                    this.getView().showTipNotification(ResManager.loadKDString("存在成员类型为函数的维度，适用对象只能使用“自身”。", "DimensionCombinationEditNewPlugin_7", "epm-eb-formplugin"));
                    this.getModel().setValue(name, e.getChangeSet()[0].getOldValue());
                }
                break;
            default:
        }
    }

    /**
     * Stops at the first row whose member type is FUNCTION.
     */
    private boolean existFunDim() {
        DynamicObjectCollection memberEntity = this.getModel().getEntryEntity("memberentry");
        for(DynamicObject memberEntry : memberEntity){
            String dimMemberTypeIndex = memberEntry.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberTypeIndex);

            if(DimMemberTypeEnum.FUNCTION == dimMemberType)
                return true;
        }

        return false;
    }

    /**
     * Any one of account, metric or at least one member row counts as data to lose on a type
     * switch.
     */
    private boolean isNumberColExistData() {
        Object accountValue = this.getModel().getValue("account");
        Object metricValue = this.getModel().getValue("metric");
        DynamicObjectCollection memberEntry = this.getModel().getEntryEntity("memberentry");
        return accountValue != null || metricValue != null || memberEntry.size() != 0;
    }

    /**
     * Starts the round trip: the front end returns its current formula to the existFormulaCheck
     * custom event.
     */
    private void isExistFormula() {
        this.invokeFrontMethod(FormulaFrontMethodEnum.GETFORMULA, null, "existFormulaCheck");
    }

    /**
     * Clears the tree first. With no other number-type combinations it stays empty and "wholeTree"
     * is not written, so search and move find no root and return.
     */
    private void initNumberColTree() {
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();

        DynamicObjectCollection combinations = this.getNumberCombinations();
        if (combinations.size() == 0) {
            return;
        }

        TreeNode root = getWholeTree(combinations);
        treeView.addNode(root);
        treeView.expand(root.getId());

        // 缓存整棵树，供搜索使用
        this.putCache("wholeTree", root);
    }

    /**
     * 构建指标录入类型的维度组合树
     *
     * @param combinations 维度组合
     * @return 一颗树
     */
    private TreeNode getWholeTree(DynamicObjectCollection combinations) {
        // 判断是否被引用，如果是则树以查看状态构建
        boolean onlyView = isQuote();

        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText("root");
        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);

        combinations.forEach(e -> {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(e.getString("id"));
            treeNode.setParentid("0");
            treeNode.setText(e.getString("number") + " " + e.getString("name"));
            treeNode.setDisabled(onlyView);

            children.add(treeNode);
        });

        return root;
    }

    /**
     * 获取非当前组合ID的所有组合
     *
     * @return 获取当前模型下，除去当前组合外的其它维度组合
     */
    private DynamicObjectCollection getNumberCombinations() {
        QFilter qFilter = new QFilter(DIM_GROUP_TYPE, "=", DimGroupTypeEnum.NUMBER.getIndex());
        qFilter.and(MODEL, "=", this.getModelId());
        qFilter.and("bizModel", "=", this.getBizModelId());

        Long dimCombineId = this.getPkId();
        if (dimCombineId != 0L) {
            qFilter.and("id", "!=", dimCombineId);
        }

        qFilter.and(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
        return QueryServiceHelper.query(this.getEntityId(), "id, name, number", new QFilter[]{qFilter}, "modifydate desc");
    }

    /**
     * Only a DynamicObject metric is examined: its data type is written to metricdatatype, and the
     * unit is shown only for the currency type. A null value hides the unit and leaves
     * metricdatatype unchanged.
     */
    private void setUnitVisible(Object newValue) {
        boolean isCurrency = false;
        if (newValue instanceof DynamicObject) {
            DynamicObject metric = (DynamicObject) newValue;
            String datatype = metric.getString("datatype");

            if (this.isCurrencyMetric(datatype)) { // 判断是否为货币类型指标
                isCurrency = true;
            }

            this.getModel().setValue("metricdatatype", datatype);
        }

        this.getView().setVisible(isCurrency, "unit");
    }

    /**
     * 账户修改逻辑：
     * 1. 获取新旧维度配置
     * 2. 如果新旧维度和一致则不处理
     * 3. 如果旧维度配置为0，则账户为新增设置
     * 4. 如果新的维度配置为0，则账户为删除设置
     * 5. 存在新旧维度配置，则从分录中取数据，如果分录中没有，则按维度初始化新的
     */
    private void dealAccountChange(Object oldValue, Object newValue) {
        // 从新旧账户取数据集
        long oldDatasetId = getDatasetIdByAccount(oldValue);
        long newDatasetId = getDatasetIdByAccount(newValue);

        // 数据集没有改变，不处理
        if (oldDatasetId == newDatasetId) return;

        // 前面已经没有账户，现在有新账户
        if (oldDatasetId == 0) {
            // The new rows are written with change handling muted, so the dimmembertype handler
            // does not run for each generated row.
            this.getModel().deleteEntryData("memberentry");
            setNeedPropertyChange(false);
            initMemberEntity(newDatasetId);
            setNeedPropertyChange(true);

        } else if (newDatasetId == 0) { // 原来有账户，现在删除
            this.getModel().deleteEntryData("memberentry");
        } else { // 账户修改场景：保持已有信息， 删除没有的， 新增新维集有的
            // The existing rows are snapshotted by dimension number before deletion; rows are then
            // rebuilt in the order of the new dataset's dimensions (still skipping Account and
            // Metric), reusing the saved settings where the dimension matches and defaults
            // otherwise.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Map<String, Map<String,Object>> memberEntryInfo = this.getAllMemberInfos();

            this.getModel().deleteEntryData("memberentry");

            List<Dimension> dimensionList_new = modelCacheHelper.getDimensionList(newDatasetId);
            setNeedPropertyChange(false);
            for (Dimension dimension : dimensionList_new) {
                String number = dimension.getNumber();
                SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);

                if ( SysDimensionEnum.Account == sysDimension || SysDimensionEnum.Metric == sysDimension) {
                    continue;
                }

                int newEntryRow = this.getModel().createNewEntryRow("memberentry");

                // 取原分录信息，没有则按维度构建默认信息
                Map<String, Object> detailInfos = memberEntryInfo.get(number);
                if(detailInfos == null){
                    detailInfos = this.buildNewInfoByDimension(dimension);
                }

                // Object values are written as their ids. Both the snapshot and the defaults put
                // memberclasstype ahead of member, so the class is always set before the member. A
                // FUNCTION row, or a PARAM row on any dimension other than BudgetPeriod, gets its
                // member cell locked.
                detailInfos.forEach((key, value) -> {
                    if(value instanceof DynamicObject)
                        this.getModel().setValue(key, ((DynamicObject)value).getLong("id"), newEntryRow);
                    else {
                        this.getModel().setValue(key, value, newEntryRow);

                        if("dimmembertype".equals(key) && (DimMemberTypeEnum.FUNCTION.getIndex().equals(value.toString())
                                || (DimMemberTypeEnum.PARAM.getIndex().equals(value.toString())
                                    && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number)))){
                            this.getView().setEnable(false, newEntryRow, "member");
                        }
                    }
                });

                // 禁用变更类型，已经被引用的禁用维度类型
                if(SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension || this.isQuote()){
                    this.getView().setEnable(false, newEntryRow, "dimmembertype");
                }
            }

            setNeedPropertyChange(true);
        }

        // 手动强制更新缓存
        this.getModel().updateCache();
    }

    /**
     * 根据当前维度构建该维度默认信息
     * @param dimension 维度
     * @return 成员信息集合
     */
    private Map<String, Object> buildNewInfoByDimension(Dimension dimension) {
        Map<String, Object> detailInfos = new LinkedHashMap<>(5);
        detailInfos.put("dimension", dimension.getId());
        detailInfos.put("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex());
        detailInfos.put("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
        detailInfos.put("member", 0L);
        detailInfos.put("dimview", 0L);
        return detailInfos;
    }

    /**
     * 获取当前表单所有维度成员信息，返回以当前维度为键，成员信息为值数组
     */
    private Map<String, Map<String, Object>> getAllMemberInfos() {
        Map<String, Map<String, Object>> memberInfos = new HashMap<>(16);

        DynamicObjectCollection memberEntry = this.getModel().getEntryEntity("memberentry");
        DataEntityPropertyCollection properties = memberEntry.getDynamicObjectType().getProperties();
        for(DynamicObject entry : memberEntry){
            String dimKey = entry.getString("dimension.number");

            Map<String, Object> detailInfos = new LinkedHashMap<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (ignoreKeys.contains(name)) continue;

                if("member".equals(name)){
                    // Stores memberclasstype before member. Since a LinkedHashMap keeps the first
                    // insertion position when the key is put again, the class always precedes the
                    // member when the map is replayed.
                    detailInfos.put("memberclasstype", entry.getString("memberclasstype"));
                }

                detailInfos.put(name, entry.get(property));
            }

            memberInfos.put(dimKey, detailInfos);
        }

        return memberInfos;
    }

    private long getDatasetIdByAccount(Object accountValue) {
        long datasetId = 0;
        if (accountValue instanceof DynamicObject) {
            DynamicObject account = (DynamicObject) accountValue;
            datasetId = account.getLong("dataset.id");
        }

        return datasetId;
    }

    /**
     * A rejected change is undone with change handling muted. For an accepted change, member
     * editability and class are set on the focused row, which assumes the edited row is the
     * focused one.
     */
    private void dealMemberTypeChange(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // 已被引用时，不允许修改函数成员类型
        if(!this.checkMemberTypeChange(oldValue, newValue)){
            this.getView().showTipNotification(ResManager.loadKDString("该指标已经被引用，无法修改“函数“成员类型。", "DimensionCombinationEditNewPlugin_11", "epm-eb-formplugin"));

            setNeedPropertyChange(false);
            this.getModel().setValue("dimmembertype", oldValue);
            setNeedPropertyChange(true);
            return;
        }

        DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(newValue.toString());
        EntryGrid memberEntry = this.getControl("memberentry");
        int focusRow = memberEntry.getEntryState().getFocusRow();
        Object dimensionObj = this.getModel().getValue("dimension", focusRow);			// 当前维度
        String dimNumber = ((DynamicObject) dimensionObj).getString("number");
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);

        if(DimMemberTypeEnum.MEMBER == dimMemberType){
            // A dimension with no SysDimensionEnum match falls back to the
            // epm_userdefinedmembertree class.
            this.getView().setEnable(true, focusRow, "member");

            // 按维度设置成员模型
            String memberModel = "epm_userdefinedmembertree";
            if(dimensionEnum != null){
                memberModel = dimensionEnum.getMemberTreemodel();
            }

            this.getModel().setValue("memberclasstype", memberModel, focusRow);
        }
        else{
            if(DimMemberTypeEnum.FUNCTION == dimMemberType){
                // FUNCTION is refused while applicability is anything but Self, the same rule that
                // the SUIT_OBJECT branch of propertyChanged applies in the other direction.
                if(this.isNotSelf()) {
                    this.getView().showTipNotification(ResManager.loadKDString("适用对象为非“自身”时，无法使用函数类型成员。", "DimensionCombinationEditNewPlugin_6", "epm-eb-formplugin"));

                    setNeedPropertyChange(false);
                    this.getModel().setValue("dimmembertype", oldValue);
                    setNeedPropertyChange(true);
                    return;
                }

                this.getView().setEnable(false, focusRow, "member");
            } else if(SysDimensionEnum.BudgetPeriod == dimensionEnum){
                // A BudgetPeriod parameter row keeps an editable member picked from
                // eb_dimensionparameter; parameter rows on other dimensions lock the member.
                this.getView().setEnable(true, focusRow, "member");
                this.getModel().setValue("memberclasstype", "eb_dimensionparameter");
            } else{
                this.getView().setEnable(false, focusRow, "member");
            }
        }

        // 清空视图
        this.getModel().setValue("dimview", null);
        // 清空成员
        this.getModel().setValue("member", null);
    }

    /**
     * 判断是否可以修改
     * @param oldValue 旧值
     * @param newValue 新值
     * @return true:可以修改 false：不可以修改
     */
    private boolean checkMemberTypeChange(Object oldValue, Object newValue) {
        if(!this.isQuote())
            return true;

        return !DimMemberTypeEnum.FUNCTION.getIndex().equals(oldValue) && !DimMemberTypeEnum.FUNCTION.getIndex().equals(newValue);
    }

    /**
     * An empty applicability counts as Self, so it returns false.
     */
    private boolean isNotSelf() {
        Object suitObjectIndex = this.getValue(SUIT_OBJECT, null);
        if(suitObjectIndex == null) {
            return false;
        }

        ApplicableObjectEnum suitObject = ApplicableObjectEnum.getEnumByIndex(suitObjectIndex.toString());
        return ApplicableObjectEnum.Self != suitObject;
    }

    /**
     * Adds one MEMBER row for every dataset dimension except Account and Metric, which have their
     * own header fields, and sets each row's member class from its dimension number.
     */
    private void initMemberEntity(long datasetId) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);
            if (SysDimensionEnum.Account == sysDimension || SysDimensionEnum.Metric == sysDimension) {
                continue;
            }

            int newEntryRow = this.getModel().createNewEntryRow("memberentry");
            // 设置维度
            this.getModel().setValue("dimension", dimension.getId(), newEntryRow);
            this.getModel().setValue("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex(), newEntryRow);

            // 禁用变更类型，已经被引用的禁用维度类型
            if(SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension || this.isQuote()){
                this.getView().setEnable(false, newEntryRow, "dimmembertype");
            }

            // 按维度设置成员模型
            String memberModel = SysDimensionEnum.getMemberTreemodelByNumber(number);
            this.getModel().setValue("memberclasstype", memberModel, newEntryRow);
        }
    }

    /**
     * Turns the standard F7 into the shared member F7 for account, metric and member. A member
     * lookup on eb_dimensionparameter keeps the standard list, filtered to the model, the
     * BudgetPeriod dimension and the business model, and returns at once. Only member lookups get
     * the memberSelect callback that closedCallBack handles.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters() ;
        String billFormId = listShowParameter.getBillFormId();

        CloseCallBack closeCallBack = null;
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();

        // 1. 创建参数类，设置业务模型filter
        String dimNumber = this.getCurrentDimNumber(key);

        MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(modelId,
                                                                NewF7Utils.getDimension(modelId, dimNumber),
                                                                ListSelectedRow.class.getName());
        if ("member".equals(key)) {
            // 环境参数：按模型、期间维度、业务模型过滤后直接返回；其余使用自定义F7打开
            if ("eb_dimensionparameter".equals(billFormId)) {
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));
                qFilters.add(new QFilter("bizmodel", "=", bizModelId));
                return;
            }

            // 2. 获取关闭回调
            closeCallBack = new CloseCallBack(this, "memberSelect");

            // On BudgetPeriod, the member whose number equals the dimension number is filtered out
            // of the choices.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                memberF7Parameter.addCustomCommFilter(new QFilter("number", "!=", SysDimensionEnum.BudgetPeriod.getNumber()));
            }
            memberF7Parameter.setShowVariable(true);
        }
        memberF7Parameter.setBusModelId(bizModelId);

        // 设置视图 (有视图的才添加视图的过滤)
        if (DimensionViewServiceHelper.hasView(dimNumber)) {
            memberF7Parameter.setEnableView(true);

            EntryGrid memberEntry = this.getControl("memberentry");
            int focusRow = memberEntry.getEntryState().getFocusRow();
            Object dimViewObj = this.getModel().getValue("dimview", focusRow);
            if (dimViewObj != null) {
                DynamicObject dimView = (DynamicObject) dimViewObj;
                Long viewId = dimView.getLong("id");

                memberF7Parameter.setViewId(viewId);
            }
        }

        // Root members can be picked only on custom dimensions, where SysDimensionEnum has no
        // match. On a quoted record, the Metric choice is limited to the stored metric data type.
        memberF7Parameter.setCanSelectRoot(false);
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        if(sysDimensionEnum == null){
            memberF7Parameter.setCanSelectRoot(true);
        }
        else if(SysDimensionEnum.Metric == sysDimensionEnum && this.isQuote()){
            // 被引用时只能选择同一数据类型的度量
            memberF7Parameter.addCustomCommFilter(new QFilter("datatype", "=", this.getValue("metricdatatype", null)));
        }

        memberF7Parameter.setVerifyPermission(false);
        // 3. 打开专属的f7面板
        NewF7Utils.openF7(evt, memberF7Parameter, closeCallBack);

        // 下拉查询及编码录入时，添加支持变量的模糊搜索监听
        if ("member".equals(key) && ("getLookUpList".equals(evt.getSourceMethod()) || "setItemByIdFromClient".equals(evt.getSourceMethod())
                || "setItemByNumber".equals(evt.getSourceMethod())) && evt.getSource() instanceof BasedataEdit) {
            String type = this.getModel().getValue("memberclasstype").toString();
            if ("eb_periodvariable".equals(type)) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                listFilterParameter.getQFilters().clear();
                listFilterParameter.setOrderBy("number");
            }

            BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
            basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchWithVarListener.getInstance(memberF7Parameter));
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNumber = null;
        switch (controlKey){
            case "account":
                dimNumber = SysDimensionEnum.Account.getNumber();
                break;
            case "metric":
                dimNumber = SysDimensionEnum.Metric.getNumber();
                break;
            case "member":
                EntryGrid memberEntry = this.getControl("memberentry");
                int focusRow = memberEntry.getEntryState().getFocusRow();
                Object dimensionObj = this.getModel().getValue("dimension", focusRow);			// 当前维度
                dimNumber = ((DynamicObject) dimensionObj).getString("number");
                break;
            default:break;
        }

        return dimNumber;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey() ;

        // Operator and function keys are handled first and end the click; only the other keys
        // reach the switch.
        if(this.addLogicNode(key) || this.addFunNode(key)){
            return;
        }
        
        switch (key) {
            case "btn_ok": // 保存处理
                // In number mode, a true result means the save is done and the form closes here.
                // In formula mode the save returns false and the form is closed later in
                // saveFormula, after the front end returns the formula.
                if(this.checkBeforeSave() && this.saveDimensionCombination()) {
					this.getView().returnDataToParent("successful");
					this.getView().close();
                }
                break;
            case "btn_delete": // 删除公式节点
                this.invokeFrontMethod(FormulaFrontMethodEnum.DELETENODE, null, null);
                break;
            case "btn_clear": // 清空按钮
                this.invokeFrontMethod(FormulaFrontMethodEnum.DELETEALLNODES, null, null);
                break;
            case "before": // 向前
                this.move(false);
                break;
            case "next": // 向后
                this.move(true);
                break;
            default:
        }
    }

    /**
     * Operator nodes are sent with id "0" and the operator's expression as their name; a key that
     * is not an operator returns false.
     */
    private boolean addLogicNode(String controlKey) {
        LogicOperationEnum logicOperation = LogicOperationEnum.getLogicEnum(controlKey);
        if(logicOperation != null){
            Map<String, String> logicNode = new HashMap<>(16);
            logicNode.put("id", "0");
            logicNode.put("name", logicOperation.getExpress());

            this.invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, logicNode, null);

            return true;
        }

        return false;
    }

    /**
     * Function nodes carry the function's index as id and its expression as name, and are added
     * through ADDFUNNODE instead of ADDNODE.
     */
    private boolean addFunNode(String controlKey) {
        FunOperationEnum function = FunOperationEnum.getFunctionEnumByKey(controlKey);
        if(function != null){
            Map<String, String> logicNode = new HashMap<>(16);
            logicNode.put("id", function.getIndex());
            logicNode.put("name", function.getExpress());

            this.invokeFrontMethod(FormulaFrontMethodEnum.ADDFUNNODE, logicNode, null);

            return true;
        }

        return false;
    }

    /**
     * 保存前校验
     * @return true:通过  false:不通过
     */
    private boolean checkBeforeSave() {
        // A non-empty message blocks the save and is shown behind the "保存失败" prefix.
        String checkMessage = this.saveValidate();
        if (StringUtils.isNotEmpty(checkMessage)) {
            this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1", "DimensionCombinationEditNewPlugin_4", "epm-eb-formplugin", checkMessage));
            return false;
        }

        return true;
    }

    /**
     * Runs the two check types added in getAllCheckTypes; any other type returns null here.
     */
    public String validate(String checkType) {
        if("quoteCheck".equals(checkType)){
            return this.checkQuote();
        } else if("entityCheck".equals(checkType)){
            return this.checkEntity();
        }

        return null;
    }

    /**
     * 如果被引用，则不允许修改指标类型、度量类型及成员类型
     * @return 校验不通过的提示信息，通过时为null
     */
    private String checkQuote() {
        Long pkId = this.getPkId();
        if(pkId == null || pkId == 0){
            return null;
        }

        QuoteCheck quoteCheck = QuoteCheck.get();
        QuoteCheckResult checkResult = quoteCheck.checkQuoteResult(new CheckQuote(this.getModelId(), 0L, Sets.newHashSet(pkId), MemberTypeEnum.DIMGROUP));
        if(!checkResult.isHasQuote()){
            return null;
        }

        DynamicObject combination = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());

        // 不允许修改指标类型
        String dimGroupType = combination.getString(DIM_GROUP_TYPE);
        String curDimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        if(!dimGroupType.equals(curDimGroupType)){
            return ResManager.loadResFormat("%1不允许修改指标类型。", "DimensionCombinationEditNewPlugin_16", "epm-eb-formplugin", checkResult.getMsg());
        }

        // 公式类型不需要判断了
        if(DimGroupTypeEnum.FORMULA.getIndex().equals(curDimGroupType)){
            return null;
        }

        // 获取原来指标度量类型信息
        String metricType = combination.getString("metricdatatype");
        if(StringUtils.isEmpty(metricType)){
            metricType = combination.getDynamicObject("account").getString("dataType");
        }

        // 获取当前指标度量类型信息
        String curMetricType = (String) this.getValue("metricdatatype", null);
        if(StringUtils.isEmpty(curMetricType)){
            curMetricType = (String) this.getValue("account", "dataType");
        }

        // 不允许修改指标度量类型
        if(!metricType.equals(curMetricType)){
            return ResManager.loadResFormat("%1不允许修改度量类型。", "DimensionCombinationEditNewPlugin_17", "epm-eb-formplugin", checkResult.getMsg());
        }

        // 获取原来维度成员类型及当前维度成员类型信息
        DynamicObjectCollection memberEntity = combination.getDynamicObjectCollection("memberentry");
        DynamicObjectCollection curMemberEntity = getModel().getEntryEntity("memberentry");

        Map<String, DimMemberTypeEnum> memberTypeMap = collectMemberTypes(memberEntity);
        Map<String, DimMemberTypeEnum> curMemberTypeMap = collectMemberTypes(curMemberEntity);

        // 不允许修改维度成员类型
        for(Map.Entry<String, DimMemberTypeEnum> memberType : memberTypeMap.entrySet()){
            String dimKey = memberType.getKey();
            DimMemberTypeEnum memberTypeValue = memberType.getValue();

            DimMemberTypeEnum typeEnum= curMemberTypeMap.get(dimKey);
            if(typeEnum == null) continue;

            if(memberTypeValue != typeEnum){
                return ResManager.loadResFormat("%1不允许修改成员类型。", "DimensionCombinationEditNewPlugin_18", "epm-eb-formplugin", checkResult.getMsg());
            }
        }
        return null;
    }

    /**
     * Maps each row's dimension number to its member type; a null collection gives an empty map.
     */
    private Map<String, DimMemberTypeEnum> collectMemberTypes(DynamicObjectCollection memberEntity) {
        Map<String, DimMemberTypeEnum> memberTypes = new HashMap<>(16);
        if(memberEntity == null) return memberTypes;

        for(DynamicObject dynamicObject : memberEntity){
            String dimKey = dynamicObject.getString("dimension.number");
            String dimMemberType = dynamicObject.getString("dimmembertype");
            memberTypes.put(dimKey, DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberType));
        }

        return memberTypes;
    }

    /**
     * 明细中成员为空、被引用后修改了参数或函数维度、适用对象非自身时使用函数成员或非数值度量，均会提示
     * @return 校验不通过的提示信息，通过时为null
     */
    private String checkEntity() {
        String curDimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        if(DimGroupTypeEnum.FORMULA.getIndex().equals(curDimGroupType)){
            return null;
        }

        boolean isContainFunMember = false;
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("memberentry");
        List<String> emptyMemberDim = new ArrayList<>(16);
        for(DynamicObject entry : entity){
            String dimMemberType = entry.getString("dimmembertype");
            String dimNum = entry.getString("dimension.number");

            // 维度成员为空的
            DimMemberTypeEnum type = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberType);
            if(DimMemberTypeEnum.MEMBER == type){
                Object member = entry.get("member");

                if(member == null){
                    emptyMemberDim.add(entry.getString("dimension.name"));
                }
            }
            else if(DimMemberTypeEnum.FUNCTION == type) {
                refDimColInfo.getRefFunctionDims().add(dimNum);

                isContainFunMember = true;
            }
            else if(DimMemberTypeEnum.PARAM == type){
                refDimColInfo.getRefParamDims().add(dimNum);
            }
        }

        if(emptyMemberDim.size() != 0) {
            return ResManager.loadResFormat("维度设置中维度 %1 的成员为空。", "DimensionCombinationEditNewPlugin_3", "epm-eb-formplugin",
                    emptyMemberDim.stream().collect(Collectors.joining("”，“", "“","”")));
        }

        Long pkId = getPkId();
        if(this.isQuote() && pkId != 0){
            RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, this.getModelId(), this.getBizModelId());
            DynamicObject combination = QueryServiceHelper.queryOne(getEntityId(), "refparamdimnums,reffunctiondimnums", new QFilter[]{new QFilter("id", "=", pkId)});

            String paramValue = combination.getString("refparamdimnums");
            String funValue = combination.getString("reffunctiondimnums");
            if(!paramValue.equals(refDimStrInfo.getRefParamDims()) || !funValue.equals(refDimStrInfo.getRefFunctionDims())){
                return ResManager.loadKDString("该指标已被引用，不允许修改维度参数或函数类型。", "DimensionCombinationEditNewPlugin_14", "epm-eb-formplugin");
            }
        }

        // 适用对象非自身时，不能使用函数类型成员
        boolean notSelf = isNotSelf();
        if(isContainFunMember && notSelf){
            return ResManager.loadKDString("适用对象非“自身”时，不能使用函数类型成员。", "DimensionCombinationEditNewPlugin_9", "epm-eb-formplugin");
        }

        // 适用对象非自身时，度量必须是数值类型的
        String dataType = (String)this.getValue("metricdatatype", null);
        if(!AnalyseReportUtil.dataTypes.contains(dataType) && notSelf){
            return ResManager.loadKDString("适用对象非“自身”时，不能使用非数值度量成员。", "DimensionCombinationEditNewPlugin_15", "epm-eb-formplugin");
        }

        return null;
    }

    /**
     * Narrows lookups to the current business model.
     */
    public QFilter getExtraFilter() {
        return new QFilter("bizmodel", "=", getBizModelId());
    }

    /**
     * Every load, query and save in this plugin targets the metadata of the Combination variable
     * type.
     */
    public String getEntityId() {
        return VariableTypeEnum.Combination.getMetadata();
    }

    @Override
    public List<String> getAllCheckTypes() {
        List<String> baseCheckTypes = getBaseCheckTypes();
        baseCheckTypes.add("quoteCheck");
        baseCheckTypes.add("entityCheck");
        return baseCheckTypes;
    }

    /**
     * True only after initControlStatus found a quote on this record.
     */
    private boolean isQuote(){
        return this.getPageCache().get("isQuote") != null;
    }

    /**
     * 保存维度组合：
     * 1. 公式录入：由前端取回公式后，在自定义事件中保存。
     * 2. 指标录入：保存账户、度量、明细及引用信息，公式置空；被引用且名称变化时，同时更新引用本指标的公式。
     * @return true: 保存成功  false:未保存
     */
    private boolean saveDimensionCombination(){
        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        DimGroupTypeEnum dimGroupTypeEnum = DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType);
        if(DimGroupTypeEnum.FORMULA == dimGroupTypeEnum) {
            this.invokeFrontMethod(FormulaFrontMethodEnum.GETFORMULA, null, "saveFormula");
            return false;
        }

        // 从当前表单获取数据
        StringBuilder name_new = new StringBuilder();  // 指标名称变化

        DynamicObject dimensionCombination = getBaseInfoDynamicObject(name_new);
        long modelId = dimensionCombination.getLong("model");
        long combineId = dimensionCombination.getLong("id");

        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        RefDimColInfo refDimColInfo = new RefDimColInfo();

        // 适用对象
        dimensionCombination.set("suitobject", this.getValue(SUIT_OBJECT, null));

        // 账户
        DynamicObject account = (DynamicObject) this.getValue("account", null);
        dimensionCombination.set("account", account.getLong("id"));

        // 数据集
        long datasetId = account.getLong("dataset.id");
        dimensionCombination.set("dataset", datasetId);

        // Quote rows are gathered for the account, the metric, each row's member, variable or
        // BudgetPeriod parameter, and each row's view; FUNCTION rows add no quote and only feed
        // refDimColInfo.
        quotes.add(new MemberQuoteDao(modelId, datasetId, account.getLong("dimension.id"), account.getLong("id"), MemberQuoteResourceEnum.DimGroup, combineId));

        // 指标
        DynamicObject metric = (DynamicObject) this.getValue("metric", null);
        dimensionCombination.set("metric", metric.getLong("id"));
        quotes.add(new MemberQuoteDao(modelId, datasetId, metric.getLong("dimension.id"), metric.getLong("id"), MemberQuoteResourceEnum.DimGroup, combineId));

        // 货币类型的度量才保存单位
        String dataType = metric.getString("datatype");
        dimensionCombination.set("metricdatatype", dataType);

        // The unit is written only for currency metrics; for other metrics this method does not
        // touch it.
        if(this.isCurrencyMetric(dataType)){
            dimensionCombination.set("unit", this.getValue("unit", null));
        }

        // 明细
        DynamicObjectCollection memberEntity = dimensionCombination.getDynamicObjectCollection("memberentry");
        // The stored rows are cleared and rebuilt from the form rows by copying every property by
        // name.
        memberEntity.clear();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("memberentry");
        for (DynamicObject entry : entity) {
            DynamicObject memberEntry = memberEntity.addNew();
            DataEntityPropertyCollection properties = memberEntry.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();

                memberEntry.set(name, entry.get(name));
            }

            String dimMemberType = memberEntry.getString("dimmembertype");
            String dimNum = memberEntry.getString("dimension.number");
            DynamicObject dimView = memberEntry.getDynamicObject("dimview");

            // 被当前维度引用的维度信息：参数维度、函数维度
            if(DimMemberTypeEnum.FUNCTION.getIndex().equals(dimMemberType)){
                refDimColInfo.getRefFunctionDims().add(dimNum);
                continue;
            }

            long dimensionId = memberEntry.getLong("dimension.id");
            if(DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)){
                refDimColInfo.getRefParamDims().add(dimNum);

                DynamicObject param = memberEntry.getDynamicObject("member");
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) && param != null){
                    quotes.add(new MemberQuoteDao(modelId, 0L, 0L, param.getLong("id"),
                            MemberTypeEnum.DIMENSIONPARAM, MemberQuoteResourceEnum.DimGroup, combineId));
                }

                continue;
            }

            // 成员引用
            long memberId = memberEntry.getLong("member.id");
            String type = memberEntry.getString("memberclasstype");

            // 变量按变量类型记录引用
            if ("eb_periodvariable".equals(type)) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberId, MemberTypeEnum.VARIABLE,
                        MemberQuoteResourceEnum.DimGroup, combineId));

            } else {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberId,
                        MemberQuoteResourceEnum.DimGroup, combineId));
            }

            // 维度视图
            if (dimView != null) {
                long dimViewId = dimView.getLong("id");
                quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, dimViewId, MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimGroup, combineId));
            }
        }

        // 公式为空
        dimensionCombination.set("unit_formula", "0");
        dimensionCombination.set("formula", "");
        dimensionCombination.set("formula_show", "");

        // 更新维度引用
        RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, this.getModelId(), this.getBizModelId());
        dimensionCombination.set("refparamdimnums", refDimStrInfo.getRefParamDims());
        dimensionCombination.set("reffunctiondimnums", refDimStrInfo.getRefFunctionDims());

        DynamicObject[] dimGroups = null;
        // 如果指标名称有变化，需要更新引用本指标的公式
        if(name_new.length() != 0){
            Long dimCombineId = this.getPkId();

            // 引用本指标的维度组合
            Set<Long> dimGroupIds = (Set<Long>)DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                    "queryQuote", new Object[]{modelId , 0L, Collections.singleton(dimCombineId), MemberQuoteResourceEnum.DimGroup.getType()});

            String pkId = dimCombineId.toString();
            dimGroups = BusinessDataServiceHelper.load(dimGroupIds.toArray(), EntityMetadataCache.getDataEntityType(this.getEntityId()));
            for(DynamicObject dimGroup : dimGroups) {
                String formulaString = dimGroup.getString("formula");

                // 转化为明细前端节点
                List<Map<String, String>> formulaNodeList = parseToFrontNodes(formulaString);

                // 使用新名称重新拼接公式
                StringBuilder formulaToShow = new StringBuilder();
                formulaString = this.parseToFormulaString(formulaNodeList, formulaToShow, new Pair<>(pkId, name_new.toString()));

                dimGroup.set("formula_show", formulaToShow.toString());
                dimGroup.set("formula", formulaString);
            }
        }

        // 没有引用时写入空引用记录
        if (quotes.size() == 0) {
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, 0L, MemberQuoteResourceEnum.DimGroup, combineId));
        }

        // 保存信息，引用信息
        TXHandle tx = TX.required("saveNumber");
        try {
            SaveServiceHelper.save(new DynamicObject[] { dimensionCombination });

            if(dimGroups != null){
                SaveServiceHelper.save(dimGroups);
            }

            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] {quotes});
        } catch (Exception ex) {
            tx.markRollback();
            log.error("DimensionCombinationEditNewPlugin_saveNumberFailed: \n"+ ex);

            throw new KDBizException(ex.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

        return true;
    }

    /**
     * A new record gets a global id, its creator and its creation date; an existing one is loaded.
     * Both then get the modifier, the modify date and the header fields. The digit comes from the
     * form field that matches the data format: NUMBER reads the number key, and any other format
     * reads the rate key.
     */
    private DynamicObject getBaseInfoDynamicObject(StringBuilder name_new) {
        Long dimCombineId = this.getPkId();
        String metadataModel = this.getEntityId();
        Long userId = getUserId();
        Date now = TimeServiceHelper.now();
        String name = getValue("name",null).toString();

        DynamicObject dimensionCombination;
        if (dimCombineId == 0L) {// 新增
            dimensionCombination = BusinessDataServiceHelper.newDynamicObject(metadataModel);
            dimensionCombination.set("id", DB.genGlobalLongId());
            dimensionCombination.set("creater", userId);
            dimensionCombination.set("createdate", now);
        } else { // 修改
            dimensionCombination = BusinessDataServiceHelper.loadSingle(dimCombineId, metadataModel);

            // 是否有指标名称的变化
            if(this.isQuote() && !name.equals(dimensionCombination.getString("name"))){
                name_new.append(name);
            }
        }

        dimensionCombination.set("modifier", userId);
        dimensionCombination.set("modifydate", now);
        dimensionCombination.set("number", this.getValue("number", null));
        dimensionCombination.set("name", name);
        dimensionCombination.set("description", this.getValue("description", null));
        dimensionCombination.set(MODEL, this.getValue(MODEL, "id"));
        dimensionCombination.set("bizmodel", this.getValue("bizmodel", "id"));

        String dataFormat = (String)this.getValue("dataformat",null);
        dimensionCombination.set("dataformat", dataFormat);

        int digit;
        if(DataFormatTypeEnum.NUMBER.getIndex().equals(dataFormat)){
            digit = (int)this.getValue(DataFormatTypeEnum.NUMBER.getReferDigitKey(),null);
        }
        else{
            digit = (int)this.getValue(DataFormatTypeEnum.RATE.getReferDigitKey(),null);
        }
        dimensionCombination.set("digit", digit);

        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        dimensionCombination.set(DIM_GROUP_TYPE, dimGroupType);

        return dimensionCombination;
    }

    private boolean isCurrencyMetric(String dataType){
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType);
    }

    /**
     * 点击树节点，将对应的维度组合作为节点添加到公式中
     *
     * @param evt 树节点点击事件参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(nodeId));
        DynamicObject combine = QueryServiceHelper.queryOne(getEntityId(), "id, name", new QFilter[]{qFilter});

        if (combine == null) {
            return;
        }

        Map<String, String> formulaNode = new HashMap<>(16);
        formulaNode.put("id", combine.getString("id"));
        formulaNode.put("name", combine.getString("name"));

        // 传入前端添加
        this.invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, formulaNode, null);
    }

    @Override
    public Long getModelId() {
        return (Long) this.getValue(MODEL, "id");
    }

    private Long getBizModelId() {
        return (Long) this.getValue("bizmodel", "id");
    }

    public Long getPkId() {
        return getPageCachedId(PK_ID);
    }

    private Long getCopyId() {
        return getPageCachedId("copyId");
    }

    /**
     * The page cache comes first. On a miss, the custom show parameter is read and cached as a
     * string, so later requests find the value without the show parameters.
     */
    private Long getPageCachedId(String cacheKey) {
        String cacheInfo = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheInfo)) {
            Object cacheInfoObj = this.getView().getFormShowParameter().getCustomParam(cacheKey);
            if (cacheInfoObj != null) {
                cacheInfo = cacheInfoObj.toString();
                this.getPageCache().put(cacheKey, cacheInfo);
            }
        }

        return ConvertUtils.toLong(cacheInfo);
    }

    /**
     * 调用前端方法,支持结束后调用后台自定义事件
     *
     * @param formulaFrontMethod 前端方法枚举
     * @param dataObj            传递给前端的数据，没有可以为空
     * @param callbackEndMethod  前端执行完成后，需要后台处理自定义事件名称
     */
    private void invokeFrontMethod(FormulaFrontMethodEnum formulaFrontMethod, Object dataObj, String callbackEndMethod) {
        InvokeParam invokeParam = new InvokeParam();
        invokeParam.setUuidString(StrUtils.getUuidIdWithDataString());
        invokeParam.setFrontMethod(formulaFrontMethod.getMethodName());

        if (dataObj != null) {
            invokeParam.setDataObject(dataObj);
        }
        if (StringUtils.isNotEmpty(callbackEndMethod)) {
            invokeParam.setCallbackEndMethod(callbackEndMethod);
        }

        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(invokeParam);
    }

    /**
     * true increments and false decrements; see needPropertyChange for the pairing rule.
     */
    private void setNeedPropertyChange(boolean isNeed){
        if(isNeed){
            this.needPropertyChange++;
        }
        else{
            this.needPropertyChange--;
        }
    }

    private Boolean needPropertyChange(){
        return this.needPropertyChange == 0;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }

        if ("changeDimGroupType".equals(messageBoxClosedEvent.getCallBackId())) {
            this.setContraryShowDimGroupType();
            this.focusFormulaPanel();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        switch (eventName) {
            case "existFormulaCheck": // 切换为指标录入时，根据前端是否存在公式进行处理
                this.existFormulaCheck(eventArgs);
                break;
            case "saveFormula": // 公式录入 -- 保存公式
                this.saveFormula(eventArgs);
                break;
            case "rebuildFormula": // 重建公式节点
                this.rebuildFormulaInfo();
                break;
            case "setFormulaStatus": // 初始化公式之后再设置公式相关的状态
                this.setFormulaStatus();
                break;
            default:
        }
    }

    /**
     * Runs after INITFORMULA, so the lock applies to nodes that already exist in the control.
     */
    private void setFormulaStatus() {
        if(this.isQuote()) {
            this.invokeFrontMethod(FormulaFrontMethodEnum.SETUNABLEEDIT, null, null);
        }
    }

    /**
     * 按已保存的公式重新向前端添加公式节点
     */
    private void rebuildFormulaInfo() {
        Long dimCombineId = this.getPkId();
        DynamicObject query = QueryServiceHelper.queryOne(this.getEntityId(), "formula", new QFilter[]{new QFilter("id", "=", dimCombineId)});

        List<Map<String, String>> formulaNodeList = parseToFrontNodes(query.getString("formula"));
        for(Map<String, String> formulaNodeData : formulaNodeList){
            this.invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, formulaNodeData, null);
        }
    }

    /**
     * 保存公式：拼接并校验前端传回的公式节点，通过后保存公式及其引用的维度组合
     */
    private void saveFormula(String eventArgs) {
        if(StringUtils.isNotEmpty(eventArgs)) {
            JSONArray jsonArray = JSONArray.parseArray(eventArgs);

            // 转换为公式节点列表
            List<Map<String, String>> formulaNodes = this.convertToList(jsonArray);

            // 1. 拼接公式
            StringBuilder formulaToShow = new StringBuilder();
            String formulaString = this.parseToFormulaString(formulaNodes, formulaToShow, null);

            // 2. 校验公式，获取引用的维度组合
            FormulaCheckResult checkResult = this.checkFormulaNodes(formulaString);
            if(!checkResult.getSuccess()){
                this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1", "DimensionCombinationEditNewPlugin_4", "epm-eb-formplugin", checkResult.getErrMessage()));
                return;
            }

            // 3. 保存公式
            this.saveFormulaToDataBase(checkResult.getRelateDimGroups(), formulaString, formulaToShow);

            // 关闭当前界面
            this.getView().returnDataToParent("successful");
            this.getView().close();
        }
        else{
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，公式不允许为空。", "DimensionCombinationEditNewPlugin_5", "epm-eb-formplugin"));
        }
    }

    /**
     * 保存公式至数据库
     * @param relateDimGroups       引用的维度组合ID集合
     * @param formulaString         公式给后台
     * @param formulaToShow         公式给用户展示
     */
    private void saveFormulaToDataBase(List<Long> relateDimGroups, String formulaString, StringBuilder formulaToShow){
        DynamicObject dimensionCombination = getBaseInfoDynamicObject(new StringBuilder());

        // 1. 保存公式
        dimensionCombination.set("formula", formulaString);
        dimensionCombination.set("formula_show", formulaToShow);

        // 2. 其它数据置空
        dimensionCombination.set("suitobject", "1");
        dimensionCombination.set("account", 0L);
        dimensionCombination.set("dataset", 0L);
        dimensionCombination.set("metric", 0L);

        // 3. 单位置空
        dimensionCombination.set("unit", "0");

        // 4. 计量类型设置为货币
        dimensionCombination.set("metricdatatype", MetricDataTypeEnum.CURRENCY.getIndex());

        // 5. 公式单位
        dimensionCombination.set("unit_formula", this.getValue("unit_formula", null));

        // 明细
        DynamicObjectCollection memberEntity = dimensionCombination.getDynamicObjectCollection("memberentry");
        memberEntity.clear();
        dimensionCombination.set("memberentry", memberEntity);

        // 更新维度引用
        RefDimColInfo refDimColInfo = this.getRefDimColInfos(relateDimGroups);
        RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, this.getModelId(), this.getBizModelId());
        dimensionCombination.set("refparamdimnums", refDimStrInfo.getRefParamDims());
        dimensionCombination.set("reffunctiondimnums", refDimStrInfo.getRefFunctionDims());

        // 记录公式引用的维度组合
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        long modelId = dimensionCombination.getLong(MODEL);
        long combineId = dimensionCombination.getLong("id");
        // Each referenced combination becomes one DIMGROUP quote owned by this combination.
        relateDimGroups.forEach(e  -> quotes.add(new MemberQuoteDao(modelId, 0L, 0L, e, MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, combineId)));

        // 没有引用时写入空引用记录
        if (quotes.size() == 0) {
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, 0L, MemberQuoteResourceEnum.DimGroup, combineId));
        }

        // 保存信息，引用信息
        TXHandle tx = TX.required("saveFormula");
        try {
            SaveServiceHelper.save(new DynamicObject[] { dimensionCombination });

            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] {quotes});
        } catch (Exception ex) {
            tx.markRollback();
            log.error("DimensionCombinationEditNewPlugin_saveFormulaFailed: \n"+ ex);

            throw new KDBizException(ex.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 获取维度引用信息，包括参数维度、函数维度
     * @param relateDimGroups   引用指标ID集合
     * @return                  解析的引用维度信息
     */
    private RefDimColInfo getRefDimColInfos(List<Long> relateDimGroups) {
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        QFilter qFilter = new QFilter("id", "in", relateDimGroups);
        Map<Object, DynamicObject> combinations = BusinessDataServiceHelper.loadFromCache(this.getEntityId(), "memberentry.dimmembertype, memberentry.dimension", new QFilter[]{qFilter});
        for(DynamicObject combination : combinations.values()){
            DynamicObjectCollection memberEntry = combination.getDynamicObjectCollection("memberentry");
            for(DynamicObject memberRow : memberEntry){
                String dimMemberType = memberRow.getString("dimmembertype");
                String dimNum = memberRow.getString("dimension.number");
                if(DimMemberTypeEnum.FUNCTION.getIndex().equals(dimMemberType)){
                    refDimColInfo.getRefFunctionDims().add(dimNum);
                }
                else if(DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)){
                    refDimColInfo.getRefParamDims().add(dimNum);
                }
            }
        }

        return refDimColInfo;
    }

    /**
     * 解析并校验公式，返回校验结果及引用的维度组合
     * @param formulaString 转换后的公式
     * @return 校验结果，业务异常时为失败结果
     */
    private FormulaCheckResult checkFormulaNodes(String formulaString) {
        FormulaCheckResult checkResult = new FormulaCheckResult();
        try {
            checkResult = AnalyseReportUtil.getInstance().parseToFormulaNode(formulaString, this.getModelId(), this.getBizModelId(), true);
        } catch (Exception ex) {
            if(ex instanceof KDBizException){
                checkResult.setSuccess(false);
                checkResult.setErrMessage(ex.getMessage());
            }
            else{
                throw new KDBizException(ex.getMessage());
            }
        }

        return checkResult;
    }

    /**
     * A null pair rebuilds the formula as is; a pair (id, name) renders that combination with the
     * given name.
     */
    private String parseToFormulaString(List<Map<String, String>> formulaNodes, StringBuilder formulaToShow, Pair<String, String> pair){
        return AnalyseReportUtil.getInstance().parseToFormulaString(formulaNodes, formulaToShow, pair);
    }

    /**
     * Null array items are skipped, and each remaining item is read into a map of node fields.
     */
    private List<Map<String, String>> convertToList(JSONArray jsonArray){
        List<Map<String, String>> formulaNodes = new ArrayList<>(16);
        if(jsonArray.size() == 0){
            return formulaNodes;
        }

        for(Object json : jsonArray){
            if(json != null){
                formulaNodes.add(SerializationUtils.fromJsonString(json.toString(), HashMap.class));
            }
        }

        return formulaNodes;
    }

    /**
     *
     * @param eventArgs 如果前端有公式，则提示切换会清空之前的数据
     */
    private void existFormulaCheck(String eventArgs) {
        if(StringUtils.isNotEmpty(eventArgs)){
            this.getView().showConfirm(ResManager.loadKDString("切换指标类型将会清空当前类型的数据，是否确定？", "DimensionCombinationEditNewPlugin_0", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("changeDimGroupType", this));
        }
        else{
            this.setNeedPropertyChange(false);
            this.getModel().setValue(DIM_GROUP_TYPE, DimGroupTypeEnum.NUMBER.getIndex());
            this.setNeedPropertyChange(true);

            this.setShowDimGroupType(DimGroupTypeEnum.NUMBER.getIndex());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("memberSelect".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if(!(returnData instanceof ListSelectedRowCollection)){
                return;
            }

            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long viewId = ConvertUtils.toLong(dataMap.get("viewid"));
            String type = dataMap.get("type").toString();

            // 类型
            String classType;
            RangeF7PropertyCataEnum rangeF7 = RangeF7PropertyCataEnum.ofIndex(type);
            if(RangeF7PropertyCataEnum.Var == rangeF7){
                classType = "eb_periodvariable";
                viewId = null;
            }
            else{
                String dimNumber = dataMap.get("dimNumber").toString();
                classType = "epm_userdefinedmembertree";
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                if(dimensionEnum != null){
                    classType = dimensionEnum.getMemberTreemodel();
                }
            }

            EntryGrid memberEntry = this.getControl("memberentry");
            int focusRow = memberEntry.getEntryState().getFocusRow();
            this.getModel().setValue("dimview", viewId, focusRow);
            this.getModel().setValue("memberclasstype", classType, focusRow);
            this.getModel().setValue("member", listSelectedRow.getPrimaryKeyValue(), focusRow);
        }
    }

    /**
     * 将光标定位到公式面板
     */
    private void focusFormulaPanel() {
        this.invokeFrontMethod(FormulaFrontMethodEnum.FOCUSFORMULA, null, null);
    }

    /**
     * F7选择后，根据所选成员回写成员模型及维度视图
     * @param event 改变之后的事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control source = (Control)event.getSource();

        String controlKey = source.getKey();
        String currentDimNumber = this.getCurrentDimNumber(controlKey);

        Object inputValue = event.getInputValue();
        Long pkId = ConvertUtils.toLong(inputValue);

        // 选取的类型和之前的不一样，需要写回类型及维度视图
        Object view = this.getValue("dimview", null);
        if(view != null || pkId == 0){
            return;
        }

        // 是指定的参数类型，不更改
        EntryGrid memberEntry = this.getControl("memberentry");
        int focusRow = memberEntry.getEntryState().getFocusRow();
        if(isBudgetParam(currentDimNumber, focusRow)) {
            return;
        }

        // 设置视图及其它的
        Long viewId;
        String curMemberClass;
        if(isVar(currentDimNumber, pkId)){
            curMemberClass = "eb_periodvariable";
            viewId = 0L;
        }
        else{
            // 非分析视图成员，使用业务模型下视图
            if(!isAnalyseViewMember(currentDimNumber, pkId)){
                viewId = DimensionViewServiceHelper.getViewIdByBusModelId(this.getBizModelId(), currentDimNumber);
            }
            else{
                // 分析视图成员，采用其所在视图ID
                viewId = getViewIdByViewMember(pkId);
            }

            curMemberClass = "epm_userdefinedmembertree";
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(currentDimNumber);
            if(dimensionEnum != null){
                curMemberClass = dimensionEnum.getMemberTreemodel();
            }
        }

        String memberClassType = this.getModel().getValue("memberclasstype").toString();
        // 不相等的情况下，才重新清理
        if(!curMemberClass.equals(memberClassType)){
            this.getModel().setValue("memberclasstype", curMemberClass, focusRow);
            this.getModel().setValue("member", pkId, focusRow);
        }

        // 不需要视图的维度直接返回
        if(!DimensionViewServiceHelper.hasView(currentDimNumber)){
            return;
        }

        this.getModel().setValue("dimview", viewId, focusRow);
    }

    /**
     * True only for the BudgetPeriod dimension when the focused row's member type is PARAM.
     */
    private boolean isBudgetParam(String currentDimNumber, int focusRow) {
        if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(currentDimNumber)) return false;
        Object memberType = this.getModel().getValue("dimmembertype", focusRow);
        if(memberType == null) return false;

        return DimMemberTypeEnum.PARAM.getIndex().equals(memberType.toString());
    }

    /**
     * 判断当前选中的是否是变量
     * @param currentDimNumber 当前维度编码
     * @param pkId 当前变量ID
     * @return true: 是变量 false：不是变量
     */
    private boolean isVar(String currentDimNumber, Long pkId) {
        // True when an eb_periodvariable with this id exists on the given dimension.
        QFilter qFilter = new QFilter("id", "=", pkId);
        qFilter.and("dimension.number", "=", currentDimNumber);
        return QueryServiceHelper.exists("eb_periodvariable", new QFilter[]{qFilter});
    }

    /**
     * Reads the member's source from the member-tree entity of the dimension and throws a
     * KDBizException when the member is not found.
     */
    private boolean isAnalyseViewMember(String currentDimNumber, Long memberId) {
        String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(currentDimNumber);
        DynamicObject query = QueryServiceHelper.queryOne(memberTreeModel, "membersource", new QFilter[]{new QFilter("id", "=", memberId)});
        if(query == null){
            throw new KDBizException(ResManager.loadResFormat("获取成员信息失败：%1", "DimensionCombinationEditNewPlugin_12", "epm-eb-formplugin", memberId));
        }

        String memberSource = query.getString("membersource");
        return MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(memberSource);
    }

    /**
     * Returns the view of the first eb_viewmember row for the member, and throws a KDBizException
     * when there is none.
     */
    private Long getViewIdByViewMember(Long memberId) {
        QFilter qFilter = new QFilter("memberid", "=", memberId);
        DynamicObject viewMember = QueryServiceHelper.queryOne("eb_viewmember", "view", new QFilter[]{qFilter});
        if(viewMember == null){
            throw new KDBizException(ResManager.loadResFormat("获取视图成员信息失败：%1", "DimensionCombinationEditNewPlugin_13", "epm-eb-formplugin", memberId));
        }

        return viewMember.getLong("view");
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        TreeNode root = this.getRootNode();
        if(root == null){
            return;
        }

        // 按文本查找匹配节点
        List<TreeNode> matchedNodes = new ArrayList<>(16);
        root.getTreeNodeListByText(matchedNodes, text, 5);

        // 移除根结点
        TreeNode toRemoveNode = null;
        for(TreeNode matchedNode : matchedNodes){
            if("0".equals(matchedNode.getId())){
                toRemoveNode = matchedNode;
                break;
            }
        }

        if(toRemoveNode != null){
            matchedNodes.remove(toRemoveNode);
        }

        if (matchedNodes.size() != 0) {
            TreeView treeView = getControl("treeviewap");
            treeView.focusNode(matchedNodes.get(0));

            this.putCache("matchedNodes", matchedNodes);
        }
        else{
            this.getPageCache().remove("matchedNodes");
        }
    }

    /**
     * Returns null when no tree has been cached.
     */
    private TreeNode getRootNode(){
        String wholeTree = this.getPageCache().get("wholeTree");
        if(StringUtils.isEmpty(wholeTree)){
            return null;
        }

        return SerializationUtils.fromJsonString(wholeTree, TreeNode.class);
    }

    /**
     * Moves the focus to the next or previous search match. When the focused node is a match, its
     * index is used directly; otherwise the nearest match by position among the root's children is
     * taken. Example: children a,b,c,d, matches b,d, focus c (index 2). Next finds d at index 3 >
     * 2, so pos = 1 - 1 = 0, then +1 gives 1, and the focus moves to d. Previous scans back, finds
     * b at index 1 < 2, so pos = 0 + 1 = 1, then -1 gives 0, and the focus moves to b.
     */
    private void move(boolean isNext) {
        String matchedNodesJson = this.getPageCache().get("matchedNodes");
        if(StringUtils.isEmpty(matchedNodesJson)){
            return;
        }

        List<TreeNode> matchedNodes = ObjectSerialUtil.parseObject(matchedNodesJson, new TypeReference<List<TreeNode>>(){});
        if(matchedNodes.size() == 0){
            return;
        }

        TreeNode root = this.getRootNode();
        if(root == null){
            return;
        }

        TreeView treeView = getControl("treeviewap");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(nodeId)){
            return;
        }

        TreeNode treeNode = root.getTreeNode(nodeId);
        if(treeNode == null){
            return;
        }

        int index = this.getIndexFromNodeArray(matchedNodes, treeNode);
        int pos;
        if(index == -1){
            // 当前焦点不是匹配节点，按其在子节点中的位置找相邻的匹配节点
            List<TreeNode> children = root.getChildren();

            int curPos = this.getIndexFromNodeArray(children, treeNode);
            // -999 marks that no match lies in the requested direction from the focused node.
            pos = -999;
            // 移动到下一个
            if (isNext){
                for (int i = 0; i < matchedNodes.size(); i++) {
                    TreeNode matchedNode = matchedNodes.get(i);
                    int matchIndex = this.getIndexFromNodeArray(children, matchedNode);

                    if(matchIndex > curPos){
                        pos = i - 1;
                        break;
                    }
                }
            }
            else {
                // 移动到前一个
                for (int i = matchedNodes.size() - 1; i >= 0; i--) {
                    TreeNode matchedNode = matchedNodes.get(i);
                    int matchIndex = this.getIndexFromNodeArray(children, matchedNode);

                    if(matchIndex < curPos){
                        pos = i + 1;
                        break;
                    }
                }
            }
        }
        else{
            pos = index;
        }

        // The first/last notices apply only when the focused node itself is the first or last
        // match; the offsets of ±1 above are chosen so that this step lands on the nearest match.
        if(pos != -999){
            if (pos == 0 && !isNext) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin"));
                return;
            } else if (isNext && pos == matchedNodes.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。", "RuleControlAccountsInfoPlugin_3", "epm-eb-formplugin"));
                return;
            }

            if (isNext) {
                pos = pos + 1;
            } else {
                pos = pos - 1;
            }

            TreeNode matchedNode = matchedNodes.get(pos);
            treeView.focusNode(matchedNode);
        }
        else{
            // With no match in that direction, the focus moves to the first match; the "first"
            // notice appears only when moving backwards.
            TreeNode matchedNode = matchedNodes.get(0);
            treeView.focusNode(matchedNode);

            if(!isNext){
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Compares nodes by id; returns -1 for a null or empty list or when no id matches.
     */
    private int getIndexFromNodeArray(List<TreeNode> nodes, TreeNode curNode) {
        if(nodes == null || nodes.size() == 0) return -1;

        for(int i = 0; i < nodes.size(); i++){
            TreeNode node = nodes.get(i);

            if(node.getId().equals(curNode.getId())){
                return i;
            }
        }

        return -1;
    }
}
