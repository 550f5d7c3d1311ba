package kd.epm.eb.formplugin.excel.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.formula.ExcelCheckUtil;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuery;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * excel中打开的报表：模板（eb_templateentity）与其数据集在多维库中的数据，单元格的维度、F7、写数。
 * 报表的维度成员由插件每次带来（dimMember：维度编码 -> 成员编码，选中单元格时为单元格的全部维度）。
 */
public class ExcelOpenReportHelper {

    /** 打开报表：模板信息、页面维缺省成员与数据 */
    public LinkedHashMap<String, Object> excelFirstRefreshData(ExcelOpenReportParams params) {
        DynamicObject template = template(params);
        Map<String, Object> info = new LinkedHashMap<>(4);
        info.put("id", template.getLong("id"));
        info.put("number", template.getString("number"));
        info.put("name", template.getString("name"));
        LinkedHashMap<String, Object> ops = refresh(params, template);
        ops.put("template", info);
        ops.put(ExcelApiCommon.KEY_PAGEDIMDEFAULTS, params.getDimMember());
        return ops;
    }

    /** 选了维度成员（targetDim）后按新成员刷新 */
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(ExcelOpenReportParams params) {
        LinkedHashMap<String, Object> ops = excelRefresh(params);
        ops.put(ExcelApiCommon.KEY_RELATION_DIM_MEM, Collections.singletonMap(params.getTargetDim(), params.getDimMember().get(params.getTargetDim())));
        return ops;
    }

    /** 刷新：维度成员下的单元格（各维度成员与值，值按数据单位换算） */
    public LinkedHashMap<String, Object> excelRefresh(ExcelOpenReportParams params) {
        return refresh(params, template(params));
    }

    private LinkedHashMap<String, Object> refresh(ExcelOpenReportParams params, DynamicObject template) {
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (BGCell cell : query(params, template)) {
            Map<String, Object> row = new LinkedHashMap<>(cell.getMemberMap());
            row.put("value", unit(cell.getValue(), params.getDataUnit()));
            cells.add(row);
        }
        return put(ExcelApiCommon.KEY_JSON, cells);
    }

