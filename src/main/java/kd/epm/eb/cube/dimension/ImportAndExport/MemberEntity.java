package kd.epm.eb.cube.dimension.ImportAndExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成员引入时的一个成员：系统中已有的成员，或引入文件的一行（rowIndex 为其行号）；data 存放各维度自己的属性。
 */
public class MemberEntity {

    private Long id;
    private String number;
    private String name;
    private String parentnumber;
    private String longnumber;
    private int level;
    private int dseq;
    private boolean isleaf = true;
    private int rowIndex;
    private String description;
    private MemberEntity parent;
    private final List<MemberEntity> children = new ArrayList<>();
    private final Map<String, Object> data = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getParentnumber() {
        return parentnumber;
    }

    public void setParentnumber(String parentnumber) {
        this.parentnumber = parentnumber;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MemberEntity getParent() {
        return parent;
    }

    public void setParent(MemberEntity parent) {
        this.parent = parent;
    }

    public List<MemberEntity> getChildren() {
        return children;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
