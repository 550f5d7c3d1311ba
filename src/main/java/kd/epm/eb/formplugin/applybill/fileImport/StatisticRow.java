package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 分项统计的一行：统计维度的成员、行的维度组合、各列的值与下级行
 */
public class StatisticRow {

    private Member member;
    private Map<String, String> rows;
    private Map<String, String> others;
    private final List<StatisticRow> children = new ArrayList<>(4);

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    /** 统计维度成员的层级 */
    public int getLevel() {
        return member.getLevel();
    }

    public Map<String, String> getRows() {
        return rows;
    }

    public void setRows(Map<String, String> rows) {
        this.rows = rows;
    }

    public Map<String, String> getOthers() {
        return others;
    }

    public void setOthers(Map<String, String> others) {
        this.others = others;
    }

    public List<StatisticRow> getChildren() {
        return children;
    }
}