    /** 选中单元格的维度信息：维度编码 -> 成员编码 名称 */
    public LinkedHashMap<String, Object> getCellDimInfo(ExcelOpenReportParams params) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(params.getBaseInfo().getModelId());
        Map<String, String> info = new LinkedHashMap<>(16);
        params.getDimMember().forEach((dim, number) -> {
            Member member = modelCache.getMember(dim, number);
            info.put(dim, member == null ? number : number + " " + member.getName());
        });
        return put(ExcelApiCommon.KEY_SETSTATUSBARCONTENT, info);
    }

    /** 浮动行F7的可选成员（targetDim 上有读权限的成员） */
    public LinkedHashMap<String, Object> getFloadCellF7Filter(ExcelOpenReportParams params) {
        return put(ExcelApiCommon.KEY_PAGEDIMFILTERS, scope(params));
    }

    /**
     * 浮动行新增行：所选行（startrow..endrow，列 startcol..endcol，均从 0 开始）须在模板的一个浮动区域内；
     * 新行沿用起始行的维度成员，浮动维度的成员由各新行自选
     */
    public LinkedHashMap<String, Object> insertFloatRows(ExcelOpenReportParams params) {
        DynamicObject template = template(params);
        ITemplateModel model = template == null ? null : templateModel(template);
        String rows = ExcelUtils.xy2Pos(params.getStartcol(), params.getStartrow()) + ":" + ExcelUtils.xy2Pos(params.getEndcol(), params.getEndrow());
        IMultiAreaSetting floatArea = null;
        if (model != null && params.getEndrow() >= params.getStartrow()) {
            for (IMultiAreaSetting setting : model.getAreaRanges()) {
                if (setting.getFloatDimNumber() != null && ExcelUtils.isInArea(rows, setting.getAreaRange())) {
                    floatArea = setting;
                    break;
                }
            }
        }
        if (floatArea == null) {
            return put(ExcelApiCommon.KEY_ERROR, template == null ? noTemplate()
                    : ResManager.loadKDString("所选行不在报表的浮动区域内。", "ExcelOpenReportHelper_3", "epm-eb-formplugin"));
        }
        Map<String, String> members = new LinkedHashMap<>(params.getDimMember());
        members.remove(floatArea.getFloatDimNumber());
        Map<String, Object> area = new LinkedHashMap<>(8);
        area.put("area", floatArea.getAreaRange());
        area.put("floatDim", floatArea.getFloatDimNumber());
        area.put("startrow", params.getStartrow());
        area.put("rows", params.getEndrow() - params.getStartrow() + 1);
        area.put("members", members);
        return put(ExcelApiCommon.KEY_FLOATAREAINFOS, area);
    }

    /** F7确认：targetDim 取所选成员（value），回填成员的编码与名称 */
    public LinkedHashMap<String, Object> setF7Value(ExcelOpenReportParams params) {
        String number = String.valueOf(params.getValue());
        Member member = ModelCacheContext.getOrCreate(params.getBaseInfo().getModelId()).getMember(params.getTargetDim(), number);
        if (member == null) {
            return put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString("所选成员不存在。", "ExcelOpenReportHelper_0", "epm-eb-formplugin"));
        }
        return put(ExcelApiCommon.KEY_CELLVALUE, Collections.singletonMap(params.getTargetDim(), number + " " + member.getName()));
    }

    /** F7的查找：编码或名称含 value 的可选成员 */
    public LinkedHashMap<String, Object> spreadF7LookUpData(ExcelOpenReportParams params) {
        String text = params.getValue() == null ? "" : String.valueOf(params.getValue());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(params.getBaseInfo().getModelId());
        List<String> found = new ArrayList<>(16);
        for (String number : scope(params)) {
            Member member = modelCache.getMember(params.getTargetDim(), number);
            if (number.contains(text) || member != null && member.getName() != null && member.getName().contains(text)) {
                found.add(number);
            }
        }
        return put(ExcelApiCommon.KEY_PAGEDIMFILTERS, found);
    }

    /** 单元格改数：检查能否手工录入后写入多维库（值按数据单位还原） */
    public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams params) {
        Map<String, Object> formula = new HashMap<>(4);
        formula.put(ExcelCheckUtil.MODEL_ID_KEY, params.getBaseInfo().getModelId());
        formula.put(ExcelCheckUtil.QUERY_KEY, "cell");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(params.getBaseInfo().getModelId());
        List<String> dimStr = new ArrayList<>(16);
        params.getDimMember().forEach((dim, number) -> dimStr.add(modelCache.getDimension(dim).getShortNumber() + ExcelCheckUtil.MEM_SEPARATOR + number));
        formula.put(ExcelCheckUtil.FORMULA_DIM_MEMBERS_KEY, String.join(ExcelCheckUtil.DIM_SEPARATOR, dimStr));
        Map<String, String> dims = new HashMap<>(16);
        Object error;
        try {
            error = ExcelCheckUtil.checkCellAllowEntered(formula, dims, null).get("cell");
        } finally {
            ExcelCheckUtil.clearCache();
        }
        if (error != null) {
            return put(ExcelApiCommon.KEY_ERROR, error);
        }
        BigDecimal value = params.getValue() == null || "".equals(params.getValue()) ? null
                : new BigDecimal(String.valueOf(params.getValue())).multiply(BigDecimal.TEN.pow(unitPow(params.getDataUnit())));
        ShrekOlapServiceHelper.saveData(params.getBaseInfo().getModelId(), template(params).getLong("dataset.id"),
                Collections.singletonList(new BGCell(dims, value)));
        LinkedHashMap<String, Object> ops = put(ExcelApiCommon.KEY_SAVEDATAS, Collections.singletonList(dims));
        ops.put(ExcelApiCommon.KEY_SUC, ResManager.loadKDString("保存成功。", "ExcelOpenReportHelper_1", "epm-eb-formplugin"));
        return ops;
    }

    /** 工具栏按钮（value 为按钮标识）：数据单位按钮按新单位刷新 */
    public LinkedHashMap<String, Object> itemClick(ExcelOpenReportParams params) {
        String key = String.valueOf(params.getValue());
        if (key.startsWith("btn_unit")) {
            params.setDataUnit(Integer.parseInt(key.substring("btn_unit".length())));
            LinkedHashMap<String, Object> ops = excelRefresh(params);
            ops.put(ExcelApiCommon.KEY_OPERATE, key);
            return ops;
        }
        return put(ExcelApiCommon.KEY_OPERATE, key);
    }

    /** 单元格的值（value，按数据单位）与多维库中的不同 */
    public boolean isModified(ExcelOpenReportParams params) {
        List<BGCell> cells = query(params);
        Object stored = cells.size() == 1 ? unit(cells.get(0).getValue(), params.getDataUnit()) : null;
        Object shown = params.getValue() == null || "".equals(params.getValue()) ? null
                : new BigDecimal(String.valueOf(params.getValue())).setScale(2, RoundingMode.HALF_UP);
        return shown == null ? stored != null : !shown.equals(stored);
    }

    /** 确认框回调：确定时写入单元格的值，取消时不做 */
    public LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams params) {
        return params.isRefresh() ? cellValueUpdate(params) : put(ExcelApiCommon.KEY_OPERATE, ExcelApiCommon.CACHE_CALLBACK_CANCEL);
    }

    /** 计算进度：报表维度成员下已有值的单元格数 */
    public LinkedHashMap<String, Object> pluginViewComputeProcess(ExcelOpenReportParams params) {
        return put(ExcelApiCommon.KEY_MESSAGE, Collections.singletonMap("cells", query(params).size()));
    }

    /** 下钻：targetDim 上所选成员的下级成员各自的值 */
    public LinkedHashMap<String, Object> pluginDrillThrough(ExcelOpenReportParams params) {
        Long modelId = params.getBaseInfo().getModelId();
        String dim = params.getTargetDim();
        Member parent = ModelCacheContext.getOrCreate(modelId).getMember(dim, params.getDimMember().get(dim));
        Map<String, Object> values = new LinkedHashMap<>(16);
        if (parent != null) {
            Long datasetId = template(params).getLong("dataset.id");
            for (Member child : parent.getChildren()) {
                Map<String, String> dims = new HashMap<>(params.getDimMember());
                dims.put(dim, child.getNumber());
                values.put(child.getNumber(), unit(ExcelFormula.sum(modelId, datasetId, dims), params.getDataUnit()));
            }
        }
        return put(ExcelApiCommon.KEY_JSON, values);
    }

    /**
     * 页面关联：报表（模板的数据集）各维度的标识与视图 id（模板设的视图，没有时取数据集的，都没有为 0）；
     * 所带的成员须在其维度（视图）下
     */
    public LinkedHashMap<String, Object> getPageRelation(ExcelOpenReportParams params) {
        DynamicObject template = template(params);
        if (template == null) {
            return put(ExcelApiCommon.KEY_ERROR, noTemplate());
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(params.getBaseInfo().getModelId());
        Long datasetId = template.getLong("dataset.id");
        Map<String, Long> views = modelCache.getViewsByDataSetIncludeBase(datasetId);
        ITemplateModel model = templateModel(template);
        if (model != null) {
            views.putAll(model.getDimemsionViews());
        }
        for (Map.Entry<String, String> member : params.getDimMember().entrySet()) {
            if (modelCache.getMember(member.getKey(), views.get(member.getKey()), member.getValue()) == null) {
                return put(ExcelApiCommon.KEY_ERROR, String.format(ResManager.loadKDString("维度%1$s没有成员%2$s。",
                        "ExcelOpenReportHelper_4", "epm-eb-formplugin"), member.getKey(), member.getValue()));
            }
        }
        List<Map<String, Object>> infos = new ArrayList<>(16);
        for (Dimension dim : modelCache.getDimensionList(datasetId)) {
            Map<String, Object> info = new LinkedHashMap<>(2);
            info.put("number", dim.getNumber());
            info.put("viewId", views.getOrDefault(dim.getNumber(), 0L));
            infos.add(info);
        }
        return put(ExcelApiCommon.KEY_DIMENSTIONVIEWINFOS, infos);
    }

    private DynamicObject template(ExcelOpenReportParams params) {
        return BusinessDataServiceHelper.loadSingle(params.getBaseInfo().getTemplateId(), "eb_templateentity");
    }

    /** 模板存的模板模型（eb_templateentity.data），没有存时为 null */
    private static ITemplateModel templateModel(DynamicObject template) {
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(template.getLong("id")));
        return pair == null ? null : pair.getLeft();
    }

    private static String noTemplate() {
        return ResManager.loadKDString("报表模板不存在。", "ExcelOpenReportHelper_2", "epm-eb-formplugin");
    }

    private List<BGCell> query(ExcelOpenReportParams params) {
        return query(params, template(params));
    }

    private List<BGCell> query(ExcelOpenReportParams params, DynamicObject template) {
        Map<String, List<String>> members = new HashMap<>(16);
        params.getDimMember().forEach((dim, member) -> members.put(dim, Collections.singletonList(member)));
        return ShrekOlapServiceHelper.queryData(params.getBaseInfo().getModelId(), template.getLong("dataset.id"), members);
    }

    private List<String> scope(ExcelOpenReportParams params) {
        Map<String, Object> query = new HashMap<>(4);
        query.put("modelId", params.getBaseInfo().getModelId());
        query.put("dimNumber", params.getTargetDim());
        return new ExcelReportQuery().getReportQueryF7Scope(query);
    }

    private static int unitPow(Integer dataUnit) {
        return dataUnit == null ? 0 : dataUnit;
    }

    /** 数据单位：dataUnit 为 10 的幂（0 元、3 千、4 万、6 百万、8 亿） */
    private static Object unit(Object value, Integer dataUnit) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(String.valueOf(value)).divide(BigDecimal.TEN.pow(unitPow(dataUnit))).setScale(2, RoundingMode.HALF_UP);
    }

    private static LinkedHashMap<String, Object> put(String key, Object value) {
        ExcelSpreadContainer container = new ExcelSpreadContainer();
        container.getOperateMaps().put(key, value);
        return container.getOperateMaps();
    }
}
