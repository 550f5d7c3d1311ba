package kd.epm.eb.formplugin.excel.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.form.PageCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * excel报表：查看单元格由哪条业务规则计算而来（参数 dataSetId、templateId、dataUnit、modelId 放在页面缓存）
 */
public class ExcelReportShowBizRulePlugin2 {

    private final IPageCache pageCache = new PageCache();

    private List<MetricCellStyleInfo> metricCellStyleInfoList;

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setMetricCellStyleInfoList(List<MetricCellStyleInfo> metricCellStyleInfoList) {
        this.metricCellStyleInfoList = metricCellStyleInfoList;
    }

    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> dimMembers, long modelId) {
        Long dataSetId = IDUtils.toLong(pageCache.get("dataSetId"));
        Long bizModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(dataSetId);
        RuleDto rule = ShowBizRuleUtils.getReportShowBizRuleBo(dimMembers, modelId, bizModelId);
        if (rule == null) {
            return null;
        }
        ExcelReportShowBizRuleBo bo = new ExcelReportShowBizRuleBo();
        bo.setRuleId(rule.getId());
        bo.setRuleNumber(rule.getNumber());
        bo.setModelId(modelId);
        bo.setBizModelId(bizModelId);
        bo.setTemplateId(IDUtils.toLong(pageCache.get("templateId")));
        bo.setDimMembers(dimMembers);
        String dataUnit = pageCache.get("dataUnit");
        for (MetricCellStyleInfo style : metricCellStyleInfoList) {
            if (style.getMetricNumber() != null && style.getMetricNumber().equals(dimMembers.get("Metric")) && style.getDataUnit() != null) {
                dataUnit = style.getDataUnit();
            }
        }
        bo.setDataUnit(dataUnit);
        return bo;
    }
}
