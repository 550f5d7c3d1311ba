/*
 * Expands one non-leaf row member of the difference analysis sheet into its child rows.
 * beforeExecute lazily builds the model cache, member permission cache and spread container unless
 * a setter supplied them, and the permission cache needs the model cache first. doExecute then
 * checks that the row is collapsed, fetches the permitted child members and inserts them below it.
 * It then updates grouping, style and data through the container, so the in-memory sheet and the
 * page stay in step.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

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
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 展开行子成员的命令
 */
public class ExpandRowChildCommand extends DiffAnalyzeCommand {

    /**
     * Index of the parent row, used both in the sheet and in the spread manager's row member list,
     * so the two must stay aligned.
     */
    private int row;

    /**
     * Passed unchanged to DiffAnalyzeHelper.getMember to choose which members are fetched.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;

    private DiffAnalyzeScheme diffAnalyzeScheme;

    public ExpandRowChildCommand(int row, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        super();
        this.row = row;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Each object is built only when still null, so values injected through the setters are
        // kept.
        if (this.modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        // Built only after the model cache exists, because it needs the business model that
        // matches the sheet's dataset.
        if (this.memberPerm == null && this.modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(), this.modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }

        if (this.spreadContainer == null) {
            spreadContainer = new SpreadContainer(this.formView, formPlugin.getSpreadKey());
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        DiffCellDimMember parentCellDimMember = null;
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Row 0 is excluded, and the row must exist in the member list and hold a non-leaf member;
        // otherwise the command does nothing.
        if (this.row > 0 && rowCellDimMembers != null && rowCellDimMembers.size() > this.row && (parentCellDimMember = rowCellDimMembers.get(row)) != null && !parentCellDimMember.isIsleaf()) {
            // 已是展开状态的，不再执行操作
            StyleCell currentRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
            StyleCell nextRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row + 1, 0);
            // Child rows are indented more than their parent, so a deeper indent on the next row
            // means the row is already expanded. For example, a current indent of 1 and a next
            // indent of 2 returns without changes.
            if (currentRowCell != null && nextRowCell != null && nextRowCell.getTextIndent() > currentRowCell.getTextIndent()) {
                return;
            }
            // Switches the parent's group node to the collapse type, so the node now offers to
            // fold the rows it is about to show.
            spreadContainer.setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(row,
                    0, GroupNodeTypeEnum.COLLAPSE.getIndex(), parentCellDimMember.getDrill(), parentCellDimMember.getTi())));

            String dimNumber = parentCellDimMember.getDimNumber();
            String memNumber = parentCellDimMember.getMemNumber();
            List<Member> cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(),
                    modelCacheHelper, memberPerm, dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);

            // The helper adds the member rows to the in-memory sheet. The returned cells drive the
            // page update, and their count is used as the number of rows inserted.
            List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, cacheMembers, modelCacheHelper);
            if (updateUICells != null && updateUICells.size() > 0) {
                // The page must gain the same number of rows before cell values are written, or
                // the values would land on the rows that were there before.
                spreadContainer.insertRowsBelow(row, updateUICells.size(), false);
                // Clears tags on the new rows across the value columns, from the value-area start
                // up to the real column count.
                spreadContainer.clearRowCellTags3(row, updateUICells.size(), sheet.getValueAreaColStart(), sheet.getRealMaxCols());
                spreadContainer.updateCellValue2(updateUICells);
                // 刷新分组节点类型
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, this.spreadManager.getRowCellDimMembers(), row + 1, updateUICells.size(), spreadManager.getEbook().getSheet(0), true);
                // 设置展开行的字体样式
                spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(
                        Collections.singletonList(
                                new CellArea(row,
                                        0, row + updateUICells.size(), 1)
                        ),
                        new CellStyleInfo().ofF("13px Microsoft YaHei"))
                ));
                // Marks the parent row and the new rows as refreshed, then reloads data only for
                // the rows below the parent, from row + 1 to row + 1 + count.
                new RefreshCellDataCommand(formPlugin).renewRefreshedRows(row, row + updateUICells.size(), true);
                new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(), this.diffAnalyzeScheme, this.spreadManager, false).execute(formPlugin);
                // Locks the first sheet again after the page edits.
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
            } else {
                // Reached when the helper returns no cells, for example because no members were
                // fetched. A localized tip is shown instead of changing the sheet.
                formView.showTipNotification(ResManager.loadKDString("\u5c55\u5f00\u6216\u94bb\u53d6\u7684\u6210\u5458\u6ca1\u6709\u6570\u636e\u6743\u9650\u3002",
                        "DiffAnalyzePlugin_53", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    // region get & set
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Returns this so calls can be chained. It must be called before execute for the value to
     * replace the lazy default.
     */
    public ExpandRowChildCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public ExpandRowChildCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public ExpandRowChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
// endregion

}
