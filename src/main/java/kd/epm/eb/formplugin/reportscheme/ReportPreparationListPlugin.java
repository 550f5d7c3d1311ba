package kd.epm.eb.formplugin.reportscheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.ReportBySchemeCommand;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.constant.ReportPreparationListConstans;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 报表编制列表：按方案、期间、数据类型、版本，列出左侧树所选组织、模板范围内当前用户可编制的报表流程（eb_reportprocess）。
 * 也可不挂在页面上，由页面的视图、模型、缓存构造（如分页控件取数）。
 * 方案分配（schemeassign，打开时的或选的）、组织树上点的组织、报表列表中勾选的报表记在页面缓存；点报表名打开报表，
 * 其表格（spreadap）所改单元格由保存（btn_save）写入多维库。
 */
public class ReportPreparationListPlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin, IReportBySchemePlugin,
        TreeNodeClickListener, SelectRowsEventListener, HyperLinkClickListener {

    private static final String CACHE_LIST_LOCAL = "reportPreparationListLocal";
    private static final String CACHE_LIST_LOCAL_SMALL = "reportPreparationListLocalSmall";
    /** 当前报表表格中改过、未保存的单元格 */
    private static final String CACHE_CHANGED_CELLS = "changedCells";

    private IFormView formView;

    private IDataModel dataModel;

    private IPageCache pageCache;

    protected ReportPreparationListLocal reportPreparationListLocal;

    private ReportPreparationListLocal reportPreparationListLocalSmall;

    private ReportPreparationListHelper reportPreparationListHelper;

    /** 当前报表的处理插件（按报表类型） */
    protected AbstractReportPlugin abstractReportPlugin;

    public ReportPreparationListPlugin() {
    }

    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IFormView getView() {
        return formView != null ? formView : super.getView();
    }

    @Override
    public IDataModel getModel() {
        return dataModel != null ? dataModel : super.getModel();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache != null ? pageCache : super.getPageCache();
    }

    protected ReportPreparationListHelper getReportPreparationListHelper() {
        if (reportPreparationListHelper == null) {
            reportPreparationListHelper = new ReportPreparationListHelper();
        }
        return reportPreparationListHelper;
    }

    public Long getPeriodId() {
        return IDUtils.toLong(getValue(ReportPreparationListConstans.YEAR, "id"));
    }

    public Long getDataTypeId() {
        return IDUtils.toLong(getValue(ReportPreparationListConstans.DATATYPE, "id"));
    }

    public Long getVersionId() {
        return IDUtils.toLong(getValue(ReportPreparationListConstans.VERSION, "id"));
    }

    /** 当前编报方案 */
    public Long getSchemeId() {
        return IDUtils.toLong(getPageCache().get("schemeId"));
    }

    /** 当前报表分配方案 */
    public Long getCurrentSchemeAssignId() {
        return IDUtils.toLong(getPageCache().get("current_processid"));
    }

    /** 方案的组织视图 */
    protected Long getSchemeOrgViewId() {
        return IDUtils.toLong(getPageCache().get("CURRENT_ORG_VIEW"));
    }

    /** 左侧组织树当前组织 */
    protected long getLeftCurrentEntityId() {
        String org = getPageCache().get("current_org");
        if (StringUtils.isEmpty(org)) {
            TreeView orgTree = getView().getControl(ReportPreparationListConstans.ORGTREE);
            org = orgTree.getTreeState().getFocusNodeId();
        }
        return IDUtils.toLong(org);
    }

    /** 左侧树所选的组织、模板范围：缓存中没有时按当前组织和方案的报表范围算出并缓存 */
    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal != null) {
            return reportPreparationListLocal;
        }
        String cached = getPageCache().getBigObject(CACHE_LIST_LOCAL);
        if (StringUtils.isNotEmpty(cached)) {
            reportPreparationListLocal = SerializationUtils.fromJsonString(cached, ReportPreparationListLocal.class);
            return reportPreparationListLocal;
        }
        reportPreparationListLocal = new ReportPreparationListLocal();
        long entityId = getLeftCurrentEntityId();
        if (entityId != 0L) {
            Set<Long> entityIds = new HashSet<>(1);
            entityIds.add(entityId);
            reportPreparationListLocal.setEntityIdSet(entityIds);
            reportPreparationListLocal.setTemplateIdSet(getReportPreparationListHelper().getTemplateTreeIdSet(getModelId(),
                    getSchemeId(), getCurrentSchemeAssignId(), getSchemeOrgViewId(), entityIds, new HashMap<>(16)));
        }
        getPageCache().putBigObject(CACHE_LIST_LOCAL, SerializationUtils.toJsonString(reportPreparationListLocal));
        return reportPreparationListLocal;
    }

    /** 最近一次取数的结果范围（总行数） */
    public ReportPreparationListLocal getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String cached = getPageCache().get(CACHE_LIST_LOCAL_SMALL);
            reportPreparationListLocalSmall = StringUtils.isEmpty(cached) ? new ReportPreparationListLocal()
                    : SerializationUtils.fromJsonString(cached, ReportPreparationListLocal.class);
        }
        return reportPreparationListLocalSmall;
    }

    /**
     * 范围内当前用户可编制的报表流程 id；paging 时只取第 pageIndex 页（从 1 起，每页 pageRows 行）。
     */
    public List<Long> initReportProcessList(int pageIndex, int pageRows, boolean paging) {
        ReportPreparationListLocal local = getReportPreparationListLocal();
        Long modelId = getModelId();
        ReportPreparationListHelper helper = getReportPreparationListHelper();
        List<ReportProcess> processes = helper.getCurrentEntityAllReportProcess(modelId, getPeriodId(), getDataTypeId(),
                getVersionId(), helper.getModelCacheHelper(modelId), getSchemeOrgViewId(), getSchemeId(),
                getCurrentSchemeAssignId(), local.getEntityIdSet(), local.getTemplateIdSet());
        List<Long> ids = new ArrayList<>(processes.size());
        for (ReportProcess process : processes) {
            ids.add(process.getId());
        }
        ReportPreparationListLocal small = getReportPreparationListLocalSmall();
        small.setEntityIdSet(local.getEntityIdSet());
        small.setTemplateIdSet(local.getTemplateIdSet());
        small.setTotalRowCount(ids.size());
        getPageCache().put(CACHE_LIST_LOCAL_SMALL, SerializationUtils.toJsonString(small));
        if (!paging) {
            return ids;
        }
        int from = Math.max(0, (pageIndex - 1) * pageRows);
        if (from >= ids.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + pageRows)));
    }

    /** 组织在方案组织视图中的先后顺序（树的深度优先顺序），报表按模板、组织排序时用 */
    public Map<Long, Integer> getOrgSeqOfDeep() {
        Map<Long, Integer> seq = new HashMap<>(16);
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return seq;
        }
        IModelCacheHelper modelCache = getReportPreparationListHelper().getModelCacheHelper(modelId);
        int index = 0;
        for (Member member : modelCache.getMembers(getSchemeOrgViewId(), SysDimensionEnum.Entity.getNumber())) {
            seq.put(member.getId(), index++);
        }
        return seq;
    }

    public AbstractReportPlugin getReportProcessPlugin() {
        return abstractReportPlugin;
    }

    /** 当前报表（页面缓存 current_template）的模板 */
    public ITemplateModel getTemplateModel() {
        return BgTaskExecutePlugin.currentTemplateModel(getPageCache());
    }

    /** 审批流状态变了：重新显示列表 */
    public void workFlowStatusChanged() {
        getView().updateView();
    }

    protected void updateReportTabStatus() {
        getView().updateView();
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(ReportPreparationListConstans.TOOLBARAP);
        TreeView orgTree = getControl(ReportPreparationListConstans.ORGTREE);
        orgTree.addTreeNodeClickListener(this);
        EntryGrid grid = getControl(ReportPreparationListConstans.BILLLIST_ENTITY);
        grid.addSelectRowsListener(this);
        grid.addHyperClickListener(this);
    }

    /** 报表列表按页取数 */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (ReportPreparationListConstans.BILLLIST_ENTITY.equals(e.getKey())) {
            MyEntryGridControl grid = new MyEntryGridControl();
            grid.setKey(e.getKey());
            grid.setView(getView());
            e.setControl(grid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        schemeAssignChanged();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (ReportPreparationListConstans.SCHEMEASSIGN_F7.equals(e.getProperty().getName())) {
            schemeAssignChanged();
            refreshReportList();
        }
    }

    /** 方案分配：记下它、其方案与方案的组织视图，期间、数据类型、版本取它的 */
    protected void schemeAssignChanged() {
        DynamicObject assign = (DynamicObject) getModel().getValue(ReportPreparationListConstans.SCHEMEASSIGN_F7);
        if (assign == null) {
            return;
        }
        DynamicObject scheme = assign.getDynamicObject("scheme");
        getPageCache().put("current_processid", String.valueOf(assign.getPkValue()));
        getPageCache().put("schemeId", String.valueOf(scheme.getPkValue()));
        getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(scheme.getLong("orgview.id")));
        for (String key : new String[]{ReportPreparationListConstans.YEAR, ReportPreparationListConstans.DATATYPE,
                ReportPreparationListConstans.VERSION}) {
            getModel().setValue(key, assign.get(key));
        }
    }

    /** 左侧组织树点了组织 */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getPageCache().put("current_org", String.valueOf(e.getNodeId()));
        refreshReportList();
    }

    /** 范围变了：重算范围，清掉勾选，从第一页重新列出报表 */
    protected void refreshReportList() {
        getPageCache().removeBigObject(CACHE_LIST_LOCAL);
        getPageCache().remove("totalSelect");
        getPageCache().remove("select_rpt");
        this.<EntryGrid>getControl(ReportPreparationListConstans.BILLLIST_ENTITY).setPageIndex(1);
    }

    /** 本页第 row 行（行号按全部页计，见 MyEntryGridControl.selectRow）的报表流程 */
    private long processIdOfRow(EntryGrid grid, int row) {
        return getModel().getEntryEntity(grid.getKey()).get(row % grid.getPageRow()).getLong("process.id");
    }

    /** 勾选的报表：各页勾选的报表流程（totalSelect），提交、撤回的报表（select_rpt） */
    @Override
    public void selectRows(SelectRowsEvent e) {
        EntryGrid grid = (EntryGrid) e.getSource();
        String total = getPageCache().get("totalSelect");
        Set<Long> selected = StringUtils.isEmpty(total) ? new HashSet<>(16) : (Set<Long>) SerializationUtils.deSerializeFromBase64(total);
        for (DynamicObject row : getModel().getEntryEntity(grid.getKey())) {
            selected.remove(row.getLong("process.id"));
        }
        for (int row : grid.getSelectRows()) {
            selected.add(processIdOfRow(grid, row));
        }
        getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(selected));
        getPageCache().put("select_rpt", StringUtils.join(selected, ","));
    }

    /** 点报表名：打开该报表（当前报表流程及其模板） */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        long processId = processIdOfRow((EntryGrid) e.getSource(), e.getRowIndex());
        ReportProcess process = ReportProcessServiceImpl.getInstance().getReportProcess(Collections.singleton(processId)).get(0);
        getPageCache().put("curReportProcessId", String.valueOf(processId));
        getPageCache().put("current_template", String.valueOf(process.getTemplateId()));
        getPageCache().remove(CACHE_CHANGED_CELLS);
    }

    /** 报表表格改数（updateValue）：参数为所改单元格（维度编码到成员编码，及值 value）的 JSON 数组，保存前记下 */
    @Override
    public void customEvent(CustomEventArgs e) {
        if ("spreadap".equals(e.getKey()) && "updateValue".equals(e.getEventName())) {
            String changed = getPageCache().get(CACHE_CHANGED_CELLS);
            JSONArray cells = StringUtils.isEmpty(changed) ? new JSONArray() : JSON.parseArray(changed);
            cells.addAll(JSON.parseArray(e.getEventArgs()));
            getPageCache().put(CACHE_CHANGED_CELLS, cells.toJSONString());
        }
    }

    /** 保存当前报表：所改单元格写入报表模板数据集的多维库；有单元格不属于当前报表的组织或值不是数字时不保存 */
    protected void saveReport() {
        String changed = getPageCache().get(CACHE_CHANGED_CELLS);
        if (StringUtils.isEmpty(changed)) {
            return;
        }
        List<ReportProcess> processes = ReportProcessServiceImpl.getInstance().getReportProcess(
                Collections.singleton(IDUtils.toLong(getPageCache().get("curReportProcessId"))));
        Member org = processes.isEmpty() ? null : getReportPreparationListHelper().getModelCacheHelper(getModelId())
                .getMember(SysDimensionEnum.Entity.getNumber(), processes.get(0).getEntityId());
        List<BGCell> cells = new ArrayList<>(16);
        for (Object o : JSON.parseArray(changed)) {
            Map<String, String> members = new HashMap<>(16);
            ((JSONObject) o).forEach((dim, member) -> members.put(dim, String.valueOf(member)));
            if (org == null || !org.getNumber().equals(members.get(SysDimensionEnum.Entity.getNumber()))) {
                getView().showErrorNotification(ResManager.loadKDString("所改单元格不属于当前报表的组织，无法保存。", "ReportPreparationListPlugin_43", "epm-eb-formplugin"));
                return;
            }
            BigDecimal value;
            try {
                value = new BigDecimal(String.valueOf(members.remove("value")));
            } catch (NumberFormatException e) {
                getView().showErrorNotification(ResManager.loadKDString("所改单元格的值不是数字，无法保存。", "ReportPreparationListPlugin_44", "epm-eb-formplugin"));
                return;
            }
            cells.add(new BGCell(members, value));
        }
        ShrekOlapServiceHelper.saveData(getModelId(), getTemplateModel().getTemplateBaseInfo().getDatasetID(), cells);
        getPageCache().remove(CACHE_CHANGED_CELLS);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportPreparationListPlugin_42", "epm-eb-formplugin"));
    }

    protected CommitCommandBGMTask getCommitPlugin(String key) {
        return new CommitCommandBGMTask(key);
    }

    /** 提交（commit）、撤回（cancelcommit）所选报表；方案禁用或关闭时不可 */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btn_save".equals(key)) {
            if (evt.getSource() instanceof ReportBySchemeCommand) {
                saveReport();
            } else {
                new SaveCommand().execute(this);
            }
            return;
        }
        if (!"commit".equals(key) && !CommitCommandBGMTask.CANCEL_COMMIT.equals(key)) {
            return;
        }
        if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
            getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
            return;
        }
        getCommitPlugin(key).execute(this);
        updateReportTabStatus();
    }
}
