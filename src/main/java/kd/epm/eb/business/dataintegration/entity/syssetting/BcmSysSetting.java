package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 合并报表（BCM）的设置：体系（bcm_model）、映射的维度（bcm_dimension）与视图（组织为合并方案 bcm_cslscheme），及辅助字段的维度、视图
 */
public class BcmSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long model;
    private Long dim;
    private Long view;
    private Long refDim;
    private String refDimNum;
    private Long refView;

    public Long getModel() { return model; }
    public void setModel(Long model) { this.model = model; }
    public Long getDim() { return dim; }
    public void setDim(Long dim) { this.dim = dim; }
    public Long getView() { return view; }
    public void setView(Long view) { this.view = view; }
    public Long getRefDim() { return refDim; }
    public void setRefDim(Long refDim) { this.refDim = refDim; }
    public String getRefDimNum() { return refDimNum; }
    public void setRefDimNum(String refDimNum) { this.refDimNum = refDimNum; }
    public Long getRefView() { return refView; }
    public void setRefView(Long refView) { this.refView = refView; }
}
