package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * 维度管理界面当前的体系（epm_model）。
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public ModelInfo() {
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
}
