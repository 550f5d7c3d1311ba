package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.excel.CellDropdown;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度关系：方案（epm_dimensionrelation，分录 entryentity 的 dimension、dimview、dimproperty）与成员关系记录
 * （epm_dimmemberrelation：relationid、dimension1..6 及其范围 dimension1range..6range、status、startperiod、endperiod、dseq）。
 * 方案的第一个维度为主维度，其成员决定其余维度可用的成员。
 */
public class DimensionRelationUtils {

    /** 按成员设置时可用的范围 */
    public static final Set<RangeEnum> VALID_RANGE = Collections.unmodifiableSet(EnumSet.allOf(RangeEnum.class));
    /** 按属性设置时可用的范围 */
    public static final Set<PropRangeEnum> VALID_PROP_RANGE = Collections.unmodifiableSet(EnumSet.allOf(PropRangeEnum.class));

    private static final String RELATION = "epm_dimensionrelation";
    private static final String MEMBER_RELATION = "epm_dimmemberrelation";
    private static final int MAX_DIMS = 6;
    private static final int DROPDOWN_ROWS = 1000;

    private DimensionRelationUtils() {
    }

    private static List<DimRelation> loadRelations(Collection<Long> relationIds) {
        Map<Long, DimRelation> relations = new LinkedHashMap<>(8);
        Set<Long> ids = new LinkedHashSet<>(relationIds == null ? Collections.<Long>emptySet() : relationIds);
        ids.remove(null);
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        for (DynamicObject row : QueryServiceHelper.query(RELATION,
                "id,number,name,model,enable,entryentity.dimension,entryentity.dimension.number,entryentity.dimension.name,"
                        + "entryentity.dimview,entryentity.dimproperty", new QFilter[]{new QFilter("id", "in", ids)})) {
            Long id = row.getLong("id");
            DimRelation relation = relations.get(id);
            if (relation == null) {
                relation = new DimRelation(id, row.getString("number"), row.getString("name"), row.getLong("model"),
                        row.get("enable") == null || row.getBoolean("enable"));
                relations.put(id, relation);
            }
            long dimId = row.getLong("entryentity.dimension");
            if (dimId != 0L) {
                relation.addEntry(new DimRelationEntry(relation.getDimMap().size() + 1, dimId,
                        row.getString("entryentity.dimension.number"), row.getString("entryentity.dimension.name"),
                        row.getLong("entryentity.dimview"), row.getLong("entryentity.dimproperty")));
            }
        }
        return new ArrayList<>(relations.values());
    }

    private static List<DynamicObject> loadRecords(Long relationId) {
        StringBuilder fields = new StringBuilder("id,relationid,status,startperiod,endperiod,dseq");
        for (int i = 1; i <= MAX_DIMS; i++) {
            fields.append(",dimension").append(i).append(",dimension").append(i).append("range");
        }
        return QueryServiceHelper.query(MEMBER_RELATION, fields.toString(),
                new QFilter[]{new QFilter("relationid", "=", relationId)}, "dseq");
    }

    /** 成员关系记录中一个维度的成员（或属性值）按范围展开后的成员编码 */
    private static Set<String> expand(IModelCacheHelper modelCache, DimRelationEntry entry, DynamicObject record) {
        Set<String> numbers = new LinkedHashSet<>(16);
        long id = record.getLong(entry.getField());
        int range = record.getInt(entry.getField() + "range");
        if (id == 0L) {
            return numbers;
        }
        if (entry.getPropertyId() != 0L) {
            List<Member> members = MemberPropCacheService.getOrCreate(modelCache.getModelId())
                    .getMembersByPropValues(entry.getDimId(), id);
            for (Member member : members) {
                for (Member m : modelCache.getMember(entry.getDimNumber(), entry.getViewId(), member.getNumber(),
                        RangeEnum.ALL_DETAIL_INCLUDE.getIndex())) {
                    numbers.add(m.getNumber());
                }
            }
            return numbers;
        }
        Member member = modelCache.getMember(entry.getDimNumber(), entry.getViewId(), id);
        if (member != null) {
            for (Member m : modelCache.getMember(entry.getDimNumber(), entry.getViewId(), member.getNumber(),
                    range == 0 ? RangeEnum.ONLY.getIndex() : range)) {
                numbers.add(m.getNumber());
            }
        }
        return numbers;
    }

    private static boolean enabled(DynamicObject record) {
        return record.get("status") == null || record.getBoolean("status");
    }

