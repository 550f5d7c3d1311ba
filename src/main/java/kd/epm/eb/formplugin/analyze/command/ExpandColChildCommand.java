/*
 * Expands a non-leaf column header member into its child members, inserting a block of columns per
 * child after the parent's block. Each member in header row 0 spans as many columns as the scheme
 * has analysis columns, so doExecute steps through columns in multiples of that count.
 * beforeExecute lazily prepares the model cache, permission cache and spread container and sets
 * the scheme on the spread manager. doExecute stops if the parent is already expanded, looks up
 * members and narrows them to any scope set by a header cell to the left. It then inserts and
 * fills the new columns, restores group shapes and merges, refreshes data and locks the sheet
 * again.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 展开列子维度成员命令
 */
public class ExpandColChildCommand extends DiffAnalyzeCommand {

    /**
     * Column of the parent member in the header row; column 0 is never expanded.
     */
    private int index;
    /**
     * Member range passed both to the lookup and to insertMemberCols.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    private DiffAnalyzeScheme diffAnalyzeScheme;

    public ExpandColChildCommand(int index, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.index = index;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),
                    modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
        // Unlike the drill commands, the caches are not handed to the spread manager here; only
        // the scheme is set, and only when both it and the manager exist.
        if (diffAnalyzeScheme != null && spreadManager != null) {
            spreadManager.setDiffAnalyzeScheme(diffAnalyzeScheme);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        DiffCellDimMember parentCellDimMember = null;
        List<DiffCellDimMember> cellDimMembers = spreadManager.getColCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Number of analysis columns each member occupies; with 3, a member at column 1 covers
        // columns 1 to 3 and the next member starts at 4.
        int cnt = diffAnalyzeScheme.getAnalyzeColumns().size();
        // Column 0 is excluded and the index must lie within the column member list; leaf members
        // have nothing to expand.
        if (index > 0 && cellDimMembers != null && cellDimMembers.size() > index) {
            if ((parentCellDimMember = cellDimMembers.get(index)) != null && !parentCellDimMember.isIsleaf()) {
                // 如果已经展开过子集,则不进行展开操作
                StyleCell currentCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet,0, index);
                // The next member block starts at index + cnt, and a deeper text indent there
                // means children were inserted already. With cnt 3 and index 1, column 4 is
                // compared with column 1.
                StyleCell nextCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet,0, index + cnt);
                if (currentCell != null && nextCell != null && nextCell.getTextIndent() > currentCell.getTextIndent()) {
                    return;
                }

                // The parent header is marked collapsed before the lookup, so it changes even when
                // no children are found and the tip is shown.
                spreadContainer
                        .setGroupColNode(Collections.singletonList(CellGroupNodeInfo.ofSmallRadix(0, index, GroupNodeTypeEnum.COLLAPSE.getIndex(), parentCellDimMember.getTi(), true)));
                String dimNumber = parentCellDimMember.getDimNumber();
                String memNumber = parentCellDimMember.getMemNumber();
                Long viewId = spreadManager.getDimemsionViews().get(dimNumber);
                // 获取维度成员数据
                List<Member> members = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), modelCacheHelper, memberPerm, dimNumber,viewId, memNumber, range);
                // The nearest header cell on the left that carries both a scope and a member
                // number limits which members may appear.
                ECell scopeCell = getScopeCell(sheet, index);
                Set<Long> scopeMemberIds = null;
                int scopeMemberRange = range;
                if (scopeCell != null) {
                    String rootNumber = (String) scopeCell.getUserObject("memnumber");
                    // The scope user object is parsed from its string form, so a non-numeric value
                    // throws NumberFormatException.
                    int rootNumberScope = Integer.parseInt(scopeCell.getUserObject("scope") + "");
                    // All members under the scope root with the scope's range are fetched.
                    // Children are kept only if their ids are among them, and they keep their
                    // lookup order.
                    List<Member> allMembers = getModelCacheHelper().getMember(dimNumber, viewId, rootNumber, rootNumberScope);
                    Set<Long> allMemberIds = allMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
                    // 过滤
                    members = members.stream().filter(x -> allMemberIds.contains(x.getId())).collect(Collectors.toList());
                    scopeMemberIds = allMemberIds;
                    scopeMemberRange = rootNumberScope;
                }
                // insertMemberCols receives the scope ids (null without a scope cell) and the
                // command's own range, and returns every cell to write, with the header cells in
                // row 0.
                List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberCols(spreadManager, spreadContainer, index, members, modelCacheHelper, scopeMemberIds, range);
                if (updateUICells != null && updateUICells.size() > 0) {
                    // Only row-0 cells stand for members; each one adds cnt columns.
                    List<ECell> memberCells = updateUICells.stream().filter(e -> e.getRow() == 0).collect(Collectors.toList());
                    // Columns are inserted after the parent's last column, index + cnt - 1. For
                    // example, index 1, cnt 3 and 2 children insert 6 columns after column 3, that
                    // is, columns 4 to 9.
                    spreadContainer.insertColsAfter(index + cnt - 1, memberCells.size() * cnt, false);
                    spreadContainer.updateCellValue2(updateUICells);
                    // The whole header row is restyled, centered with a fixed font, across
                    // sheet.getMaxColumnCount() columns, which covers the new headers too.
                    spreadContainer.setCellStyle(
                            Collections.singletonList(new AreasStyle(Collections.singletonList(new CellArea(0, 0, 1, sheet.getMaxColumnCount())),
                                    new CellStyleInfo().ofHa(HorizontalAlignEnum.Center).ofF("13px Microsoft YaHei"))));

                    // Starts at the first child's block and advances by cnt per member, giving 4
                    // and then 7 in the example above; group node types are refreshed one column
                    // at a time.
                    int groupNodeIndex = index + cnt;
                    List<CellArea> cellAreas = new ArrayList<>(16);
                    // 合并单元格
                    for (ECell memberCell : memberCells) {
                        // 补充组合形状
                        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getColCellDimMembers(), groupNodeIndex, 1,spreadManager.getEbook().getSheet(0),
                            false);
                        groupNodeIndex += cnt;
                        ESpanInfo spanInfo;
                        // Cells with span info add a merged area, and setSpan applies them all in
                        // one call after the loop.
                        if ((spanInfo = memberCell.getSpanInfo()) != null) {
                            cellAreas.add(new CellArea(spanInfo.getRow(), spanInfo.getCol(), spanInfo.getRowcount(), spanInfo.getColcount()));
                        }
                    }
                    spreadContainer.setSpan(cellAreas);
                    // Data is refreshed through the plugin only after values, styles and spans are
                    // in place, and then the sheet is locked again.
                    formPlugin.refreshCellData();
                    spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                } else {
                    // Shown when no cells come back, including when every child was filtered out
                    // by the scope.
                    formView.showTipNotification(ResManager.loadKDString("展开或钻取的成员没有数据权限。", "DiffAnalyzePlugin_53", "epm-eb-formplugin"));
                }
            }
        }
    }

    /**
     * Scans header row 0 from index leftwards down to column 1 and returns the nearest cell with
     * both scope and memnumber user objects. Returns null if the sheet is null or no such cell is
     * found, and column 0 is never checked.
     */
    private ECell getScopeCell(ISheet sheet, int index) {
        ECell eCell = null;
        if (sheet != null) {
            for (int i = index; i > 0; i--) {
                eCell = sheet.getECellNotAdd(0, i);
                if (eCell != null && eCell.getUserObject("scope") != null && eCell.getUserObject("memnumber") != null) {
                    return eCell;
                }
            }
        }
        return null;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setters return this for chaining; a value set before execution is not replaced by
     * beforeExecute.
     */
    public ExpandColChildCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public ExpandColChildCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public ExpandColChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
