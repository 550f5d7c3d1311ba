package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 体系的权限控制维度设置（eb_permcontroldim：model，permcontroldim 为以 ! 分隔的维度编码，modifier，modifytime）
 */
public class PermControlDimUtil {

    private static final Log log = LogFactory.getLog(PermControlDimUtil.class);

    private static final String PERM_CONTROL_DIM = "eb_permcontroldim";

    /** 体系中设置的权限控制维度（按维度顺序），未设置时为空 */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<Dimension> result = new ArrayList<>(8);
        if (IDUtils.isNull(modelId)) {
            return result;
        }
        List<String> nums = DimMembPermUtil.getConfiguredPermControlDims(modelId);
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (nums.contains(dimension.getNumber())) {
                result.add(dimension);
            }
        }
        return result;
    }

    /** 保存体系的权限控制维度（以 ! 分隔的维度编码） */
    public static void savePermControlDim(Long modelId, String permControlDims) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(PERM_CONTROL_DIM, "id,model,permcontroldim,modifier,modifytime",
                new QFilter[]{new QFilter("model", "=", modelId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(PERM_CONTROL_DIM);
            row.set("model", modelId);
        }
        row.set("permcontroldim", permControlDims == null ? "" : permControlDims);
        row.set("modifier", UserUtils.getUserId());
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        log.info("savePermControlDim model " + modelId + ": " + permControlDims);
    }

    /**
     * 预处理体系的权限控制维度（如引入体系后）：去掉体系中已不存在的维度，未设置时设为组织维度
     */
    public static void prePermControlDim(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        Set<String> modelDims = new LinkedHashSet<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            modelDims.add(dim.getString("number"));
        }
        List<String> nums = DimMembPermUtil.getConfiguredPermControlDims(modelId);
        List<String> kept = new ArrayList<>(nums.size());
        for (String num : nums) {
            if (modelDims.contains(num)) {
                kept.add(num);
            }
        }
        if (kept.isEmpty() && modelDims.contains(SysDimensionEnum.Entity.getNumber())) {
            kept.add(SysDimensionEnum.Entity.getNumber());
        }
        if (!kept.equals(nums)) {
            savePermControlDim(modelId, StringUtils.join(kept, "!"));
        }
    }
}
