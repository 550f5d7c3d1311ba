package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 行维度列的一个成员范围：成员（或变量）及其范围（RangeEnum 的值）
 */
public class DimensionMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String scope;
    private String pid;
    private boolean var;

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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }

    /** 界面上显示成员名称 */
    @Override
    public String toString() {
        return name;
    }
}
