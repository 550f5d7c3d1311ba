package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模型缓存中的维度成员：成员树的一个节点（上级、下级、长编码、级次、是否明细）。
 */
public class Member extends BaseCache implements Comparable<Member> {

    private static final long serialVersionUID = 1L;

    /** 内部往来、审计线索等在合并(cosmic)下生成的成员编码后缀 */
    public static final String COSMIC_SUFFIX = "._inv";

    private transient Dimension dimension;
    private Long viewId = 0L;
    private Long parentId = 0L;
    private String parentNumber;
    private transient Member parent;
    private final List<Member> children = new ArrayList<>();
    private String longNumber;
    private int level;
    private boolean leaf = true;
    private int seq;
    private String simpleName;
    private Long datasetId = 0L;
    private String datatype;
    private String aggOprt;
    private boolean disable;
    private boolean analyzeMember;

    public Member() {
    }

    public Member(Long id, String number, String name) {
        super(id, number, name);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId == null ? 0L : viewId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId == null ? 0L : parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public Member getParent() {
        return parent;
    }

    public void setParent(Member parent) {
        this.parent = parent;
        if (parent != null) {
            this.parentId = parent.getId();
            this.parentNumber = parent.getNumber();
        }
    }

    public List<Member> getChildren() {
        return children;
    }

    public void addChild(Member child) {
        children.add(child);
        leaf = false;
    }

    /** 下级成员，不含合并生成的 "._inv" 成员 */
    public List<Member> getChildrenNotWithCosmic() {
        List<Member> list = new ArrayList<>(children.size());
        for (Member child : children) {
            if (child.getNumber() == null || !child.getNumber().endsWith(COSMIC_SUFFIX)) {
                list.add(child);
            }
        }

        return list;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** 上级（从根到直接上级）名称与本成员名称连成的长名称 */
    public String getLongName(List<Member> parents) {
        StringBuilder sb = new StringBuilder();
        if (parents != null) {
            for (Member p : parents) {
                sb.append(p.getName()).append('_');
            }
        }

        return sb.append(getName()).toString();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId == null ? 0L : datasetId;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }

    /** 成员是否参与汇总（汇总运算符不是“不汇总”） */
    public boolean hasAgg() {
        return aggOprt != null && !aggOprt.trim().isEmpty() && !"0".equals(aggOprt) && !"~".equals(aggOprt);
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isEnable() {
        return !disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isAnalyzeMember() {
        return analyzeMember;
    }

    public void setAnalyzeMember(boolean analyzeMember) {
        this.analyzeMember = analyzeMember;
    }

    /** 成员的属性：度量成员的数据类型（datatype） */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>(2);
        if (datatype != null) {
            properties.put("datatype", datatype);
        }
        return properties;
    }

    /** 本成员是否是 member 的下级（含间接下级） */
    public boolean isChildOf(Member member) {
        if (member == null || longNumber == null || member.getLongNumber() == null) {
            return false;
        }

        return longNumber.startsWith(member.getLongNumber() + "!");
    }

    @Override
    public int compareTo(Member o) {
        int c = Integer.compare(seq, o.seq);
        if (c != 0) {
            return c;
        }

        String a = getNumber() == null ? "" : getNumber();
        String b = o.getNumber() == null ? "" : o.getNumber();
        return a.compareTo(b);
    }
}