    /** 启用的方案中各维度在启用的成员关系记录里出现的成员编码：维度编码 -> 成员编码 */
    public static Map<String, Set<String>> getRelationMap(long modelId, long bizModelId, List<Long> relationIds) {
        Map<String, Set<String>> result = new LinkedHashMap<>(8);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DimRelation relation : loadRelations(relationIds)) {
            if (!relation.isEnable()) {
                continue;
            }
            List<DynamicObject> records = loadRecords(relation.getId());
            for (DimRelationEntry entry : relation.getDimMap().values()) {
                Set<String> numbers = result.computeIfAbsent(entry.getDimNumber(), k -> new LinkedHashSet<>(16));
                for (DynamicObject record : records) {
                    if (enabled(record)) {
                        numbers.addAll(expand(modelCache, entry, record));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 成员组合（维度编码 -> 成员编码）是否满足各启用方案：方案中有两个以上维度给出了成员时，须有一条启用的成员关系记录
     * 同时包含这些成员；periodId 不为 0 时记录的启用、禁用期间须包含该预算期间。
     */
    public static boolean isValidRelation(IModelCacheHelper modelCache, long bizModelId, long periodId, Map<String, String> memberMap,
                                          Map<String, Set<String>> dimRelMap, List<Long> relationIds) {
        if (memberMap == null || memberMap.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, String> e : memberMap.entrySet()) {
            Set<String> members = dimRelMap == null ? null : dimRelMap.get(e.getKey());
            if (members != null && !members.contains(e.getValue())) {
                return false;
            }
        }
        for (DimRelation relation : loadRelations(relationIds)) {
            if (!relation.isEnable()) {
                continue;
            }
            List<DimRelationEntry> entries = new ArrayList<>(relation.getDimMap().size());
            for (DimRelationEntry entry : relation.getDimMap().values()) {
                if (memberMap.containsKey(entry.getDimNumber())) {
                    entries.add(entry);
                }
            }
            if (entries.size() < 2) {
                continue;
            }
            boolean matched = false;
            for (DynamicObject record : loadRecords(relation.getId())) {
                if (!enabled(record) || !inPeriod(modelCache, record, periodId)) {
                    continue;
                }
                boolean all = true;
                for (DimRelationEntry entry : entries) {
                    if (!expand(modelCache, entry, record).contains(memberMap.get(entry.getDimNumber()))) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static boolean inPeriod(IModelCacheHelper modelCache, DynamicObject record, long periodId) {
        if (periodId == 0L) {
            return true;
        }
        String dim = SysDimensionEnum.BudgetPeriod.getNumber();
        Member period = modelCache.getMember(dim, periodId);
        Member start = modelCache.getMember(dim, record.getLong("startperiod"));
        Member end = modelCache.getMember(dim, record.getLong("endperiod"));
        if (period == null || (start == null && end == null)) {
            return true;
        }
        List<Member> all = modelCache.getMemberBetween(dim, start == null ? period.getNumber() : start.getNumber(),
                end == null ? period.getNumber() : end.getNumber(), false);
        return all.contains(period);
    }

    private static String key(DimRelationEntry entry) {
        return entry.getDimId() + "_" + entry.getViewId();
    }

    /** 同一维度与视图的组合是否在不同方案中既按成员、又按属性设置 */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<String, Boolean> byProperty = new HashMap<>(16);
        for (DimRelation relation : loadRelations(relationIds)) {
            for (DimRelationEntry entry : relation.getDimMap().values()) {
                Boolean prop = entry.getPropertyId() != 0L;
                Boolean old = byProperty.put(key(entry), prop);
                if (old != null && !old.equals(prop)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 是否有两个方案共有两个以上相同的维度与视图的组合 */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List<Long> relationIds) {
        List<DimRelation> relations = loadRelations(relationIds);
        for (int i = 0; i < relations.size(); i++) {
            Set<String> keys = new HashSet<>(8);
            for (DimRelationEntry entry : relations.get(i).getDimMap().values()) {
                keys.add(key(entry));
            }
            for (int j = i + 1; j < relations.size(); j++) {
                int same = 0;
                for (DimRelationEntry entry : relations.get(j).getDimMap().values()) {
                    if (keys.contains(key(entry))) {
                        same++;
                    }
                }
                if (same >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 各方案的主维度到其余维度的依赖是否成环 */
    public static boolean isCircle(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<String, Set<String>> edges = new HashMap<>(16);
        for (DimRelation relation : loadRelations(relationIds)) {
            List<DimRelationEntry> entries = new ArrayList<>(relation.getDimMap().values());
            if (entries.isEmpty()) {
                continue;
            }
            String main = entries.get(0).getDimNumber();
            for (DimRelationEntry entry : entries.subList(1, entries.size())) {
                edges.computeIfAbsent(main, k -> new HashSet<>(4)).add(entry.getDimNumber());
            }
        }
        Set<String> done = new HashSet<>(16);
        for (String dim : edges.keySet()) {
            if (hasCycle(dim, edges, new HashSet<String>(8), done)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCycle(String dim, Map<String, Set<String>> edges, Set<String> path, Set<String> done) {
        if (path.contains(dim)) {
            return true;
        }
        if (done.contains(dim)) {
            return false;
        }
        path.add(dim);
        for (String next : edges.getOrDefault(dim, Collections.<String>emptySet())) {
            if (hasCycle(next, edges, path, done)) {
                return true;
            }
        }
        path.remove(dim);
        done.add(dim);
        return false;
    }

    /** 方案中按成员设置的各维度上当前用户有读权限的成员 id：维度编码 -> 成员 id（不受限时为 null） */
    public static Map<String, Set<Long>> getDimPermMemIdMap(IModelCacheHelper modelCache, DimRelation relation) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (DimRelationEntry entry : relation.getDimMap().values()) {
            if (entry.getPropertyId() == 0L) {
                result.put(entry.getDimNumber(), DimMembPermHelper.getPermMembIds(entry.getDimNumber(),
                        modelCache.getModelId(), 0L, DimMembPermType.READ, true));
            }
        }
        return result;
    }

    /** 视图下编码为 number 的成员是否在有权限的成员中（permMembIds 为 null 时不受限） */
    public static boolean memberHasPerm(IModelCacheHelper modelCache, Set<Long> permMembIds, DimRelationEntry entry, String number) {
        if (permMembIds == null) {
            return true;
        }
        Member member = modelCache.getMember(entry.getDimNumber(), entry.getViewId(), number);
        return member != null && permMembIds.contains(member.getId());
    }

    /** 成员关系记录的最大顺序号 */
    public static int getMaxSeq(Long relationId) {
        return CommonServiceHelper.getMaxDseq(MEMBER_RELATION, new QFilter("relationid", "=", relationId));
    }

    /**
     * 成员关系导入模板的表头行（“*维度名称(维度编码)”、“范围(维度编码Range)”……“状态(status)”、“启用期间(startperiod)”、
     * “禁用期间(endperiod)”）与范围、状态列的下拉选项
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String schemeId) {
        List<String> head = new ArrayList<>(16);
        List<CellDropdown> dropdowns = new ArrayList<>(8);
        List<DimRelation> relations = loadRelations(Collections.singletonList(Long.valueOf(schemeId)));
        int firstRow = 3;
        int lastRow = firstRow + DROPDOWN_ROWS - 1;
        String rangeText = ResManager.loadKDString("范围", "DimensionRelationUtils_0", "epm-eb-formplugin");
        if (!relations.isEmpty()) {
            for (DimRelationEntry entry : relations.get(0).getDimMap().values()) {
                head.add("*" + entry.getDimName() + "(" + entry.getDimNumber() + ")");
                List<String> items = new ArrayList<>(8);
                if (entry.getPropertyId() != 0L) {
                    for (PropRangeEnum range : VALID_PROP_RANGE) {
                        items.add(range.getName());
                    }
                } else {
                    for (RangeEnum range : VALID_RANGE) {
                        items.add(range.getName());
                    }
                }
                dropdowns.add(new CellDropdown(firstRow, lastRow, head.size(), head.size(), items.toArray(new String[0])));
                head.add("*" + entry.getDimName() + rangeText + "(" + entry.getDimNumber() + "Range)");
            }
        }
        String enable = ResManager.loadKDString("启用", "DimensionRelationUtils_1", "epm-eb-formplugin");
        String disable = ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin");
        dropdowns.add(new CellDropdown(firstRow, lastRow, head.size(), head.size(), new String[]{enable, disable}));
        head.add("*" + ResManager.loadKDString("状态", "DimensionRelationUtils_2", "epm-eb-formplugin") + "(status)");
        head.add(ResManager.loadKDString("启用期间", "DimensionRelationUtils_3", "epm-eb-formplugin") + "(startperiod)");
        head.add(ResManager.loadKDString("禁用期间", "DimensionRelationUtils_4", "epm-eb-formplugin") + "(endperiod)");
        List<String[]> heads = new ArrayList<>(Arrays.<String[]>asList(head.toArray(new String[0])));
        return Pair.of(heads, dropdowns);
    }
}
