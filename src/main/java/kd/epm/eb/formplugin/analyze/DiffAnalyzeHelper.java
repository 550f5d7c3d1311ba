package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DrillTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 差异分析表格的成员行列：取有权限的成员，插入成员行、列，刷新分组节点
 */
public class DiffAnalyzeHelper {

    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        return sheet.getECellNotAdd(row, col);
    }

    /** 视图中编码为 number 的成员，无权限时为 null */
    public static Member getMember(IModelCacheHelper modelCache, IMemberPermCache memberPerm, String dimNumber,
                                   Long viewId, String number) {
        Member member = modelCache.getMember(dimNumber, viewId, number);
        return member != null && memberPerm != null && memberPerm.isNoperm(dimNumber, number) ? null : member;
    }

    /** 维度视图中有权限的成员 */
    public static List<Member> getMembers(long datasetId, IModelCacheHelper modelCache, IMemberPermCache memberPerm,
                                          Long viewId, String dimNumber) {
        return permitted(datasetId, modelCache, memberPerm, dimNumber, modelCache.getMembers(viewId, dimNumber));
    }

    /** 成员 memNumber 按范围 range（RangeEnum）取到的有权限的成员 */
    public static List<Member> getMember(long datasetId, IModelCacheHelper modelCache, IMemberPermCache memberPerm,
                                         String dimNumber, Long viewId, String memNumber, int range) {
        return permitted(datasetId, modelCache, memberPerm, dimNumber,
                modelCache.getMember(dimNumber, viewId, memNumber, range));
    }

    /** 数据集有该维度时，有权限的成员 */
    private static List<Member> permitted(long datasetId, IModelCacheHelper modelCache, IMemberPermCache memberPerm,
                                          String dimNumber, List<Member> members) {
        List<Dimension> datasetDims = modelCache.getDimensionList(datasetId);
        if (members == null || (!datasetDims.isEmpty()
                && datasetDims.stream().noneMatch(d -> d.getNumber().equals(dimNumber)))) {
            return new ArrayList<>(0);
        }
        return members.stream().filter(m -> memberPerm == null || !memberPerm.isNoperm(dimNumber, m.getNumber()))
                .collect(Collectors.toList());
    }

    /** 在 row 行下插入成员行（缩进比 row 多一级）；同维度为下级，不同维度为钻取。返回新的成员单元格 */
    public static List<ECell> insertMemberRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer,
                                               int row, List<Member> members, IModelCacheHelper modelCache) {
        List<ECell> cells = new ArrayList<>(members == null ? 0 : members.size());
        if (members == null || members.isEmpty()) {
            return cells;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<DiffCellDimMember> rowMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember parent = row < rowMembers.size() ? rowMembers.get(row) : null;
        ECell parentCell = sheet.getECellNotAdd(row, 0);
        int indent = parentCell == null || parent == null ? 0 : parentCell.getTextIndent() + 1;
        sheet.insertRows(row + 1, members.size());
        for (int k = 0; k < members.size(); k++) {
            Member m = members.get(k);
            String dimNumber = m.getDimension().getNumber();
            boolean sameDim = parent != null && parent.getDimNumber().equals(dimNumber);
            DiffCellDimMember member = new DiffCellDimMember(dimNumber, m.getNumber(), m.isLeaf(),
                    parent == null || sameDim ? DrillTypeEnum.NONE.getIndex() : DrillTypeEnum.DEFAULT.getIndex(), indent,
                    sameDim ? parent : null, sameDim ? parent.getUpperDimParent() : parent);
            rowMembers.add(row + 1 + k, member);
            ECell cell = sheet.getECell(row + 1 + k, 0);
            DiffAnalyzeSpreadManager.setMemberCell(cell, dimNumber, m.getNumber(), m.getName(), indent);
            cell.setUserObject("simplename", m.getSimpleName());
            cells.add(cell);
        }
        return cells;
    }

    /**
     * 在 index 列所在成员的各分析列后插入成员列（每个成员占方案的分析列数个列，合并，缩进多一级）。
     * scopeMemberIds 为列成员范围内的成员，其中没有下级的成员按叶子看待。返回新的表头单元格
     */
    public static List<ECell> insertMemberCols(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer,
                                               int index, List<Member> members, IModelCacheHelper modelCache,
                                               Set<Long> scopeMemberIds, int range) {
        List<ECell> cells = new ArrayList<>(16);
        if (members == null || members.isEmpty()) {
            return cells;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = spreadManager.getDiffAnalyzeScheme().getAnalyzeColumns();
        int cnt = columns.size();
        ECell parentCell = sheet.getECellNotAdd(0, index);
        int indent = parentCell == null ? 1 : parentCell.getTextIndent() + 1;
        int at = index + cnt;
        sheet.insertColumns(at, members.size() * cnt);
        for (int k = 0; k < members.size(); k++) {
            Member m = members.get(k);
            int col = at + k * cnt;
            boolean leaf = m.isLeaf() || (scopeMemberIds != null
                    && m.getChildren().stream().noneMatch(child -> scopeMemberIds.contains(child.getId())));
            DiffCellDimMember member = new DiffCellDimMember(m.getDimension().getNumber(), m.getNumber(), leaf,
                    DrillTypeEnum.NONE.getIndex(), indent, null, null);
            ECell cell = sheet.getECell(0, col);
            DiffAnalyzeSpreadManager.setMemberCell(cell, m.getDimension().getNumber(), m.getNumber(), m.getName(), indent);
            cell.setSpanInfo(new ESpanInfo(0, col, 1, cnt));
            cells.add(cell);
            for (int j = 0; j < cnt; j++) {
                ECell head = sheet.getECell(spreadManager.getValueRowStart() - 1, col + j);
                head.setValue(columns.get(j).getName());
                cells.add(head);
                spreadManager.getColCellDimMembers().add(col + j, member);
            }
        }
        return cells;
    }

    /** 刷新整表行、列上的分组节点 */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, IDiffAnalyzeSpreadManager spreadManager) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<DiffCellDimMember> rows = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> cols = spreadManager.getColCellDimMembers();
        List<CellGroupNodeInfo> nodes = new ArrayList<>(16);
        nodes.addAll(groupNodes(rows, 0, rows.size(), sheet, true));
        nodes.addAll(groupNodes(cols, 1, cols.size(), sheet, false));
        spreadContainer.setGroupColNode(nodes);
    }

    /** 刷新从 start 起 count 个成员行（列时为 count 个成员）的分组节点 */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, List<DiffCellDimMember> cellDimMembers,
                                            int start, int count, ISheet sheet, boolean isRow) {
        int end = start;
        for (int i = 0; i < count && end < cellDimMembers.size(); i++) {
            end = nextIndex(cellDimMembers, end, isRow);
        }
        spreadContainer.setGroupColNode(groupNodes(cellDimMembers, start, end, sheet, isRow));
    }

    private static List<CellGroupNodeInfo> groupNodes(List<DiffCellDimMember> members, int start, int end,
                                                      ISheet sheet, boolean isRow) {
        if (members.isEmpty()) {
            return Collections.emptyList();
        }
        List<CellGroupNodeInfo> nodes = new ArrayList<>(16);
        for (int i = start; i < end && i < members.size(); i = nextIndex(members, i, isRow)) {
            DiffCellDimMember member = members.get(i);
            ECell cell = isRow ? sheet.getECellNotAdd(i, 0) : sheet.getECellNotAdd(0, i);
            if (member == null || cell == null) {
                continue;
            }
            int next = nextIndex(members, i, isRow);
            ECell nextCell = isRow ? sheet.getECellNotAdd(next, 0) : sheet.getECellNotAdd(0, next);
            int type = member.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex()
                    : nextCell != null && nextCell.getTextIndent() > cell.getTextIndent()
                    ? GroupNodeTypeEnum.COLLAPSE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex();
            nodes.add(isRow ? new CellGroupNodeInfo(i, 0, type, member.getDrill(), member.getTi())
                    : CellGroupNodeInfo.ofSmallRadix(0, i, type, member.getTi(), true));
        }
        return nodes;
    }

    /** 下一行；列时为下一个成员（跳过同一成员的各分析列） */
    private static int nextIndex(List<DiffCellDimMember> members, int i, boolean isRow) {
        int next = i + 1;
        while (!isRow && next < members.size() && members.get(next) == members.get(i)) {
            next++;
        }
        return next;
    }
}
