package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 总账（GL）的设置：映射的业务字段（GlBizFieldType 的字段标识）及其对象（科目为科目表、期间为期间类型、核算维度为核算项目类型的 id），
 * 组织取成员的组织视图（costView）；辅助字段的同样三项
 */
public class GlSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private String bizField;
    private Long glObj;
    private Long costView;
    private String refBizField;
    private Long refGlObj;
    private Long refCostView;

    public String getBizField() { return bizField; }
    public void setBizField(String bizField) { this.bizField = bizField; }
    public Long getGlObj() { return glObj; }
    public void setGlObj(Long glObj) { this.glObj = glObj; }
    public Long getCostView() { return costView; }
    public void setCostView(Long costView) { this.costView = costView; }
    public String getRefBizField() { return refBizField; }
    public void setRefBizField(String refBizField) { this.refBizField = refBizField; }
    public Long getRefGlObj() { return refGlObj; }
    public void setRefGlObj(Long refGlObj) { this.refGlObj = refGlObj; }
    public Long getRefCostView() { return refCostView; }
    public void setRefCostView(Long refCostView) { this.refCostView = refCostView; }
}
