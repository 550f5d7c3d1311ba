package kd.epm.eb.formplugin.bgadjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

/**
 * 预算调整单编辑界面的基类。表头：体系、年度、期间（多选）、版本、币种、数据类型、变动类型；
 * 录入分录 entryentity 每行一个维度组合（adjentity、adjaccount、adjcustomdim1~6），每个期间一组列
 * （adj + periodGroupKeys + 期间序号）；保存时展开为调整明细 adjdetailentity（每行一个期间）。
 * 预算数、余额由子类从多维库取得，金额由子类的调整校验检查。
 */
public abstract class BaseEbAdjustBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    protected static final Log log = LogFactory.getLog(BaseEbAdjustBillEditPlugin.class);

    private static final String ENTRY = "entryentity";
    private static final String DETAIL = "adjdetailentity";
    private static final String CUSTOM_DIMS_CACHE = "customDimsInfoCache";
    private static final String RESPONSE_CACHE = "responseTheChanged";
    private static final String ADD_PROJECT = "adjustproject";
    private static final String[] HEAD_KEYS = {"year", "multperiod", "version", "currency", "datatype", "changetype"};
    private static final SysDimensionEnum[] HEAD_DIMS = {SysDimensionEnum.Year, SysDimensionEnum.Period,
            SysDimensionEnum.Version, SysDimensionEnum.Currency, SysDimensionEnum.DataType, SysDimensionEnum.ChangeType};

    /** 录入分录上的维度字段（不含前缀 adj） */
    protected List<String> entryEntityKeys;
    /** 每个期间一组的列（录入分录上为 adj + 键 + 期间序号，明细分录上为键） */
    protected String[] periodGroupKeys;
    /** 期间组中期间成员的列 */
    protected String periodKey;

    private Set<Integer> completedRowNum = new TreeSet<>();
    private String rowErrorInfo = "";

    /** 表头字段的显示 */
    public abstract void setF7Visible();

    /** 表头必填字段是否已填 */
    public abstract boolean billHeadOver();

    public abstract void setDefDataTypeMember(Long modelId);

    public abstract void setDefChangeTypeMember(Long modelId);

    /** 所选期间的开始、结束日期 */
    public abstract List<Date> getPeriodDateList();

    /** 按体系的自定义维度设置分录列并存入缓存 */
    public abstract void buildCustomDimInfo(int index);

    public abstract DynamicInfoCollection getCustomDimsInfo();

    /** 增加维度组合的界面 */
    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /** 按单据类型校验调整分录 */
    public abstract boolean checkAdjustment(String itemClickBar);

    /** 把增加维度组合界面返回的行加入录入分录 */
    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /** 从多维库刷新录入分录行的预算数（及余额） */
    public abstract void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums);

    /** 打开已有单据后刷新明细的预算数（及余额） */
    public abstract void updateDataAfterOpen();

    /** 行缺少的维度名称拼入提示 */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims,
            int rowNum);

    /** 所给行在多维库中的维度组合 */
    public abstract List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        addF7SelectListener(this, "year", "multperiod", "version", "currency", "adjentity", "adjaccount", "adjcustomdim1",
                "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setF7Visible();
        if (getModelId() != 0) {
            initCustomDims();
            updateDataAfterOpen();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        if ("model".equals(key)) {
            setDefDataTypeMember(getModelId());
            setDefChangeTypeMember(getModelId());
            initCustomDims();
            setEntryEntityNewAddUserDefinedDimNoneMember();
        } else if ("multperiod".equals(key)) {
            setPeriodColumns();
            List<Date> dates = getPeriodDateList();
            getModel().setValue("startdate", dates.isEmpty() ? null : Collections.min(dates));
            getModel().setValue("enddate", dates.isEmpty() ? null : Collections.max(dates));
            refreshRows(null);
        } else if (indexOf(HEAD_KEYS, key) >= 0) {
            refreshRows(null);
        } else if (key.startsWith("adjadjustdata")) {
            setFinalData(row, Integer.parseInt(key.substring("adjadjustdata".length())));
        } else if (entryEntityKeys.stream().anyMatch(dim -> key.equals("adj" + dim.toLowerCase()))
                && Boolean.parseBoolean(getPageCache().get(RESPONSE_CACHE))) {
            refreshRows(Collections.singleton(row));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (!ENTRY.equals(e.getEntryProp().getName())) {
            return;
        }
        for (DynamicInfoCollection.InfoObject info : getCustomDimsInfoCache().getValues()) {
            Object defMemberId = info.getValueByPropName("defMemberId");
            if (defMemberId != null) {
                for (int row = 0; row < getModel().getEntryRowCount(ENTRY); row++) {
                    if (getModel().getValue(info.getValueByPropName("controlkey"), row) == null) {
                        getModel().setValue(info.getValueByPropName("controlkey"), defMemberId, row);
                    }
                }
            }
        }
        setPeriodColumns();
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("addproject".equals(e.getItemKey())) {
            FormShowParameter parameter = new FormShowParameter();
            setFormShowParameter(parameter);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("model", getModelId());
            parameter.setCloseCallBack(new CloseCallBack(this, ADD_PROJECT));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        if (ADD_PROJECT.equals(e.getActionId()) && data instanceof DynamicObjectCollection) {
            setRowEntity((DynamicObjectCollection) data, getCustomDimsInfoCache().size());
            setPeriodColumns();
            refreshRows(null);
        } else if (isEntryGridKey(e.getActionId()) && data instanceof ListSelectedRowCollection) {
            // 分录维度多选：第一个成员填入当前行，其余各增一行（其余维度同当前行）
            int current = getModel().getEntryCurrentRowIndex(ENTRY);
            Set<Integer> rows = new LinkedHashSet<>(16);
            for (ListSelectedRow selected : (ListSelectedRowCollection) data) {
                int row = current;
                if (!rows.isEmpty()) {
                    row = getModel().createNewEntryRow(ENTRY);
                    for (String key : entryEntityKeys) {
                        String field = "adj" + key.toLowerCase();
                        getModel().setValue(field, getModel().getValue(field, current), row);
                    }
                }
                getModel().setValue(e.getActionId(), selected.getPrimaryKeyValue(), row);
                rows.add(row);
            }
            refreshRows(rows);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        if (!billHeadOver()) {
            getView().showTipNotification(ResManager.loadKDString("请先填写年度、期间、版本和币种。",
                    "BaseEbAdjustBillEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        checkRowsCompleted(ENTRY);
        if (!rowErrorInfo.isEmpty()) {
            getView().showTipNotification(rowErrorInfo);
            e.setCancel(true);
            return;
        }
        // 表头已填完、各行已检查（checkRowsCompleted），直接刷新
        refreshCompletedRows(null);
        if (!checkAdjustment(operateKey)) {
            e.setCancel(true);
            return;
        }
        fillDetailEntry();
    }

    /** 体系的自定义维度列、是否显示预算余额 */
    private void initCustomDims() {
        getPageCache().remove(CUSTOM_DIMS_CACHE);
        getPageCache().put("isShowBudgetBalance",
                String.valueOf(ControlParamsSettingUtil.isShowBudgetBalance(getModelId(), getFormType())));
        buildCustomDimInfo(1);
    }

    /** 自定义维度的默认成员为其“不区分”成员，新增的分录行取默认成员 */
    protected void setEntryEntityNewAddUserDefinedDimNoneMember() {
        if (getModelId() == 0) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        for (DynamicInfoCollection.InfoObject info : customDims.getValues()) {
            Dimension dimension = modelCache.getDimension((String) info.getValueByPropName("number"));
            Member none = dimension == null ? null : dimension.getMember(dimension.getNoneNumber());
            if (none != null) {
                info.setValueByPropName("defMemberId", none.getId());
                info.setValueByPropName("defMemberNum", none.getNumber());
            }
        }
        getPageCache().put(CUSTOM_DIMS_CACHE, SerializationUtils.serializeToBase64(customDims));
    }

    /** 各行每组期间列的期间成员为表头所选期间 */
    private void setPeriodColumns() {
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("multperiod");
        for (int row = 0; periods != null && row < getModel().getEntryRowCount(ENTRY); row++) {
            for (int i = 0; i < periods.size(); i++) {
                getModel().setValue("adj" + periodKey + (i + 1), periods.get(i).get("fbasedataid"), row);
            }
        }
    }

    /** 表头完整时刷新所给行（null 为全部）中维度完整的行的预算数，并重算调整后数 */
    private void refreshRows(Set<Integer> rows) {
        if (!billHeadOver()) {
            return;
        }
        checkRowsCompleted(ENTRY);
        refreshCompletedRows(rows);
    }

    /** 所给行（null 为全部）中 checkRowsCompleted 得出的完整的行：刷新预算数，重算调整后数 */
    private void refreshCompletedRows(Set<Integer> rows) {
        Set<Integer> completed = new TreeSet<>(completedRowNum);
        if (rows != null) {
            completed.retainAll(rows);
        }
        if (completed.isEmpty()) {
            return;
        }
        List<Object> periodNums = new ArrayList<>(16);
        for (DynamicObject period : (DynamicObjectCollection) getModel().getValue("multperiod")) {
            periodNums.add(period.getString("fbasedataid.number"));
        }
        changeBudgetDataForRow(periodNums, completed);
        for (Integer row : completed) {
            for (int i = 1; i <= periodNums.size(); i++) {
                setFinalData(row, i);
            }
        }
    }

    private void setFinalData(int row, int periodIndex) {
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, row);
        getModel().setValue("adjfinaldata" + periodIndex, CheckAdjustment.amount(rowObj, "adjbudgetdata" + periodIndex)
                .add(CheckAdjustment.amount(rowObj, "adjadjustdata" + periodIndex)), row);
    }

    /** 录入分录展开为调整明细：每行每个期间一行 */
    private void fillDetailEntry() {
        getModel().deleteEntryData(DETAIL);
        int periodCount = ((DynamicObjectCollection) getModel().getValue("multperiod")).size();
        for (DynamicObject rowObj : getModel().getEntryEntity(ENTRY)) {
            for (int i = 1; i <= periodCount; i++) {
                int row = getModel().createNewEntryRow(DETAIL);
                DynamicObject detail = getModel().getEntryRowEntity(DETAIL, row);
                for (String key : entryEntityKeys) {
                    detail.set(key.toLowerCase(), rowObj.get("adj" + key.toLowerCase()));
                }
                for (String key : periodGroupKeys) {
                    detail.set(key, rowObj.get("adj" + key + i));
                }
            }
        }
    }

    /** 检查分录行的维度是否填全：得到完整的行（getCompletedRowNum），录入分录的不完整行拼出提示 */
    protected void checkRowsCompleted(String entryKey) {
        String prefix = ENTRY.equals(entryKey) ? "adj" : "";
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customKeys = customDims.getAllValOfOneProp("controlkey");
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        StringBuilder errors = new StringBuilder();
        completedRowNum = new TreeSet<>();
        for (int i = 0; i < rows.size(); i++) {
            boolean completed = true;
            for (String key : entryEntityKeys) {
                if ((!key.startsWith("customdim") || customKeys.contains("adj" + key))
                        && rows.get(i).get(prefix + key.toLowerCase()) == null) {
                    completed = false;
                }
            }
            if (completed) {
                completedRowNum.add(i);
            } else if (ENTRY.equals(entryKey)) {
                StringBuilder rowError = new StringBuilder();
                setErrorInfoForRowDim(rows.get(i), rowError, customDims, i);
                if (rowError.length() > 0) {
                    errors.append(ResManager.loadResFormat("第%1行%2未填写。", "BaseEbAdjustBillEditPlugin_12",
                            "epm-eb-formplugin", i + 1, rowError.substring(0, rowError.length() - 1)));
                }
            }
        }
        rowErrorInfo = errors.toString();
    }

    protected Set<Integer> getCompletedRowNum() {
        return completedRowNum;
    }

    protected DynamicInfoCollection getCustomDimsInfoCache() {
        String cache = getPageCache().get(CUSTOM_DIMS_CACHE);
        return cache == null ? getCustomDimsInfo() : SerializationUtils.deSerializeFromBase64(cache);
    }

    protected long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        return model == null ? 0L : model.getLong("id");
    }

    protected String getFormType() {
        return AdjustUtil.getFormType(getModel());
    }

    /** 表头填完后分录的变化才刷新预算数 */
    protected void setResponseTheChanged(boolean responseTheChanged) {
        getPageCache().put(RESPONSE_CACHE, String.valueOf(responseTheChanged));
    }

    /** 字段对应的维度编码 */
    protected String getCurrentDimNumber(String propName) {
        int index = indexOf(HEAD_KEYS, propName);
        if (index >= 0) {
            return HEAD_DIMS[index].getNumber();
        } else if ("adjentity".equals(propName)) {
            return SysDimensionEnum.Entity.getNumber();
        } else if ("adjaccount".equals(propName)) {
            return SysDimensionEnum.Account.getNumber();
        }
        return (String) getCustomDimsInfoCache().getValOfOnePropByAnotherProp("number", "controlkey", propName);
    }

    protected boolean isEntryGridKey(String propName) {
        return propName.startsWith("adj");
    }

    /** 成员 F7 的过滤：本体系的成员 */
    protected List<QFilter> getDimQFilters(String propName) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("model", "=", getModelId()));
        return filters;
    }

    /** 当前分录行上其余维度已选的成员（维度编码 -> 成员 id），用于组合权限 */
    protected Map<String, Long> getCurrMembers(String dimNumber) {
        Map<String, Long> members = new HashMap<>(16);
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        for (String key : entryEntityKeys) {
            String field = "adj" + key.toLowerCase();
            String number = getCurrentDimNumber(field);
            Object member = row < 0 || number == null || number.equals(dimNumber) ? null : getModel().getValue(field, row);
            if (member instanceof DynamicObject) {
                members.put(number, ((DynamicObject) member).getLong("id"));
            }
        }
        return members;
    }

    private static int indexOf(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
