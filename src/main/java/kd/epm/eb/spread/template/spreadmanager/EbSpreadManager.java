package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 按模板排布的报表表格（同报表引出）：第 0 行为列头，自 B 列起每列一个列切片成员组合；自第 1 行起每行一个行切片成员
 * 组合，其后为浮动区域的行。数据区域为模板的区域范围。
 */
public class EbSpreadManager implements IEbSpreadManager {

    private static final long serialVersionUID = 1L;

    /** 第 1 行（B 列）起各行（列）的维度编码到成员编码 */
    private final List<Map<String, String>> rowMembers;
    private final List<Map<String, String>> colMembers;
    private final List<IMultiAreaSetting> areaRanges;
    private final Map<String, Long> dimemsionViews;

    public EbSpreadManager(ITemplateModel template, IModelCacheHelper modelCache) {
        dimemsionViews = new HashMap<>(template.getDimemsionViews());
        areaRanges = new ArrayList<>(template.getAreaRanges());
        rowMembers = combine(modelCache, dimemsionViews, template.getPartitionSetting().getRowPartition());
        colMembers = combine(modelCache, dimemsionViews, template.getPartitionSetting().getColPartition());
    }

    /** 切片上各维度成员（按范围展开，用模板的维度视图）的组合，依切片顺序 */
    private static List<Map<String, String>> combine(IModelCacheHelper modelCache, Map<String, Long> views,
                                                     List<RowColPartition> partitions) {
        List<Map<String, String>> result = new ArrayList<>(16);
        for (RowColPartition partition : partitions) {
            Map<String, List<String>> dims = new LinkedHashMap<>(4);
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dim = entry.getDimension().getNumber();
                for (IDimensionMember member : entry.getMembers()) {
                    for (Member m : modelCache.getMember(dim, views.get(dim), member.getNumber(), member.getScope())) {
                        dims.computeIfAbsent(dim, k -> new ArrayList<>(8)).add(m.getNumber());
                    }
                }
            }
            for (IMetricDimMmeber metric : partition.getMetricDimMmebers()) {
                dims.computeIfAbsent(metric.getDimnumber(), k -> new ArrayList<>(4)).add(metric.getNumber());
            }
            result.addAll(CommonServiceHelper.buildDescartes(dims));
        }
        return result;
    }

    /** 第 1 行起各行的成员（浮动区域的行由取数时加在后面） */
    public List<Map<String, String>> getRowMembers() {
        return rowMembers;
    }

    /** B 列起各列的成员 */
    public List<Map<String, String>> getColMembers() {
        return colMembers;
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        MultiAreaManager area = area(row, col);
        return area == null ? null : new AreaInfo(area);
    }

    /** 含该单元格的数据区域；行或列为 -1 时只看另一个 */
    private MultiAreaManager area(int row, int col) {
        for (IMultiAreaSetting setting : areaRanges) {
            String[] range = setting.getAreaRange().split(":");
            Point start = ExcelUtils.pos2Point(range[0]);
            Point end = ExcelUtils.pos2Point(range[range.length - 1]);
            if ((row < 0 || row >= start.y && row <= end.y) && (col < 0 || col >= start.x && col <= end.x)) {
                return new MultiAreaManager(setting);
            }
        }
        return null;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return cellDimMembers(rowMembers, row, row, -1);
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return cellDimMembers(colMembers, col, -1, col);
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    /** 第 index 行（列）的成员，所在数据区域的标识为其分区 */
    private Map<String, CellDimMember> cellDimMembers(List<Map<String, String>> members, int index, int row, int col) {
        if (index < 1 || index > members.size()) {
            return Collections.emptyMap();
        }
        MultiAreaManager area = area(row, col);
        Map<String, CellDimMember> result = new HashMap<>(8);
        members.get(index - 1).forEach((dim, number) ->
                result.put(dim, new CellDimMember(dim, number, area == null ? null : area.getAreaIndex())));
        return result;
    }
}
