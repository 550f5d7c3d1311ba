/*
 * Collapses one column header in the difference-analysis sheet by removing the contiguous run of
 * deeper-indented column blocks to its right. Each analysed member occupies a block of columns
 * whose width equals the scheme's column count. The command updates the manager's column member
 * list, the server-side sheet and the client spread container with the same descending index list,
 * so all three stay aligned. It then marks the header's group node as expandable, or as having no
 * node if the member is a leaf.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class CollapseColChildCommand extends DiffAnalyzeCommand {
    /**
     * Sheet column of the header being collapsed; row 0 holds the column headers.
     */
    private int index;
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private SpreadContainer spreadContainer = null;
    private DiffAnalyzeScheme diffAnalyzeScheme;
    public CollapseColChildCommand(int index, IDiffAnalyzeSpreadManager spreadManager,
                                   SpreadContainer spreadContainer, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.index = index;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }
    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // If no container was supplied, one is built from the view and spread key that
        // super.beforeExecute has just bound.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
        // The scheme is pushed into the manager so that doExecute reads its analysis columns from
        // the current configuration.
        if (diffAnalyzeScheme!=null && spreadManager!=null) {
            spreadManager.setDiffAnalyzeScheme(diffAnalyzeScheme);
        }
    }
    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // 1.0 操作的数据对象
        // a. 列维度成员
        List<DiffCellDimMember> cellDimMembers = spreadManager.getColCellDimMembers();
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> schemeColumns = spreadManager.getDiffAnalyzeScheme().getAnalyzeColumns();
        // Width of one member block: each column member is repeated once per scheme analysis
        // column.
        int schemeColSize = schemeColumns.size();
        // b. 活动sheet
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Column 0 and positions past the member list are ignored.
        if (index <= 0 || cellDimMembers == null || cellDimMembers.size() <= index) {
            return;
        }
        // 2.0 当前列维度样式
        StyleCell parentStyleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, 0, index);
        // 当前列维度成员
        DiffCellDimMember parentCellDimMember = cellDimMembers.get(index);
        if (parentStyleCell == null || parentCellDimMember == null) {
            return;
        }
        int parentIndent = parentStyleCell.getTextIndent();
        int size = cellDimMembers.size();
        List<Integer> indexes = new LinkedList<>();
        // 按方案列数为步长，收集缩进大于当前列的下级列
        for (int i = index + schemeColSize; i < size && i < sheet.getRealMaxCols(); i += schemeColSize) {
            DiffCellDimMember cellDimMember = cellDimMembers.get(i);
            StyleCell styleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, 0, i);
            if (cellDimMember == null || styleCell == null) {
                break;
            }
            // The first block whose indent is not deeper than the parent's is a sibling or an
            // ancestor, so it ends the collapsed subtree.
            if (styleCell.getTextIndent() <= parentIndent) {
                break;
            }
            // The whole block is queued, so a child at column 4 with 3 scheme columns removes
            // columns 4, 5 and 6.
            for (int j = 0; j < schemeColSize; j++) {
                indexes.add(i + j);
            }
        }
        if (indexes.size() > 0) {
            // Deleting from the highest index down keeps the lower indexes valid while the list
            // and sheet shrink.
            Collections.reverse(indexes);
            for (Integer i : indexes) {
                cellDimMembers.remove(i.intValue());
                sheet.delColumn(i);
            }
            // The client spread receives the same descending list so its columns match the sheet.
            getSpreadContainer().deleteRowCol(null, indexes);
        }
        // 设置分组
        getSpreadContainer().setGroupColNode(Collections.singletonList(CellGroupNodeInfo.ofSmallRadix(0, index,
                parentCellDimMember.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex()
                , 0, true)));
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public CollapseColChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
