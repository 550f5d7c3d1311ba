package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 本系统（EB）的设置：映射的维度、视图、数据集，及辅助字段的维度、视图、数据集
 */
public class EbSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long dim;
    private Long view;
    private Long dataset;
    private Long refDim;
    private String refDimNumb;
    private Long refView;
    private Long refDataset;

    public Long getDim() { return dim; }
    public void setDim(Long dim) { this.dim = dim; }
    public Long getView() { return view; }
    public void setView(Long view) { this.view = view; }
    public Long getDataset() { return dataset; }
    public void setDataset(Long dataset) { this.dataset = dataset; }
    public Long getRefDim() { return refDim; }
    public void setRefDim(Long refDim) { this.refDim = refDim; }
    public String getRefDimNumb() { return refDimNumb; }
    public void setRefDimNumb(String refDimNumb) { this.refDimNumb = refDimNumb; }
    public Long getRefView() { return refView; }
    public void setRefView(Long refView) { this.refView = refView; }
    public Long getRefDataset() { return refDataset; }
    public void setRefDataset(Long refDataset) { this.refDataset = refDataset; }
}
