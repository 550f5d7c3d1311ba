package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 组织维度的成员权限：当前用户在数据集所属业务模型下有读权限的组织。
 */
public class EntityDimPermHelper {

    /** 有权限的组织 id；组织维度不受权限控制（或用户不受限）时为 null */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long dataSetId) {
        Long bizModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(dataSetId);
        return DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, true);
    }
}
