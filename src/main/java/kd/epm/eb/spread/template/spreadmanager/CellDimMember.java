package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;

/**
 * 报表单元格所在行（列）切片上的维度成员；partition 为所在数据区域的标识。
 */
public class CellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private String memNumber;

    private String partition;

    public CellDimMember() {
    }

    public CellDimMember(String dimNumber, String memNumber, String partition) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.partition = partition;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }
}
