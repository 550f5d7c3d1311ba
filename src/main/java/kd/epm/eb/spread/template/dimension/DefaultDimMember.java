package kd.epm.eb.spread.template.dimension;

import java.beans.ConstructorProperties;

/**
 * 模板中选定的维度成员及其范围
 */
public class DefaultDimMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;
    private final int scope;

    @ConstructorProperties({"id", "name", "number", "scope"})
    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getScope() {
        return scope;
    }
}
