package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 成员范围 F7 的参数：已选的成员范围（成员及范围）、过滤条件、业务模型与数据集、视图、属性、变量、排除成员、权限校验；
 * closeCallBack 为选择后回调，不随参数传给 F7 界面。
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient CloseCallBack closeCallBack;
    private F7RangeTypeEnum rangeType;
    private List<MemberCondition> con_list = new ArrayList<>(8);
    private List<QFilter> qFilters = new ArrayList<>(4);
    private Long bizModelId;
    private Long datasetId;
    private boolean openProperty;
    private boolean enableView;
    private String isNeedVar;
    private boolean multiVariable;
    private boolean singleVariable;
    private boolean needPermCheck;
    private DimMembPermType permType = DimMembPermType.READ;
    private Set<Long> excludeMemberIds = new LinkedHashSet<>(4);
    private boolean showExclude;
    private boolean mustSelected;
    private String sign;

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** F7 的样式（如 MINI） */
    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /** 已选的成员范围 */
    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list == null ? new ArrayList<MemberCondition>(0) : con_list;
    }

    /** 成员的过滤条件 */
    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>(0) : qFilters;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /** 是否显示属性页签 */
    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    /** 是否可选视图 */
    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    /** 需要变量时为 "isNeedVar" */
    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    /** 可选多个变量 */
    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    /** 只可选一个变量 */
    public void setSingleVariable(boolean singleVariable) {
        this.singleVariable = singleVariable;
    }

    /** 是否按成员权限过滤 */
    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    /** 权限校验的权限项 */
    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    /** 不可选（排除）的成员 */
    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds == null ? new LinkedHashSet<Long>(0) : excludeMemberIds;
    }

    /** 是否显示“排除” */
    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    /** 是否必须选择成员 */
    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    /** 调用方的标识（如控件标识） */
    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
