package kd.epm.eb.common.f7;

/**
 * 成员F7选中的一个成员条件：公式的成员条件，加上剔除的成员、视图及上级，存于执行方案的执行范围。
 */
public class MemberCondition extends kd.epm.eb.common.dao.formula.MemberCondition {

    private static final long serialVersionUID = 1L;

    private String excludeMember;
    private Long viewIdLong;
    private String parentNum;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String range, String longnumber) {
        super(number, name, longnumber, range);
    }

    public void setId(Long id) {
        setId(id == null ? null : id.toString());
    }

    public String getExcludeMember() {
        return excludeMember;
    }

    public void setExcludeMember(String excludeMember) {
        this.excludeMember = excludeMember;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    /** 界面上显示的成员：名称 */
    @Override
    public String toString() {
        return getName();
    }
}
