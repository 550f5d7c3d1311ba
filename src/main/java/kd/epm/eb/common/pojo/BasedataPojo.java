package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 基础资料的简要信息：id、名称、编码
 */
public class BasedataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public BasedataPojo(Long id, String name, String number) {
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
