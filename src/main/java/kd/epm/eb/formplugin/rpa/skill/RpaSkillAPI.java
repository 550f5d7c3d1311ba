/*
 * Supplies a skill-data pull for RPA task logs. pullData loads the task log records that
 * queryByTime returns for the context's start and end times, tallies them, and writes the tallies
 * into the context's SkillRunResult. Records whose tasktype equals the RPA enum name count as RPA
 * runs, and all others count as manual runs. For each group it counts runs, runs with status
 * "success", and the comma-separated entries in the entity and template fields.
 */
package kd.epm.eb.formplugin.rpa.skill;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;

public class RpaSkillAPI implements ISkillRunnable {
    private static final Log log = LogFactory.getLog(RpaSkillAPI.class);

    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {
        // 该方法需要处理的事情：
        // 1.在startTime到endTime之间的相关数据
        // 2.结果注意给SkillRunResult赋值
        log.info("RpaSkillAPI pullData skillId:{} skillNum:{} startTime:{} endTime:{}",
                runContext.getSkillId(), runContext.getSkillNum(), runContext.getStartTime(), runContext.getEndTime());
        String skillNum = runContext.getSkillNum();
        Date startTime = runContext.getStartTime();
        Date endTime = runContext.getEndTime();

        // query task log record
        DynamicObjectCollection dataList = RpaTaskLogDao.getInstance().queryByTime(startTime, endTime);
        int totalCount = dataList.size();
        // Any status other than exactly "success", including a missing one, counts as a failure,
        // so failCount plus the two success counters always equals totalCount.
        long failCount = dataList.stream().filter(dyObj -> !"success".equals(dyObj.getString("status"))).count();
        // count runs, successful runs and processed entities/templates per task type
        int rpaRunTimes = 0;
        int rpaRunSuccessTimes = 0;
        int rpaRunEntityLength = 0;
        int rpaRunTemplateLength = 0;
        int manualRunTimes = 0;
        int manualRunSuccessTimes = 0;
        int manualRunEntityLength = 0;
        int manualRunTemplateLength = 0;

        for (DynamicObject dyObj : dataList) {
            if (RpaConstants.RpaLogType.RPA.name().equals(dyObj.getString("tasktype"))) {
                rpaRunTimes++;
                if ("success".equals(dyObj.getString("status"))){
                    rpaRunSuccessTimes++;
                }
                // Entry counts come from splitting on commas and are added for every RPA record
                // whatever its status; for example "a,b,c" adds 3, and an empty string still adds
                // 1 because split returns one empty element.
                rpaRunEntityLength += dyObj.getString("entity").split(",").length;
                rpaRunTemplateLength += dyObj.getString("template").split(",").length;
            } else {
                manualRunTimes++;
                if ("success".equals(dyObj.getString("status"))){
                    manualRunSuccessTimes++;
                }
                manualRunEntityLength += dyObj.getString("entity").split(",").length;
                manualRunTemplateLength += dyObj.getString("template").split(",").length;
            }
        }

        SkillRunResult runResult = runContext.getSkillResult();
        // Only a newly created result gets the context's start and end times; an existing one
        // keeps its own times, while the skill number, counts and data below are set in both
        // cases.
        if (runResult == null) {
            runResult = new SkillRunResult();
            runResult.setStartTime(startTime);
            runResult.setEndTime(endTime);
            runContext.setSkillResult(runResult);
        }
        runResult.setSkillNum(skillNum);
        runResult.setTotalCount(totalCount);
        runResult.setFailCount((int) failCount);

        Map<String, String> map1 = ImmutableMap.of(
                "number", "RPARunTimes",
                "name", ResManager.loadKDString("RPA执行次数", "RpaSkillAPI_1", "epm-eb-formplugin"),
                "value", String.valueOf(rpaRunTimes),
                "valueType", "0");
        Map<String, String> map2 = ImmutableMap.of(
                "number", "RPARunSuccessTimes",
                "name", ResManager.loadKDString("RPA执行成功次数", "RpaSkillAPI_2", "epm-eb-formplugin"),
                "value", String.valueOf(rpaRunSuccessTimes),
                "valueType", "0");
        Map<String, String> map3 = ImmutableMap.of(
                "number", "RPAProcessDataSize",
                "name", ResManager.loadKDString("RPA成功处理的组织和模板数", "RpaSkillAPI_3", "epm-eb-formplugin"),
                "value", rpaRunEntityLength + ", " + rpaRunTemplateLength,
                "valueType", "2");
        Map<String, String> map4 = ImmutableMap.of(
                "number", "ManualRunTimes",
                "name", ResManager.loadKDString("手动导出次数", "RpaSkillAPI_4", "epm-eb-formplugin"),
                "value", String.valueOf(manualRunTimes),
                "valueType", "0");
        Map<String, String> map5 = ImmutableMap.of(
                "number", "ManualRunSuccessTimes",
                "name", ResManager.loadKDString("手动导出成功次数", "RpaSkillAPI_5", "epm-eb-formplugin"),
                "value", String.valueOf(manualRunSuccessTimes),
                "valueType", "0");
        Map<String, String> map6 = ImmutableMap.of(
                "number", "ManualProcessDataSize",
                "name", ResManager.loadKDString("手动导出成功处理的组织和模板数", "RpaSkillAPI_6", "epm-eb-formplugin"),
                "value", manualRunEntityLength + ", " + manualRunTemplateLength,
                "valueType", "2");
        // The list order fixes the metric order: RPA runs, RPA successes and RPA sizes, then the
        // same three for manual runs.
        runResult.setData(Lists.newArrayList(map1, map2, map3, map4, map5, map6));
        return runResult;
    }

}
