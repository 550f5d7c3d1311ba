package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommand;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 固定表报表的处理：报表页面上的表格、模板、表格管理者（随页面缓存保存），单元格点击等事件。
 * 可由报表页面的插件带入（parentPlugin），也可用 PluginInitHelper 放到某个报表页面上。
 */
public class FixReportProcess extends AbstractFormPlugin {

    /** 表格控件 */
    protected static final String SPREAD_KEY = "spreadap";
    /** 报表页面缓存：表格管理者、当前选择、模板、报表版本（每次重新取数加一）、组织视图 */
    protected static final String CACHE_SPREAD_MANAGER = "spread_manager_cache_key";
    protected static final String CACHE_SPREAD_SELECTOR = "spread_selector_cache_key";
    protected static final String CACHE_TEMPLATE_MODEL = "template_model_cache_key";
    protected static final String CACHE_REPORT_VERSION = "reportVersion";
    protected static final String CACHE_ENTITY_VIEW = "currentEntityViewId";

    protected SpreadContainer spreadContainer;

    private IFormPlugin parentPlugin;

    public FixReportProcess() {
    }

    public FixReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /** 所在的报表页面：放到页面上时为该页面，否则为带入它的插件的页面 */
    @Override
    public IFormView getView() {
        IFormView view = super.getView();
        return view == null && parentPlugin != null ? parentPlugin.getView() : view;
    }

    @Override
    public IDataModel getModel() {
        return getView().getModel();
    }

