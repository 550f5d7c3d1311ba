package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 自定义属性的属性值（eb_custompropertyvalue）；长编码为 属性编码!属性值编码。
 */
public class CustomPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int dseq;
    private CustomProperty prop;

    public CustomPropertyValue() {
    }

    public CustomPropertyValue(Long id, String number, String name, int dseq, CustomProperty prop) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dseq = dseq;
        this.prop = prop;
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }

    public String getLongNumber() {
        return prop == null ? number : prop.getNumber() + "!" + number;
    }
}
