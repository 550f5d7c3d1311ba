package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 成员 F7 的参数：体系、维度（成员实体）、视图、业务模型与数据集，选择方式（单选/多选、只选明细、可否选根），
 * 过滤条件，已选成员，权限校验，返回数据的类型；虚拟成员（外部系统成员）F7 另有方案与虚拟成员。
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String modelNumber;
    private Long ebModelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private String schemaNumber;
    private Long viewId;
    private boolean enableView;
    private Long busModelId;
    private Long datasetId;
    private boolean multiSelect;
    private boolean onlySelLeaf;
    private boolean canSelectRoot = true;
    private boolean canSelectBudgetPeriodRoot = true;
    private boolean cutTree = true;
    private boolean showVariable;
    private boolean verifyPermission = true;
    private DimMembPermType permType = DimMembPermType.READ;
    private boolean returnAllData;
    private String returnClassName;
    private Long selectId;
    private Set<Long> selectIds = new LinkedHashSet<>(8);
    private Map<Long, Integer> selectRange = new HashMap<>(8);
    private Map<String, Long> combPermMap = new HashMap<>(8);
    private final List<QFilter> customFilters = new ArrayList<>(4);
    private final List<QFilter> customCommFilters = new ArrayList<>(4);
    private final List<String> customCommFilterStrings = new ArrayList<>(2);
    private final List<QFilter> varFilters = new ArrayList<>(2);
    private List<String[]> selectedVirtualMember = new ArrayList<>(4);
    private boolean backFillVirtualMember;

    /** 成员树是否逐级加载（虚拟成员多时按级展开） */
    public boolean stepLoad() {
        return selectedVirtualMember == null || selectedVirtualMember.isEmpty() || !backFillVirtualMember;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setEbModelId(Long ebModelId) {
        this.ebModelId = ebModelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    /** 成员实体编码（如 epm_entitymembertree） */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    /** 返回数据的类名（ListSelectedRow 或 ListSelectedRowCollection） */
    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public void setSelectId(Long selectId) {
        this.selectId = selectId;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds == null ? new LinkedHashSet<Long>(0) : new LinkedHashSet<>(selectIds);
    }

    /** 可选的成员及其范围（成员 id -> RangeEnum 的 index） */
    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange == null ? new HashMap<Long, Integer>(0) : new HashMap<>(selectRange);
    }

    /** 组合权限校验时其他维度的成员（维度编码 -> 成员 id） */
    public void setCombPermMap(Map<String, Long> combPermMap) {
        this.combPermMap = combPermMap == null ? new HashMap<String, Long>(0) : new HashMap<>(combPermMap);
    }

    /** 成员列表的过滤条件 */
    public void addCustomFilter(List<QFilter> filters) {
        if (filters != null) {
            customFilters.addAll(filters);
        }
    }

    /** 成员树与列表共用的过滤条件 */
    public void addCustomCommFilter(QFilter filter) {
        if (filter != null) {
            customCommFilters.add(filter);
        }
    }

    /** 共用过滤条件的序列化串（QFilter.toSerializedString） */
    public void setCustomCommFilters(String serializedFilter) {
        customCommFilterStrings.clear();
        if (serializedFilter != null && !serializedFilter.isEmpty()) {
            customCommFilterStrings.add(serializedFilter);
        }
    }

    /** 变量的过滤条件 */
    public void addVarFilter(QFilter filter) {
        if (filter != null) {
            varFilters.add(filter);
        }
    }

    /** 已选的虚拟成员：[id, 编码, 名称] */
    public void setSelectedVirtualMember(List<String[]> selectedVirtualMember) {
        this.selectedVirtualMember = selectedVirtualMember == null ? new ArrayList<String[]>(0) : selectedVirtualMember;
    }

    public void setBackFillVirtualMember(boolean backFillVirtualMember) {
        this.backFillVirtualMember = backFillVirtualMember;
    }
}
