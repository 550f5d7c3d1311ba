package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度视图（eb_dimensionview）及其成员树（eb_viewmember）。
 */
public class View extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /** 没有视图的维度 */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber())));

    /** 基准视图的来源 */
    public static final String SOURCE_BASE = "1";

    private Long dimensionId;
    private Long baseViewId = 0L;
    private String usage;
    private String source;
    private String longNumber;

    public View() {
    }

    public View(Long id, String number, String name) {
        super(id, number, name);
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getBaseViewId() {
        return baseViewId;
    }

    public void setBaseViewId(Long baseViewId) {
        this.baseViewId = baseViewId == null ? 0L : baseViewId;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** 基准视图：来源为基准，且没有引用的基准视图 */
    public boolean isBaseView() {
        return SOURCE_BASE.equals(source) && (baseViewId == null || baseViewId == 0L);
    }

    /** 视图拆出来的虚拟成员（不在基准成员树中的视图成员，取每棵虚拟子树的顶层） */
    public List<Member> getVirtualMember(Long viewId) {
        if (viewId != null && getId() != null && !getId().equals(viewId)) {
            return new ArrayList<>(0);
        }
        List<Member> list = new ArrayList<>(4);
        for (Member member : getAllMembers()) {
            if (member.isAnalyzeMember() && (member.getParent() == null || !member.getParent().isAnalyzeMember())) {
                list.add(member);
            }
        }
        Collections.sort(list);
        return list;
    }
}
