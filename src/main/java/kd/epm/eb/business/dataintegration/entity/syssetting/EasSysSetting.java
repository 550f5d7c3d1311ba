package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * EAS（及经集成云读取的外部系统）的设置：集成对象（isc_metadata_schema）、映射的业务字段、辅助业务字段；
 * 使用多个业务字段（useMulBizField）时业务字段按映射的每一行填写
 */
public class EasSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long obj;
    private String bizField;
    private String refBizField;

    public Long getObj() { return obj; }
    public void setObj(Long obj) { this.obj = obj; }
    public String getBizField() { return bizField; }
    public void setBizField(String bizField) { this.bizField = bizField; }
    public String getRefBizField() { return refBizField; }
    public void setRefBizField(String refBizField) { this.refBizField = refBizField; }
}
