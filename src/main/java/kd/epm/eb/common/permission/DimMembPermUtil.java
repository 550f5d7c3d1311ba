package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 数据权限的控制维度与授权维度组合。
 * 体系的权限控制维度保存在 eb_permcontroldim（model，permcontroldim 为以 ! 分隔的维度编码），组织维度总是验权；
 * 授权维度组合为 eb_permdimgroup（model，bizmodel 为 0 时适用于全部业务模型，number、name，dimnumbers 为以 # 分隔的维度编码）。
 * 维度或维度组合在权限记录中以维度简码串表示，形如 !E!A!。
 */
public class DimMembPermUtil {

    private static final String PERM_CONTROL_DIM = "eb_permcontroldim";
    private static final String PERM_DIM_GROUP = "eb_permdimgroup";
    private static final String DIM_SPLIT = "!";
    private static final String GROUP_SPLIT = "#";

    /** 体系中配置的权限控制维度编码（按配置的顺序），未配置时为空 */
    public static List<String> getConfiguredPermControlDims(Long modelId) {
        List<String> nums = new ArrayList<>(8);
        if (IDUtils.isNull(modelId)) {
            return nums;
        }
        DynamicObject row = QueryServiceHelper.queryOne(PERM_CONTROL_DIM, "permcontroldim",
                new QFilter[]{new QFilter("model", "=", modelId)});
        String dims = row == null ? null : row.getString("permcontroldim");
        if (StringUtils.isNotEmpty(dims)) {
            for (String num : dims.split(DIM_SPLIT)) {
                if (StringUtils.isNotEmpty(num.trim()) && !nums.contains(num.trim())) {
                    nums.add(num.trim());
                }
            }
        }
        return nums;
    }

    /** 体系的权限控制维度（按维度顺序）：配置的维度，及总是验权的组织维度 */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<String> nums = getConfiguredPermControlDims(modelId);
        if (!nums.contains(SysDimensionEnum.Entity.getNumber())) {
            nums.add(SysDimensionEnum.Entity.getNumber());
        }
        List<Dimension> result = new ArrayList<>(nums.size());
        if (IDUtils.isNull(modelId)) {
            return result;
        }
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (nums.contains(dimension.getNumber())) {
                result.add(dimension);
            }
        }
        return result;
    }

    /** 维度是否需要校验数据权限 */
    public static boolean needCheckDataPerm(String dimNum, Long modelId) {
        if (StringUtils.isEmpty(dimNum)) {
            return false;
        }
        for (Dimension dimension : getPermControlDim(modelId)) {
            if (dimNum.equals(dimension.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** 体系下适用于业务模型的授权维度组合（组合中的维度都须是业务模型的维度） */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> result = new ArrayList<>(8);
        if (IDUtils.isNull(modelId)) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> bizDims = new LinkedHashSet<>(16);
        if (IDUtils.isNotNull(bizModelId)) {
            for (Dimension dimension : modelCache.getDimensionListByBusModel(bizModelId)) {
                bizDims.add(dimension.getNumber());
            }
        }
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(PERM_DIM_GROUP, "bizmodel,name,dimnumbers", filter.toArray(), "number")) {
            long groupBizModel = row.getLong("bizmodel");
            if (groupBizModel != 0L && IDUtils.isNotNull(bizModelId) && groupBizModel != bizModelId) {
                continue;
            }
            PermDimGroup group = toPermDimGroup(modelCache, row.getString("name"), row.getString("dimnumbers"));
            if (group != null && (bizDims.isEmpty() || bizDims.containsAll(group.getDimNums()))) {
                result.add(group);
            }
        }
        return result;
    }

    /** 体系下全部授权维度组合 */
    public static List<PermDimGroup> getPermControlDimGroup(long modelId) {
        return getPermControlDimGroup(modelId, 0L);
    }

    private static PermDimGroup toPermDimGroup(IModelCacheHelper modelCache, String name, String dimNumbers) {
        if (StringUtils.isEmpty(dimNumbers)) {
            return null;
        }
        List<Dimension> dims = new ArrayList<>(4);
        for (String num : dimNumbers.split(GROUP_SPLIT)) {
            Dimension dimension = modelCache.getDimension(num.trim());
            if (dimension == null) {
                return null;
            }
            dims.add(dimension);
        }
        sortBySeq(dims);
        List<BasedataPojo> pojos = new ArrayList<>(dims.size());
        for (Dimension dimension : dims) {
            pojos.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
        }
        return new PermDimGroup(name, pojos);
    }

    /**
     * 维度或维度组合的简码串，形如 !E!A!；sortBySeq 时按维度顺序排列，否则按给出的顺序
     */
    public static String getDimShortNumsStr(IModelCacheHelper modelCache, List<String> dimNums, boolean sortBySeq) {
        List<Dimension> dims = new ArrayList<>(dimNums.size());
        List<String> unknown = new ArrayList<>(1);
        for (String num : dimNums) {
            Dimension dimension = modelCache.getDimension(num);
            if (dimension == null) {
                unknown.add(num);
            } else {
                dims.add(dimension);
            }
        }
        if (sortBySeq) {
            sortBySeq(dims);
        }
        StringBuilder sb = new StringBuilder(DIM_SPLIT);
        for (Dimension dimension : dims) {
            sb.append(getShortNumber(dimension)).append(DIM_SPLIT);
        }
        for (String num : unknown) {
            sb.append(num).append(DIM_SPLIT);
        }
        return sb.toString();
    }

    /**
     * 引用了这些维度的简码串：各维度自身，含这些维度的授权维度组合，及已有权限记录中含这些维度的组合
     */
    public static Set<String> getRefDimShortNums(Set<Long> dimIds, Long modelId) {
        Set<String> result = new LinkedHashSet<>(8);
        if (dimIds == null || dimIds.isEmpty() || IDUtils.isNull(modelId)) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> dimNums = new LinkedHashSet<>(dimIds.size());
        Set<String> shortNums = new LinkedHashSet<>(dimIds.size());
        for (Long dimId : dimIds) {
            Dimension dimension = modelCache.getDimension(dimId);
            if (dimension != null) {
                dimNums.add(dimension.getNumber());
                shortNums.add(getDimShortNumStr(dimension));
            }
        }
        result.addAll(shortNums);
        for (PermDimGroup group : getPermControlDimGroup(modelId.longValue())) {
            if (!Collections.disjoint(group.getDimNums(), dimNums)) {
                result.add(getDimShortNumsStr(modelCache, group.getDimNums(), true));
            }
        }
        for (String dims : MembPermRecordUtil.getRecordDims(modelId)) {
            for (String shortNum : shortNums) {
                if (dims.contains(shortNum)) {
                    result.add(dims);
                }
            }
        }
        return result;
    }

    /** 单个维度的简码串，形如 !E! */
    static String getDimShortNumStr(Dimension dimension) {
        return DIM_SPLIT + getShortNumber(dimension) + DIM_SPLIT;
    }

    private static String getShortNumber(Dimension dimension) {
        return StringUtils.isEmpty(dimension.getShortNumber()) ? dimension.getNumber() : dimension.getShortNumber();
    }

    private static void sortBySeq(List<Dimension> dims) {
        Collections.sort(dims, new Comparator<Dimension>() {
            @Override
            public int compare(Dimension a, Dimension b) {
                return Integer.compare(a.getSeq(), b.getSeq());
            }
        });
    }
}
