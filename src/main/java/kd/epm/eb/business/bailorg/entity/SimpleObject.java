package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;

/**
 * 简单基础资料对象：id、名称、编码
 */
public class SimpleObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
