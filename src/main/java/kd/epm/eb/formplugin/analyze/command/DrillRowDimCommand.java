/*
 * Inserts the members found for a dimension member below a given row of the difference-analysis
 * sheet and refreshes only those new rows. beforeExecute lazily builds the model cache, permission
 * cache and spread container and shares the caches with the spread manager; doExecute reads them
 * through the getters. doExecute marks the clicked row's group node as collapsed, asks
 * DiffAnalyzeHelper for the member cells, and inserts matching rows in the spread control. It then
 * restores group shapes and reruns the cell data refresh for the inserted range before locking the
 * sheet again.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DrillTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 钻取行成员命令
 */
public class DrillRowDimCommand extends DiffAnalyzeCommand {

    private int row;
    private String dimNumber;
    private String memNumber;
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    private DiffAnalyzeScheme diffAnalyzeScheme;

    public DrillRowDimCommand(int row, String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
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
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (dimNumber != null && memNumber != null) {
            // The row's current member decides the group node drawn at column 0; when it is null
            // no node is set, but the expansion still runs.
            DiffCellDimMember parentCellDimMember = spreadManager.getRowCellDimMembers().get(row);
            if(parentCellDimMember != null) {
                // 是否为钻取行
                boolean isDrill = !parentCellDimMember.getDimNumber().equals(dimNumber);
                getSpreadContainer().setGroupColNode(Collections.singletonList(
                    new CellGroupNodeInfo(row, 0, GroupNodeTypeEnum.COLLAPSE.getIndex(),
                            isDrill ? DrillTypeEnum.DEFAULT.getIndex() : DrillTypeEnum.NONE.getIndex(), parentCellDimMember.getTi())));
            }
            // 获取维度成员数据
            List<Member> cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber,spreadManager.getDimemsionViews().get(dimNumber), memNumber,
                range);
            // insertMemberRows works on the spread manager's sheet; the size of the returned cell
            // list is used as the number of inserted rows everywhere below.
            List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, cacheMembers, modelCacheHelper);
            if (updateUICells != null && updateUICells.size() > 0) {
                // Rows go in directly below the clicked row; for example, row 3 with 4 cells adds
                // rows 4 to 7.
                spreadContainer.insertRowsBelow(row, updateUICells.size(), true);
                spreadContainer.updateCellValue2(updateUICells);
                // 补充组合形状
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1, updateUICells.size(),spreadManager.getEbook().getSheet(0), true);
                // Called with the clicked row and row plus the inserted count, for example 3 and
                // 7, ahead of the data refresh for the new rows.
                new RefreshCellDataCommand(formPlugin).renewRefreshedRows(row, row + updateUICells.size(), true);
                // 数据刷新
                new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(), diffAnalyzeScheme, spreadManager, false).execute(formPlugin);
                // The lock is reapplied last, after rows were inserted and values written.
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
            }else {
                // Shown when no cells come back, for example when the lookup yields no members for
                // this user.
                formView.showTipNotification(ResManager.loadKDString("展开或钻取的成员没有数据权限。", "DiffAnalyzePlugin_53", "epm-eb-formplugin"));
            }
        }
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setting a cache or container before execution keeps beforeExecute from building its own.
     */
    public DrillRowDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillRowDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public DrillRowDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