    @Override
    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    public SpreadContainer getSpreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), SPREAD_KEY);
        }
        return spreadContainer;
    }

    public IEbSpreadManager getSpreadManager() {
        String str = getPageCache().getBigObject(CACHE_SPREAD_MANAGER);
        return StringUtils.isEmpty(str) ? null : (IEbSpreadManager) ObjectSerialUtil.deSerializedBytes(str);
    }

    public ITemplateModel getTemplateModel() {
        String str = getPageCache().getBigObject(CACHE_TEMPLATE_MODEL);
        return StringUtils.isEmpty(str) ? null : (ITemplateModel) ObjectSerialUtil.deSerializedBytes(str);
    }

    /** 报表版本：报表重新取数（切换、刷新）后变化，子页面据此判断报表是否还是打开时的那张 */
    public String getReportVersion() {
        String version = getPageCache().get(CACHE_REPORT_VERSION);
        return version == null ? "" : version;
    }

    public SpreadSelector getSpreadSelector() {
        String str = getPageCache().get(CACHE_SPREAD_SELECTOR);
        return StringUtils.isEmpty(str) ? new SpreadSelector(0, 0) : (SpreadSelector) ObjectSerialUtil.deSerializedBytes(str);
    }

    /** 报表组织维度所用的视图，主视图为 0 */
    public Long getCurrentEntityViewId() {
        return IDUtils.toLong(getPageCache().get(CACHE_ENTITY_VIEW));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ContextMenuItemsEnum> hideItems = getHideContextMenuItems();
        if (!hideItems.isEmpty()) {
            getSpreadContainer().hideContextMenuItems(hideItems, null);
        }
        Object templateId = getView().getFormShowParameter().getCustomParam("templateId");
        if (templateId != null) {
            openReport(IDUtils.toLong(templateId));
        }
    }

    /** 打开模板的报表：按报表引出取数显示，模板、表格管理者、报表版本、组织视图与体系放入页面缓存 */
    private void openReport(Long templateId) {
        ITemplateModel template = TemplateModelHelper.getTemplateModel(templateId.toString()).getLeft();
        long modelId = QueryServiceHelper.queryOne("eb_templateentity", "model",
                new QFilter("id", "=", templateId).toArray()).getLong("model");
        ReportExportDataRequest request = new ReportExportDataRequest(templateId, 0L, 0L, 0L, 0L, null, modelId,
                false, false, new HashMap<>(0), null, null, null, false);
        DataExportCommand command = new DataExportCommand(new ReportExportTaskRequest(null, Collections.singletonList(request)));
        List<ECell> cells = new ArrayList<>(16);
        command.getReportData().get(templateId).forEach((pos, value) -> {
            String[] rowCol = pos.split("#");
            ECell cell = new ECell(Integer.parseInt(rowCol[0]), ExcelUtils.pos2X(rowCol[1] + 1));
            cell.setValue(value);
            cells.add(cell);
        });
        getSpreadContainer().updateCellValue2(cells);
        getPageCache().putBigObject(CACHE_TEMPLATE_MODEL, ObjectSerialUtil.toByteSerialized(template));
        getPageCache().putBigObject(CACHE_SPREAD_MANAGER, ObjectSerialUtil.toByteSerialized(command.getSpreadManager()));
        getPageCache().put(CACHE_REPORT_VERSION, "1");
        Long entityView = template.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
        getPageCache().put(CACHE_ENTITY_VIEW, String.valueOf(entityView == null ? 0L : entityView));
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
    }

    /** 单元格选择：记下当前选择 */
    public void cellClick(SpreadSelector selector) {
        getPageCache().put(CACHE_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
    }

    /** 双击锁定的单元格：选择移到该单元格 */
    public void doubleClickLockedCell(int row, int col) {
        cellClick(new SpreadSelector(row, col));
    }

    /** 固定表的格式由模板决定：不能插入、删除行列 */
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Arrays.asList(ContextMenuItemsEnum.INSERTROWMANY, ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS, ContextMenuItemsEnum.DELETEROWS,
                ContextMenuItemsEnum.DELETECOLUMNS, ContextMenuItemsEnum.INSERTROWORCOLUMNS,
                ContextMenuItemsEnum.DELETEROWORCOLUMNS);
    }

    /** 按查询区域重新取多维数据；固定表在重新打开报表时整表取数，这里不另取 */
    protected void refreshOlapData(OlapQuerySync olapQuerySync, Map<String, Set<CellDimMember>> allDimMems) {
    }

    /** 单元格的维度成员：模板隐藏维的成员，加上所在行、列切片上的成员（维度编码到成员编码） */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        Map<String, String> result = new HashMap<>(16);
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel != null && templateModel.getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                if (entry.getDimension() != null && entry.getMember() != null) {
                    result.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                }
            }
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager != null) {
            putMembers(result, spreadManager.getRowpartitionDimMemsByRow(row));
            putMembers(result, spreadManager.getColpartitionDimMemsByCol(col));
        }
        return result;
    }

    private static void putMembers(Map<String, String> result, Map<String, CellDimMember> members) {
        if (members != null) {
            for (Map.Entry<String, CellDimMember> entry : members.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getMemNumber());
            }
        }
    }

    /**
     * 为数据区域中浮动的维度打开成员 F7：F7 开在 view 上，选中的成员以 cellF7 回调 view 的插件；
     * view 页面缓存中的 selectedId 为已选的成员。维度视图先按区域取，区域没有时取维度的。
     */
    public void openF7Form(AreaInfo areaInfo, boolean multiSelect, IFormView view) {
        String dimNumber = areaInfo.getMultiAreaManager().getFloatDimNumber();
        Long modelId = kd.epm.eb.formplugin.AbstractFormPlugin.modelIdOf(getView());
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        String returnClassName = ListSelectedRowCollection.class.getName();
        MemberF7Parameter param = multiSelect ? NewF7Utils.multipleF7(modelId, dimension, returnClassName)
                : NewF7Utils.singleF7(modelId, dimension, returnClassName);
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = dimensionViews.get(dimNumber + "_" + areaInfo.getMultiAreaManager().getAreaIndex());
        param.setViewId(viewId != null ? viewId : dimensionViews.get(dimNumber));
        String selectedId = view.getPageCache().get("selectedId");
        if (StringUtils.isNotEmpty(selectedId)) {
            param.setSelectId(IDUtils.toLong(selectedId));
        }
        NewF7Utils.openF7(view, param, new CloseCallBack(null, "cellF7"));
    }
}
