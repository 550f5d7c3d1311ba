package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * 维度的属性
 */
public class PropertyObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    public PropertyObj(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
