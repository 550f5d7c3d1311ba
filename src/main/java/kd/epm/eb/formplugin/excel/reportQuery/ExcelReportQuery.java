package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * excel开放查询：维度F7的可选成员，数据集的维度
 */
public class ExcelReportQuery {

    /** 维度（dimNumber）上当前用户可读的启用成员编码；bizModelId 可选 */
    public List<String> getReportQueryF7Scope(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        String dimNumber = String.valueOf(param.get("dimNumber"));
        Long bizModelId = param.get("bizModelId") == null ? 0L : IDUtils.toLong(param.get("bizModelId"));
        Set<String> perm = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, DimMembPermType.READ, true);
        List<String> numbers = new ArrayList<>(16);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return numbers;
        }
        for (Member member : dimension.getAllMembers()) {
            if (member.isEnable() && (perm == null || perm.contains(member.getNumber()))) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /** 数据集（dataSetId）的维度 id */
    public List<Long> getDimenstionsByDataSet(Map<String, Object> param) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(param.get("modelId")));
        List<Long> ids = new ArrayList<>(16);
        for (Dimension dimension : modelCache.getDimensionList(IDUtils.toLong(param.get("dataSetId")))) {
            ids.add(dimension.getId());
        }
        return ids;
    }
}
