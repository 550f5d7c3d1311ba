package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 集成方案的基本信息：编码、名称、方向（输入/输出）、方案类型（源系统）、是否启用
 */
public class IntegrationSchemeBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;
    private Boolean status;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DataIntegrationType getIntegrationType() { return integrationType; }
    public void setIntegrationType(DataIntegrationType integrationType) { this.integrationType = integrationType; }
    public IntegrationSchemeType getSchemeType() { return schemeType; }
    public void setSchemeType(IntegrationSchemeType schemeType) { this.schemeType = schemeType; }
    public Boolean getStatus() { return status; }
    public void setStatus(Boolean status) { this.status = status; }
}
