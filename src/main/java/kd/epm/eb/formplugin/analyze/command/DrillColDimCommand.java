/*
 * Replaces every column of the difference-analysis sheet after the first with the members reached
 * by drilling a column dimension member up or down, then rebuilds the spread control from the
 * serialized workbook. beforeExecute fills in the model cache, the member permission cache and the
 * spread container only where they are still null, and hands the first two to the shared spread
 * manager, so values injected through the setters before execution are kept. doExecute looks up
 * the target members through DiffAnalyzeHelper, rewrites the column dimension and rebuilds the
 * column partition. It then clears the refreshed rows and sends the new sheet JSON, freeze, lock
 * and group-node state to the spread control. When the lookup returns nothing, the sheet is left
 * untouched and only a tip is shown.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 列维度钻取命令
 */
public class DrillColDimCommand extends DiffAnalyzeCommand {

    private String dimNumber;

    private String memNumber;

    /**
     * Index into the spread manager's column cell members; doExecute does nothing unless it is
     * below that list's size.
     */
    private int col;

    /**
     * Member range passed to the member lookup; a negative value turns the command into a drill up
     * to the parent member.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    private boolean isDrillDown = true;

    public DrillColDimCommand(String dimNumber, String memNumber, int col, int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.col = col;
        this.range = range;
        this.spreadManager = spreadManager;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // The model cache is keyed by the spread manager's model id and must exist first, because
        // the permission cache below is built from the business model it resolves for the
        // manager's dataset.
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
        // The spread manager receives the same cache instances, so it and this command resolve
        // members and permissions against one model state.
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        // A missing dimension or member number, or a column index outside the column member list,
        // skips the whole command without any message.
        if (dimNumber != null && memNumber != null && colCellDimMembers != null && colCellDimMembers.size() > col && spreadManager != null) {
            // 值的二次校验
            DiffCellDimMember member = colCellDimMembers.get(col);
            if (member != null) {
                // 获取维度成员数据
                boolean isDrillUp = range < 0;
                List<Member> cacheMembers = null;
                // Drill up replaces the current member with its parent alone (RangeEnum.ONLY). If
                // the parent number equals the dimension number, the member sits directly under
                // the dimension, nothing is looked up, and cacheMembers stays null, which leads to
                // the tip below.
                if (isDrillUp) {
                    Member cacheMember = modelCacheHelper.getMember(dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber);
                    if (cacheMember != null && cacheMember.getParentNumber() != null && !cacheMember.getParentNumber().equals(dimNumber)) {
                        // 上钻查询父级成员
                        cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), modelCacheHelper, memberPerm, dimNumber,spreadManager.getDimemsionViews().get(dimNumber),
                            cacheMember.getParentNumber(), RangeEnum.ONLY.getIndex());
                    }
                } else {
                    // Any non-negative range fetches members around memNumber with that range,
                    // passing the permission cache to the lookup.
                    cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), modelCacheHelper, memberPerm, dimNumber,spreadManager.getDimemsionViews().get(dimNumber),
                        memNumber, range);
                }
                if (cacheMembers != null && cacheMembers.size() > 0) {
                    ISheet sheet = spreadManager.getEbook().getSheet(0);
                    Dimension colDimension = spreadManager.getColDimension();
                    spreadManager.getRowCellDimMembers();
                    // 删除已存在的列
                    int maxCol = sheet.getRealMaxCols();
                    List<Integer> indexes = new ArrayList<>(maxCol - 1);
                    // Columns are deleted from the right so the remaining indexes do not shift
                    // while deleting, and column 0 is kept. For maxCol 5 this deletes 4, 3, 2, 1
                    // and records the same order.
                    for (int i = maxCol - 1; i > 0; i--) {
                        sheet.delColumn(i);
                        indexes.add(i);
                    }
                    sheet.resetRealMaxCols();// 重置最大列数
                    // The same indexes are sent to the spread control so the client sheet matches
                    // the server-side sheet.
                    spreadContainer.deleteRowCol(null, indexes);
                    // The column dimension is emptied and refilled in lookup order, converting
                    // each cache member into a model member, so the new columns follow that order.
                    colDimension.clearMember();
                    for (Member m : cacheMembers) {
                        colDimension.add(kd.epm.eb.common.model.Member.loadFormCache(m));
                    }
                    // The scheme is refreshed from the plugin's scheme config before
                    // buildReportColPartition runs on the new column members.
                    spreadManager.setDiffAnalyzeScheme(formPlugin.refreshMetas(formPlugin.getSchemeConfig()));
                    spreadManager.buildReportColPartition();

                    // 表格数据清空重新刷新
                    new RefreshCellDataCommand(formPlugin).removeRefreshRows();
                    try {
                        // 序列化
                        String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                        // The payload is the GZIP-compressed sheet JSON encoded in Base64, sent
                        // with a literal "base64" prefix as one string.
                        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                        spreadContainer.rebuildSpread("base64" + new String(bb));
                        // 冻结表格
                        spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
                        // 锁定表格
                        spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                        // Column 0 is widened to 200 only after the rebuild, since the rebuild
                        // sends the whole sheet again.
                        spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                        spreadContainer.closeToolbar();
                        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
                    } catch (Exception e) {
                        // Every failure is logged. A KDBizException is rethrown with its extracted
                        // message, and anything else becomes a generic localized failure, so
                        // callers only ever see KDBizException.
                        log.error(e);
                        if (e instanceof KDBizException) {
                            throw new KDBizException(ThrowableHelper.getMessage(e));
                        }
                        throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin"));
                    }

                }else {
                    // Reached when the lookup is empty, including a drill up from a member
                    // directly under the dimension; the sheet stays as it was.
                    formView.showTipNotification(ResManager.loadKDString("展开或钻取的成员没有数据权限。", "DiffAnalyzePlugin_53", "epm-eb-formplugin"));
                }
            }
        }
    }

    public boolean isDrillDown() {
        return isDrillDown;
    }

    public void setDrillDown(boolean drillDown) {
        isDrillDown = drillDown;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setters return this for chaining; a value set before execution is not replaced by
     * beforeExecute.
     */
    public DrillColDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillColDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public DrillColDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
