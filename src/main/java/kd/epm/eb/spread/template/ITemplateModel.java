package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.PartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 预算报表模板模型：基本信息、页面维、隐藏维、维度视图、切片及固定表的数据区域
 */
public interface ITemplateModel extends Serializable {

    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    void setModelId(Long modelId);

    List<IPageDimensionEntry> getPagemembentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    void addViewpointmembentry(IViewPointDimensionEntry entry);

    /** 维度编码（或 维度编码_区域标识）到维度视图 id */
    Map<String, Long> getDimemsionViews();

    PartitionSetting getPartitionSetting();

    /** 固定表的数据区域 */
    List<IMultiAreaSetting> getAreaRanges();

    /** 按区域范围（如 A1:D10）取数据区域，没有时为 null */
    IMultiAreaSetting getAreaRangeByArea(String area);
}
