/*
 * Collapses one row header in the difference-analysis sheet by removing the contiguous run of
 * following rows whose indent is deeper than its own. The row member list, the server-side sheet
 * and the client spread container are trimmed with the same descending row list. The record of
 * already-refreshed rows is then adjusted through RefreshCellDataCommand. Finally the parent row's
 * group node is reset to expandable, or to none for a leaf, and it keeps the member's drill and ti
 * values.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class CollapseRowChildCommand extends DiffAnalyzeCommand {
    private int row;
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private SpreadContainer spreadContainer = null;
    public CollapseRowChildCommand(int row, IDiffAnalyzeSpreadManager spreadManager,
                                   SpreadContainer spreadContainer) {
        this.row = row;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
    }
    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        if (spreadContainer == null) {
            // Builds a container from the bound view and spread key when the caller did not
            // provide one.
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
    }
    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // 1.0 操作的数据对象
        // a. 行维度成员
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        // b. 活动sheet
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Row 0 and rows outside the member list are ignored.
        if (row <= 0 || rowCellDimMembers == null || rowCellDimMembers.size() <= row) {
            return;
        }
        // 2.0 当前行维度样式
        StyleCell parentStyleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
        // 当前行维度成员
        DiffCellDimMember parentCellDimMember = rowCellDimMembers.get(row);
        if (parentStyleCell == null || parentCellDimMember == null) {
            return;
        }
        int parentIndent = parentStyleCell.getTextIndent();
        int size = rowCellDimMembers.size();
        List<Integer> rowIndexes = new LinkedList<>();
        // Unlike the column case, children are single rows, so the scan steps by one and stops at
        // the first row that is missing or not deeper. With a parent at row 2 (indent 1) and rows
        // 3 to 5 at indent 2, 2 and 1, only rows 3 and 4 are removed.
        for (int i = row + 1; i < size; i++) {
            DiffCellDimMember cellDimMember = rowCellDimMembers.get(i);
            StyleCell styleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, i, 0);
            if (cellDimMember == null || styleCell == null) {
                break;
            }
            if (styleCell.getTextIndent() <= parentIndent) {
                break;
            }
            rowIndexes.add(i);
        }
        if (rowIndexes.size() > 0) {
            // Removing from the bottom up keeps the remaining indexes correct as rows disappear.
            Collections.reverse(rowIndexes);
            for (Integer r : rowIndexes) {
                rowCellDimMembers.remove(r.intValue());
                sheet.delRow(r);
            }

            getSpreadContainer().deleteRowCol(rowIndexes, null);
            // 更新已刷新行记录
            RefreshCellDataCommand refreshCellDataCommand = new RefreshCellDataCommand(formPlugin);
            // The span passed starts at the parent row and reaches as many rows below it as were
            // removed, so the refreshed-row bookkeeping matches the shortened sheet.
            refreshCellDataCommand.renewRefreshedRows(row, row+rowIndexes.size(), false);
        }
        // 设置分组
        getSpreadContainer().setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(row, 0,
                parentCellDimMember.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex()
                , parentCellDimMember.getDrill(), parentCellDimMember.getTi())));
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public CollapseRowChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
