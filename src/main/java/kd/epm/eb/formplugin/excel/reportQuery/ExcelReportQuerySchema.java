package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;

/**
 * excel开放查询方案（eb_excelsolution：model、user、number、name、dimmembers 为维度成员的JSON）的查、存、删
 */
public class ExcelReportQuerySchema {

    static final String ENTITY = "eb_excelsolution";

    /** 当前用户在模型（modelId）下的方案；给了 solutionId 时只取该方案 */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get("modelId")))
                .and(new QFilter("user", "=", UserUtils.getUserId()));
        if (param.get("solutionId") != null) {
            filter.and(new QFilter("id", "=", IDUtils.toLong(param.get("solutionId"))));
        }
        List<AdHocSolution> solutions = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,number,name,model,dimmembers", filter.toArray())) {
            AdHocSolution solution = new AdHocSolution();
            solution.setId(row.getLong("id"));
            solution.setNumber(row.getString("number"));
            solution.setName(row.getString("name"));
            solution.setModelId(IDUtils.toLong(param.get("modelId")));
            String members = row.getString("dimmembers");
            solution.setDimMembers(members == null ? new ArrayList<>(0) : JSON.parseArray(members, AdHocSolutionDimMember.class));
            solutions.add(solution);
        }
        return solutions;
    }

    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        List<AdHocSolution> solutions = getSolutionList(param);
        return solutions.isEmpty() ? Collections.emptyList() : solutions.get(0).getDimMembers();
    }

    /** 保存方案（有 solutionId 时改该方案）：number、name、dimMembers */
    public static ExcelApiOutput saveSolution(Map<String, Object> param) {
        ExcelApiOutput out = new ExcelApiOutput();
        String number = (String) param.get("number");
        if (number == null || number.isEmpty()) {
            out.setMessage(ResManager.loadKDString("方案编码不能为空。", "ExcelReportQuerySchema_0", "epm-eb-formplugin"));
            return out;
        }
        DynamicObject row = param.get("solutionId") == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                : BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,user,number,name,dimmembers",
                        new QFilter("id", "=", IDUtils.toLong(param.get("solutionId")))
                                .and(new QFilter("user", "=", UserUtils.getUserId())).toArray());
        if (row == null) {
            out.setMessage(ResManager.loadKDString("方案不存在。", "ExcelReportQuerySchema_1", "epm-eb-formplugin"));
            return out;
        }
        row.set("model", IDUtils.toLong(param.get("modelId")));
        row.set("user", UserUtils.getUserId());
        row.set("number", number);
        row.set("name", param.get("name"));
        row.set("dimmembers", JSON.toJSONString(param.get("dimMembers")));
        SaveServiceHelper.save(new DynamicObject[]{row});
        out.setSuccess(true);
        out.setId(row.getLong("id"));
        return out;
    }

    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
        ExcelApiOutput out = new ExcelApiOutput();
        out.setId(IDUtils.toLong(param.get("solutionId")));
        out.setSuccess(DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", out.getId())
                .and(new QFilter("user", "=", UserUtils.getUserId())).toArray()) > 0);
        return out;
    }
}
