package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.PartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 固定表模板模型：基本信息、页面维、隐藏维、维度视图、切片及数据区域
 */
public class FixTemplateModel implements ITemplateModel {

    private static final long serialVersionUID = 1L;

    private BgTemplate templateBaseInfo;
    private Long modelId;
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>(8);
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>(8);
    private final Map<String, Long> dimemsionViews = new HashMap<>(8);
    private final PartitionSetting partitionSetting = new PartitionSetting();
    private final List<IMultiAreaSetting> areaRanges = new ArrayList<>(4);

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    /** 同一维度的隐藏维只保留一个 */
    @Override
    public void addViewpointmembentry(IViewPointDimensionEntry entry) {
        viewpointmembentry.removeIf(e -> e.getDimension().getNumber().equals(entry.getDimension().getNumber()));
        viewpointmembentry.add(entry);
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public PartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    @Override
    public IMultiAreaSetting getAreaRangeByArea(String area) {
        for (IMultiAreaSetting setting : areaRanges) {
            if (setting.getAreaRange() != null && setting.getAreaRange().equals(area)) {
                return setting;
            }
        }
        return null;
    }
}
