package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;

/**
 * excel报表任务执行：模型下的预算任务（eb_tasklist）、其子任务（eb_task）与任务处理（eb_taskprocess：task、org、template）
 */
public class ExcelBgTaskExecuteHelper {

    /** 模型（modelId）下的任务，taskReport 为 0 表示任务（报表方案为 1） */
    public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        List<ExcelRptSchemeEntity> list = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_tasklist", "id,number,name,modifydate",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            ExcelRptSchemeEntity task = new ExcelRptSchemeEntity();
            task.setModelId(modelId);
            task.setId(row.getLong("id"));
            task.setNumber(row.getString("number"));
            task.setName(row.getString("name"));
            task.setModifyTime(row.getDate("modifydate"));
            list.add(task);
        }
        return list;
    }

    /** 处理了报表（templateId）的子任务编码 */
    public List<String> getReportTaskF7Scope(Map<String, Object> param) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "task.number",
                new QFilter("template", "=", IDUtils.toLong(param.get("templateId"))).toArray())) {
            numbers.add(row.getString("task.number"));
        }
        return new ArrayList<>(numbers);
    }

    /** 年度：预算期间维根成员下的成员，编码 -> 名称 */
    public Map<String, Object> queryYear(Map<String, Object> param) {
        Map<String, Object> years = new LinkedHashMap<>(16);
        Dimension period = ModelCacheContext.getOrCreate(IDUtils.toLong(param.get("modelId"))).getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period == null) {
            return years;
        }
        for (Member member : period.getAllMembers()) {
            if (member.getParent() != null && member.getParent().getParent() == null) {
                years.put(member.getNumber(), member.getName());
            }
        }
        return years;
    }

    /** 任务（taskListId）下各子任务要处理的报表，可按组织（orgId）过滤；一个子任务一个目录 */
    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long taskListId = IDUtils.toLong(param.get("taskListId"));
        QFilter filter = new QFilter("task.tasklist", "=", taskListId);
        if (param.get("orgId") != null) {
            filter.and(new QFilter("org", "=", IDUtils.toLong(param.get("orgId"))));
        }
        Map<Long, TemplateCatalog> catalogs = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess",
                "id,task.id,task.number,task.name,org.id,org.number,template.id,template.number,template.name", filter.toArray())) {
            TemplateCatalog catalog = catalogs.computeIfAbsent(row.getLong("task.id"), id -> {
                TemplateCatalog c = new TemplateCatalog();
                c.setId(id);
                c.setNumber(row.getString("task.number"));
                c.setName(row.getString("task.name"));
                c.setParentId(taskListId);
                c.setTemplates(new ArrayList<>(16));
                return c;
            });
            ExcelReportList report = new ExcelReportList();
            ExcelReportList.ExcelReportBaseInfo baseInfo = new ExcelReportList.ExcelReportBaseInfo();
            baseInfo.setModelId(modelId);
            baseInfo.setParentId(taskListId);
            baseInfo.setSubTaskNumber(row.getString("task.number"));
            baseInfo.setTemplateId(row.getLong("template.id"));
            baseInfo.setTemplateNumber(row.getString("template.number"));
            baseInfo.setTemplateName(row.getString("template.name"));
            baseInfo.setProcessId(row.getLong("id"));
            baseInfo.setOrgId(row.getLong("org.id"));
            baseInfo.setOrgNumber(row.getString("org.number"));
            baseInfo.setProcessType(ProcessTypeEnum.TASK.getNumber());
            report.setBaseInfo(baseInfo);
            catalog.getTemplates().add(report);
        }
        return new ArrayList<>(catalogs.values());
    }
}
