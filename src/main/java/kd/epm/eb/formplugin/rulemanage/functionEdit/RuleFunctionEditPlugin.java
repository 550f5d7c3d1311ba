package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 规则函数编辑界面：左侧按分类列出函数，选中后由该函数的编辑类（简称 + FunctionEdit，如 CHDFunctionEdit）处理参数字段，
 * 确定时把函数（{@link RuleFunction}，JSON）返回给规则编辑界面。参数中的成员组合（科目）、子函数在各自的表单中选取。
 * 表单参数：model、datasetId，编辑已有函数时 functionInfo（函数的 Base64 序列化）。
 */
public class RuleFunctionEditPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {

    private static final String ENTRY = "entryentity";
    private static final String FUNCTION_NAME = "functionname";
    private static final String MEMBER_EDIT_FORM = "eb_rulemanagememberedit";
    private static final String RELATION_FUNCTION_FORM = "eb_relationrulefunctionedit";
    /** 界面上数值字段的初始值（整数、小数字段的缺省值 0） */
    private static final Map<String, Object> NUMBER_DEFAULTS = new HashMap<>(8);

    static {
        NUMBER_DEFAULTS.put(FunctionItemEnum.TAXRATE.getKey(), BigDecimal.ZERO);
        for (String key : Arrays.asList(FunctionItemEnum.CONFIRMPERIOD.getKey(), FunctionItemEnum.RETURNPERIODNUM.getKey(),
                FunctionItemEnum.LEVEL.getKey(), "yearoffset")) {
            NUMBER_DEFAULTS.put(key, 0);
        }
    }

