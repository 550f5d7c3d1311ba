package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.Pair;

/**
 * 一个维度在审批页面上可编辑的成员：各条控制（true 时成员须在集合内，false 时不能在集合内），及是否按审批调整维度设置
 */
public class ControlDimMembInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Pair<Boolean, Set<Long>>> ctrlDimMembers = new ArrayList<>(2);
    private boolean hasAuditDimSeting;

    public List<Pair<Boolean, Set<Long>>> getCtrlDimMembers() {
        return ctrlDimMembers;
    }

    public void setCtrlDimMembers(List<Pair<Boolean, Set<Long>>> ctrlDimMembers) {
        this.ctrlDimMembers = ctrlDimMembers;
    }

    public boolean isHasAuditDimSeting() {
        return hasAuditDimSeting;
    }

    public void setHasAuditDimSeting(boolean hasAuditDimSeting) {
        this.hasAuditDimSeting = hasAuditDimSeting;
    }
}
