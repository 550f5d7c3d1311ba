package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 维度的自定义属性（eb_customproperty）。
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long dimensionId;
    private int dseq;

    public CustomProperty() {
    }

    public CustomProperty(Long id, String number, String name, Long dimensionId, int dseq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimensionId = dimensionId;
        this.dseq = dseq;
    }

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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
