package kd.epm.eb.spread.template.dimension;

import java.beans.ConstructorProperties;

/**
 * 模板使用的维度
 */
public class DefaultDimension implements IDimension {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;
    private final int dseq;
    private final String memberModel;

    @ConstructorProperties({"id", "name", "number", "dseq", "memberModel"})
    public DefaultDimension(Long id, String name, String number, int dseq, String memberModel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
        this.memberModel = memberModel;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public int getDSeq() {
        return dseq;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }
}
