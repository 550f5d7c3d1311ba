package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 公式成员引用的一个维度成员
 */
public class DimMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String longNumber;
    private String name;
    private String dimNumber;
    private String dimShortNumber;
    private String datasetNumber;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public void setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
    }
}
