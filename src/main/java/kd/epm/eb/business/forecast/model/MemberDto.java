package kd.epm.eb.business.forecast.model;

import java.io.Serializable;

/**
 * 预测维度成员：编码、名称、范围（RangeEnum 的 index）
 */
public class MemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String scope;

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
}
