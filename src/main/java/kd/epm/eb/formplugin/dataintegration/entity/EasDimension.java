package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * EAS 体系的一个维度与其对应的本系统维度（编码、名称）
 */
public class EasDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String srcNumber;
    private final String srcName;
    private final String dimNumber;
    private final String dimName;

    public EasDimension(String srcNumber, String srcName, String dimNumber, String dimName) {
        this.srcNumber = srcNumber;
        this.srcName = srcName;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
    }

    public String getSrcNumber() { return srcNumber; }
    public String getSrcName() { return srcName; }
    public String getDimNumber() { return dimNumber; }
    public String getDimName() { return dimName; }
}
