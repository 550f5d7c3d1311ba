package kd.epm.eb.formplugin.excel.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;

/**
 * excel公式取数：当前用户的维度成员权限
 */
public class ExcelQueryValue {

    private static final ExcelQueryValue INSTANCE = new ExcelQueryValue();

    public static ExcelQueryValue getInstance() {
        return INSTANCE;
    }

    /**
     * 模型（modelId）下受权限控制的各维度中，当前用户可读、可写的成员；写权限的成员只列为 write
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long bizModelId = param.get("bizModelId") == null ? 0L : IDUtils.toLong(param.get("bizModelId"));
        List<ExcelPermissionEntity> result = new ArrayList<>(16);
        for (Dimension dimension : DimMembPermUtil.getPermControlDim(modelId)) {
            Set<String> write = DimMembPermHelper.getPermMembNumbers(dimension.getNumber(), modelId, bizModelId, DimMembPermType.WRITE, true);
            Set<String> read = DimMembPermHelper.getPermMembNumbers(dimension.getNumber(), modelId, bizModelId, DimMembPermType.READ, true);
            if (read == null) {
                continue;
            }
            for (String number : read) {
                ExcelPermissionEntity perm = new ExcelPermissionEntity();
                perm.setDimensionNumber(dimension.getNumber());
                perm.setMemberNumber(number);
                perm.setPermission(write != null && write.contains(number) ? DimMembPermType.WRITE.getBoxKey() : DimMembPermType.READ.getBoxKey());
                result.add(perm);
            }
        }
        return result;
    }
}
