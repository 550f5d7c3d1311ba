package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 成员映射分录中 F7 选回的值：id、编码、名称，是否明细
 */
public class MemberMapF7ValPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private boolean leaf;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
}
