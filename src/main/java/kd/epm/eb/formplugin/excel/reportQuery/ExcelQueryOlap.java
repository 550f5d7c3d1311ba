package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * excel开放查询取数：数据集（dataSetId）的维度顺序，按各维度成员（members：维度编码 -> 成员编码列表）查多维库
 */
public class ExcelQueryOlap {

    /** 返回 dims（维度顺序）与 cells（每个单元格按维度顺序的成员与值） */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryOlapValue(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long dataSetId = IDUtils.toLong(param.get("dataSetId"));
        List<String> dims = getDimSeq(param);
        List<List<Object>> cells = new ArrayList<>(16);
        for (BGCell cell : ShrekOlapServiceHelper.queryData(modelId, dataSetId, (Map<String, List<String>>) param.get("members"))) {
            List<Object> row = new ArrayList<>(dims.size() + 1);
            dims.forEach(dim -> row.add(cell.getMemberMap().get(dim)));
            row.add(cell.getValue());
            cells.add(row);
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("dims", dims);
        result.put("cells", cells);
        return result;
    }

    public List<String> getDimSeq(Map<String, Object> param) {
        return Arrays.asList(ModelCacheContext.getOrCreate(IDUtils.toLong(param.get("modelId")))
                .getDimensionNums(IDUtils.toLong(param.get("dataSetId"))));
    }
}
