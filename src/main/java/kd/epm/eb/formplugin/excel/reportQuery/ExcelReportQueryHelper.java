package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;

/**
 * excel开放查询：方案列表
 */
public class ExcelReportQueryHelper {

    public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {
        List<ExcelViewSolution> list = new ArrayList<>(16);
        for (AdHocSolution solution : ExcelReportQuerySchema.getSolutionList(param)) {
            ExcelViewSolution view = new ExcelViewSolution();
            view.setId(solution.getId());
            view.setNumber(solution.getNumber());
            view.setName(solution.getName());
            view.setModelId(solution.getModelId());
            list.add(view);
        }
        return list;
    }
}