    private AbstractFunctionEditPlugin functionEditPlugin;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel", FunctionItemEnum.ACCOUNT.getKey(), FunctionItemEnum.DIMEMBER.getKey(),
                FunctionItemEnum.ATTRIBUTEVAL.getKey(), FunctionItemEnum.RELATIONFUN.getKey());
        EntryGrid grid = getControl(ENTRY);
        grid.addRowClickListener(this);
        addSearchListener(this, "searchap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        updateFunTypeList();
        initDimensionList();
        initFunctionList();
        initAttribute();
        getPageCache().put("functionInfoLoaded", "true");
    }

    protected void updateFunTypeList() {
        List<ComboItem> items = new ArrayList<>(4);
        for (RuleFunctionTypeEnum type : RuleFunctionTypeEnum.values()) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.getKey()));
        }
        ComboEdit combo = getControl("functiontype");
        combo.setComboItems(items);
        String type = getCustomFormParam("functionType");
        getModel().setValue("functiontype", StringUtils.isEmpty(type) ? RuleFunctionTypeEnum.Common.getKey() : type);
    }

    /** 当前分类的函数；编辑已有函数时选中它并填入其参数 */
    protected void initFunctionList() {
        IRuleFunction ruleFunction = null;
        String functionInfo = getCustomFormParam("functionInfo");
        if (StringUtils.isNotEmpty(functionInfo) && getPageCache().get("functionInfoLoaded") == null) {
            ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(functionInfo);
            getModel().setValue("functiontype", RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName()).getType().getKey());
        }
        String type = (String) getModel().getValue("functiontype");
        List<RuleFunctionEnum> functions = Arrays.stream(RuleFunctionEnum.values())
                .filter(f -> f.getType().getKey().equals(type)).collect(Collectors.toList());
        IDataModel model = getModel();
        model.deleteEntryData(ENTRY);
        int selectRow = 0;
        for (RuleFunctionEnum function : functions) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue(FUNCTION_NAME, function.getName(), row);
            if (ruleFunction != null && function.getName().equals(ruleFunction.getFunctionName())) {
                selectRow = row;
            }
        }
        getOrCacheSearchStr("");
        getOrSetSearchRowIndex(-2);
        if (functions.isEmpty()) {
            return;
        }
        EntryGrid grid = getControl(ENTRY);
        grid.selectRows(selectRow);
        doAfterFunctionSelectChange(functions.get(selectRow).getName());
        getOrSetSelectFunctionRowAfterInit(selectRow);
        if (ruleFunction != null) {
            getFunctionEditPlugin().initPage(ruleFunction);
        }
    }

    /** 选中函数：创建其编辑类，只显示其参数字段并清空 */
    protected void doAfterFunctionSelectChange(String functionName) {
        getPageCache().put(FUNCTION_NAME, functionName);
        functionEditPlugin = null;
        RuleFunctionEnum function = RuleFunctionEnum.getFunctionEnumByName(functionName);
        IDataModel model = getModel();
        model.beginInit();
        Set<String> hidden = Arrays.stream(RuleFunctionEnum.values()).flatMap(f -> Arrays.stream(f.getItems()))
                .collect(Collectors.toCollection(TreeSet::new));
        hidden.removeAll(Arrays.asList(function.getItems()));
        getView().setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        getView().setVisible(Boolean.TRUE, function.getItems());
        for (String key : function.getItems()) {
            getPageCache().remove(key);
            if (FunctionItemEnum.RETURNENTITY.getKey().equals(key)) {
                model.deleteEntryData(key);
            } else {
                model.setValue(key, NUMBER_DEFAULTS.get(key));
            }
        }
        for (String flag : AbstractFunctionEditPlugin.CHILD_FLAGS) {
            getPageCache().remove(flag);
        }
        model.setValue("functionresult", null);
        model.endInit();
        initDimensionList2();
    }

    protected void initDimensionList2() {
        initDimensionList();
    }

    /** 维度下拉：数据集（无数据集参数时体系）的维度 */
    protected void initDimensionList() {
        IModelCacheHelper modelCache = getIModelCacheHelper();
        String datasetId = getDatasetId();
        List<Dimension> dims = StringUtils.isEmpty(datasetId) ? modelCache.getDimensionList()
                : modelCache.getDimensionList(Long.valueOf(datasetId));
        List<ComboItem> items = new ArrayList<>(dims.size());
        for (Dimension dim : dims) {
            items.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }
        ComboEdit combo = getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
        combo.setComboItems(items);
    }

    /** 属性字段的初始值：由父级函数指定时的子类处理 */
    protected void initAttribute() {
    }

    public String getDatasetId() {
        Object datasetId = getCustomFormParam("datasetId");
        return datasetId == null ? null : String.valueOf(datasetId);
    }

    public AbstractFunctionEditPlugin getFunctionEditPlugin() {
        if (functionEditPlugin == null) {
            RuleFunctionEnum function = RuleFunctionEnum.getFunctionEnumByName(getPageCache().get(FUNCTION_NAME));
            try {
                Class<?> clazz = Class.forName(RuleFunctionEditPlugin.class.getPackage().getName() + "." + function.getShortName() + "FunctionEdit");
                functionEditPlugin = (AbstractFunctionEditPlugin) clazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                functionEditPlugin = new AbstractFunctionEditPlugin() {
                };
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            functionEditPlugin.bind(this, function);
        }
        return functionEditPlugin;
    }

    public String getOrCacheSearchStr(String searchStr) {
        if (searchStr != null) {
            getPageCache().put("searchStr", searchStr);
        }
        return getPageCache().get("searchStr");
    }

    /** -1 取，其他值存（-2 为尚未搜索） */
    public int getOrSetSearchRowIndex(int rowIndex) {
        if (rowIndex != -1) {
            getPageCache().put("searchRowIndex", String.valueOf(rowIndex));
        }
        return Integer.parseInt(getPageCache().get("searchRowIndex"));
    }

    /** -1 取，其他值存：当前函数所在行 */
    public int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
        if (rowIndex != -1) {
            getPageCache().put("selectFunctionRow", String.valueOf(rowIndex));
        }
        return Integer.parseInt(getPageCache().get("selectFunctionRow"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("functiontype".equals(key)) {
            initFunctionList();
        } else if (isFunctionField(key)) {
            getFunctionEditPlugin().dealPropertyChange(e);
            getFunctionEditPlugin().updateFunctionShow();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        if (row < 0 || row == getOrSetSelectFunctionRowAfterInit(-1)) {
            return;
        }
        getOrSetSelectFunctionRowAfterInit(row);
        doAfterFunctionSelectChange((String) getModel().getValue(FUNCTION_NAME, row));
    }

    /** 搜索函数名：从上次找到的行往后找下一个 */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText() == null ? "" : evt.getText().toLowerCase();
        int from = text.equals(getOrCacheSearchStr(null)) ? getOrSetSearchRowIndex(-1) + 1 : 0;
        getOrCacheSearchStr(text);
        int count = getModel().getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            int row = (Math.max(from, 0) + i) % count;
            if (((String) getModel().getValue(FUNCTION_NAME, row)).toLowerCase().contains(text)) {
                getOrSetSearchRowIndex(row);
                EntryGrid grid = getControl(ENTRY);
                grid.selectRows(row);
                if (row != getOrSetSelectFunctionRowAfterInit(-1)) {
                    getOrSetSelectFunctionRowAfterInit(row);
                    doAfterFunctionSelectChange((String) getModel().getValue(FUNCTION_NAME, row));
                }
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            if (getFunctionEditPlugin().dealCheckData()) {
                returnFunction();
            }
        } else if ("btncancel".equals(key)) {
            getView().close();
        } else if (FunctionItemEnum.ACCOUNT.getKey().equals(key)) {
            FormShowParameter param = showParameter(MEMBER_EDIT_FORM, key);
            String account = getPageCache().get(key);
            param.setCustomParam("isEmpFormulaStr", account == null);
            param.setCustomParam("dimMembInfo", account);
            getView().showForm(param);
        } else {
            showRelationFunctionEdit(key);
        }
    }

    /** 子函数：父级函数、参数项、所选维度和属性作为参数，已选的子函数回填 */
    private void showRelationFunctionEdit(String itemKey) {
        FormShowParameter param = showParameter(RELATION_FUNCTION_FORM, itemKey);
        param.setCustomParam("datasetId", getCustomFormParam("datasetId"));
        param.setCustomParam("parentFunName", getPageCache().get(FUNCTION_NAME));
        param.setCustomParam("parentFunItemKey", itemKey);
        param.setCustomParam("parentFunDim", getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        param.setCustomParam("parentFunAttribute", getModel().getValue(FunctionItemEnum.ATTRIBUTE.getKey()));
        String account = getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        if (account != null) {
            FormulaMemberPojo pojo = SerializationUtils.fromJsonString(account, FormulaMemberPojo.class);
            param.setCustomParam("parentAccSelDims", SerializationUtils.toJsonString(pojo.getRefDimMembers().stream()
                    .map(DimMemberPojo::getDimNumber).collect(Collectors.toList())));
        }
        if (isCachedItem(itemKey) && getPageCache().get(itemKey) != null) {
            param.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(RuleFunctionFactory.fromJsonString(getPageCache().get(itemKey))));
        }
        getView().showForm(param);
    }

    private FormShowParameter showParameter(String formId, String callBackId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", getModelId());
        param.setCloseCallBack(new CloseCallBack(this, callBackId));
        return param;
    }

    /** 选回的成员组合或子函数：JSON 进页面缓存，字段显示其文本 */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        Object data = evt.getReturnData();
        if (data == null || getPageCache().get(FUNCTION_NAME) == null) {
            return;
        }
        String json = data instanceof String ? (String) data : SerializationUtils.toJsonString(data);
        if (FunctionItemEnum.ATTRIBUTEVAL.getKey().equals(key)) {
            getPageCache().put("childIsFunByAttributeVal", "true");
        } else if (FunctionItemEnum.DIMEMBER.getKey().equals(key) || FunctionItemEnum.DIMMEMBERRANGE.getKey().equals(key)) {
            getPageCache().put("childIsFun", "true");
        }
        getPageCache().put(key, json);
        getModel().setValue(key, showTextOf(key, json));
    }

    /** 再次修改函数（是），或按现有比例确定（否） */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (FunctionItemEnum.RETURNENTITY.getKey().equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.No) {
            returnFunction();
        }
    }

    /** 当前函数的参数字段（含回款分录的字段） */
    private boolean isFunctionField(String key) {
        String functionName = getPageCache().get(FUNCTION_NAME);
        return functionName != null && (Arrays.asList(RuleFunctionEnum.getFunctionEnumByName(functionName).getItems()).contains(key)
                || FunctionItemEnum.RETURNCYCLE.getKey().equals(key) || FunctionItemEnum.RETURNSCALE.getKey().equals(key));
    }

    /** 参数值是否存在页面缓存（成员组合、子函数的 JSON） */
    boolean isCachedItem(String key) {
        if (FunctionItemEnum.ACCOUNT.getKey().equals(key) || FunctionItemEnum.RELATIONFUN.getKey().equals(key)) {
            return true;
        }
        if (FunctionItemEnum.ATTRIBUTEVAL.getKey().equals(key)) {
            return getPageCache().get("childIsFunByAttributeVal") != null;
        }
        return (FunctionItemEnum.DIMEMBER.getKey().equals(key) || FunctionItemEnum.DIMMEMBERRANGE.getKey().equals(key))
                && getPageCache().get("childIsFun") != null;
    }

    /** 成员组合显示各维度成员名称，子函数显示其文本 */
    String showTextOf(String key, String json) {
        if (json == null) {
            return null;
        }
        if (FunctionItemEnum.ACCOUNT.getKey().equals(key)) {
            FormulaMemberPojo pojo = SerializationUtils.fromJsonString(json, FormulaMemberPojo.class);
            return pojo.getRefDimMembers().stream().map(DimMemberPojo::getName).collect(Collectors.joining("."));
        }
        return RuleFunctionFactory.fromJsonString(json).getFunctionShowStr();
    }

    private void returnFunction() {
        String functionName = getPageCache().get(FUNCTION_NAME);
        RuleFunction function = RuleFunctionFactory.getFunction(functionName);
        function.setFunctionShowStr((String) getModel().getValue("functionresult"));
        Map<String, Object> values = new LinkedHashMap<>(8);
        for (String flag : AbstractFunctionEditPlugin.CHILD_FLAGS) {
            if (getPageCache().get(flag) != null) {
                values.put(flag, getPageCache().get(flag));
            }
        }
        for (String key : RuleFunctionEnum.getFunctionEnumByName(functionName).getItems()) {
            if (FunctionItemEnum.RETURNENTITY.getKey().equals(key)) {
                List<Map<String, Object>> rows = new ArrayList<>(4);
                for (DynamicObject row : getModel().getEntryEntity(key)) {
                    Map<String, Object> cells = new LinkedHashMap<>(2);
                    cells.put(FunctionItemEnum.RETURNCYCLE.getKey(), row.getInt(FunctionItemEnum.RETURNCYCLE.getKey()));
                    cells.put(FunctionItemEnum.RETURNSCALE.getKey(), row.getBigDecimal(FunctionItemEnum.RETURNSCALE.getKey()));
                    rows.add(cells);
                }
                values.put(key, rows);
            } else {
                values.put(key, isCachedItem(key) ? getPageCache().get(key) : getModel().getValue(key));
            }
        }
        function.setAllVals(values);
        getView().returnDataToParent(SerializationUtils.toJsonString(function));
        getView().close();
    }
}
