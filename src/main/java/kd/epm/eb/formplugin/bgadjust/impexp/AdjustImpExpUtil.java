package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 调整单明细分录引入引出：模板的隐藏列、必录列，体系的自定义维度（按次序对应分录的 customdim1~6），成员查询的过滤；
 * 调整规则（bgm_adjustrule 的分录：entity、account、customdim1~6 各为以 ; 分隔的成员串）圈定的成员。
 * 成员串的一项为“成员编码”或“成员编码,范围”（RangeEnum 的值，缺省为所有下级含自身），或“维度!属性值长编码”的属性值；只取明细成员。
 */
public class AdjustImpExpUtil {

    private static final String CUSTOM_DIM = "customdim";

    /** 明细分录中不引入的列（由系统计算或回填），按前缀 */
    public static List<String> getDetailHiddenColumns() {
        return new ArrayList<>(Arrays.asList("budgetdata", "budgetbalance", "finaldata", "submitvalue", "defaultbailorg"));
    }

    public static List<String> getMustInputColumns() {
        return new ArrayList<>(Arrays.asList("entity.number", "account.number", "period.number", "adjustdata"));
    }

    /** 体系的自定义维度（非预置维度，按维度次序），键为分录字段 customdim1~6 */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (!dim.isPreset()) {
                result.put(CUSTOM_DIM + (result.size() + 1), dim);
            }
        }
        return result;
    }

    /** 成员（维度成员树）只查本体系的 */
    public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId) {
        if (baseDataKey != null && baseDataKey.endsWith("membertree")) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
    }

    /** 自定义维度列单独查询，只查该列对应维度的成员 */
    public static void setEBQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId) {
        if (colKey == null || !colKey.startsWith(CUSTOM_DIM)) {
            return;
        }
        Dimension dim = getCustomDimsByModel(modelId).get(colKey.substring(0, colKey.indexOf('.')));
        if (dim != null) {
            qFilterList.add(new QFilter("dimension", "=", dim.getId()));
        }
    }

    /** 组织成员串一项圈定的明细组织编码 */
    public static Set<String> getEntityMemberNumberSet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
            String entityStr, Long viewId) {
        return getMemberNumbers(modelCacheHelper, memberPropCache, SysDimensionEnum.Entity.getNumber(), entityStr, viewId);
    }

    private static Set<String> getMemberNumbers(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
            String dimNumber, String entityStr, Long viewId) {
        Set<String> numbers = new HashSet<>(16);
        List<Member> members;
        if (entityStr.contains("!")) {
            members = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewId,
                    MemberPropCache.getCustomPropertyValue(memberPropCache, entityStr));
        } else {
            String[] parts = entityStr.split(",");
            int range = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : RangeEnum.ALL.getIndex();
            members = modelCacheHelper.getMember(dimNumber, viewId, parts[0].trim(), range);
        }
        for (Member member : members) {
            if (member.isLeaf()) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /** 规则中组织含 entityNumber 的行圈定的科目；有一行不限科目时为 null */
    public static Set<String> getAllAccountNumber(String entityNumber, List<DynamicObject> ruleDetailList, Long modelId,
            Long bizModelId) {
        return getRuleNumbers("account", SysDimensionEnum.Account.getNumber(), "entity", SysDimensionEnum.Entity.getNumber(),
                entityNumber, ruleDetailList, modelId, bizModelId);
    }

    /** 规则中科目含 accountNumber 的行在自定义维度字段 key 上圈定的成员；有一行不限时为 null */
    public static Set<String> getAllCustomDimNumbers(String key, List<DynamicObject> ruleDetailList, String accountNumber,
            IModelCacheHelper modelCacheHelper, Long modelId, Long bizModelId) {
        Dimension dim = getCustomDimsByModel(modelId).get(key);
        return dim == null ? null : getRuleNumbers(key, dim.getNumber(), "account", SysDimensionEnum.Account.getNumber(),
                accountNumber, ruleDetailList, modelId, bizModelId);
    }

    /** 规则行中 byField 圈定了 byNumber（或不限）的，其 field 圈定的成员的并集；有一行 field 为空（不限）时为 null */
    private static Set<String> getRuleNumbers(String field, String dimNumber, String byField, String byDimNumber,
            String byNumber, List<DynamicObject> ruleDetailList, Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Set<String> result = new HashSet<>(16);
        for (DynamicObject rule : ruleDetailList) {
            String byStr = rule.getString(byField);
            if (StringUtils.isNotEmpty(byStr) && !numbers(modelCacheHelper, memberPropCache, byDimNumber, byStr, bizModelId).contains(byNumber)) {
                continue;
            }
            String str = rule.getString(field);
            if (StringUtils.isEmpty(str)) {
                return null;
            }
            result.addAll(numbers(modelCacheHelper, memberPropCache, dimNumber, str, bizModelId));
        }
        return result;
    }

    private static Set<String> numbers(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimNumber,
            String memberStr, Long bizModelId) {
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Set<String> numbers = new HashSet<>(16);
        for (String item : memberStr.split(";")) {
            if (!item.trim().isEmpty()) {
                numbers.addAll(getMemberNumbers(modelCacheHelper, memberPropCache, dimNumber, item.trim(), viewId));
            }
        }
        return numbers;
    }
}
