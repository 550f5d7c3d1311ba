package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 公式、规则、集成方案里的成员条件：成员（或属性值）及其范围（RangeEnum 的 index）。
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String longnumber;
    private String range;
    private String viewId;
    private boolean prop;
    private Boolean variable;
    private Boolean removeBoolean;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    public MemberCondition(Long id, String number, String name, String longnumber, String range) {
        this(number, name, longnumber, range);
        this.id = id == null ? null : id.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    /** 是否为属性值（longnumber 为 属性编码!属性值编码） */
    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    /** 是否为变量 */
    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

    /** 是否为剔除的成员 */
    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }
}
