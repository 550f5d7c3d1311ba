package kd.epm.eb.common.permission;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度成员权限记录的读写。
 * 主记录 eb_dimmembperm：model、bizmodel（管理权限为 0）、dims（维度简码串，如 !E!A!）、user（用户或用户组 id）、
 * permgroup（PermGroupEnum 的 value）、modifier、modifytime；
 * 明细 eb_dimmembpermentry：mainid、seq（行号）、dimindex（组合中的第几个维度）、member（成员或属性值 id）、
 * ismember、permval（DimMembPermType 的 divNum 按位或）。
 */
public class MembPermRecordUtil {

    private static final Log log = LogFactory.getLog(MembPermRecordUtil.class);

    private static final String MAIN = "eb_dimmembperm";
    private static final String DETAIL = "eb_dimmembpermentry";
    private static final String MAIN_FIELDS = "id,model,bizmodel,dims,user,permgroup,modifier,modifytime";

    /** 用户（或用户组）在维度（组合）上的权限记录：用户 id -> 主记录（含明细） */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizModelId, List<String> dimNums,
                                                                  Collection<Long> userIds, PermGroupEnum permGroup) {
        Map<Long, DimMembPermRecord> result = new HashMap<>(16);
        if (IDUtils.isNull(modelId) || dimNums == null || dimNums.isEmpty() || userIds == null || userIds.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dims = DimMembPermUtil.getDimShortNumsStr(modelCache, dimNums, false);
        Long bizModel = PermGroupEnum.MANAGER == permGroup ? Long.valueOf(0L) : toId(bizModelId);
        for (DimMembPermRecord record : getPermRecords(modelId, Collections.singleton(bizModel), dims, userIds, permGroup)) {
            if (!result.containsKey(record.getUserId())) {
                result.put(record.getUserId(), record);
            }
        }
        return result;
    }

    /**
     * 用户（或用户组）在维度（组合）上的全部权限记录（含明细）；bizModelIds 为空时不限业务模型
     */
    public static List<DimMembPermRecord> getPermRecords(Long modelId, Collection<Long> bizModelIds, String dims,
                                                         Collection<Long> userIds, PermGroupEnum permGroup) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dims", "=", dims));
        filter.and(new QFilter("user", "in", userIds));
        if (permGroup != null) {
            filter.and(new QFilter("permgroup", "=", permGroup.getValue()));
        }
        if (bizModelIds != null && !bizModelIds.isEmpty()) {
            filter.and(new QFilter("bizmodel", "in", bizModelIds));
        }
        return toRecords(QueryServiceHelper.query(MAIN, MAIN_FIELDS, filter.toArray(), "id"));
    }

    private static List<DimMembPermRecord> toRecords(List<DynamicObject> rows) {
        List<DimMembPermRecord> records = new ArrayList<>(rows.size());
        if (rows.isEmpty()) {
            return records;
        }
        Map<Long, DimMembPermRecord> byId = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            java.util.Date time = row.getDate("modifytime");
            DimMembPermRecord record = new DimMembPermRecord(row.getLong("id"), row.getLong("model"), row.getString("dims"),
                    row.getLong("user"), row.getLong("bizmodel"), PermGroupEnum.getByValue(row.getString("permgroup")),
                    row.getLong("modifier"), time == null ? null : new Timestamp(time.getTime()));
            record.setAllDetailRecords(new TreeMap<Integer, DimMembPermDetailRecord[]>());
            byId.put(record.getId(), record);
            records.add(record);
        }
        Map<Long, Map<Integer, List<DimMembPermDetailRecord>>> details = new HashMap<>(rows.size());
        for (DynamicObject row : QueryServiceHelper.query(DETAIL, "id,mainid,seq,dimindex,member,ismember,permval",
                new QFilter[]{new QFilter("mainid", "in", byId.keySet())}, "seq,dimindex")) {
            DimMembPermDetailRecord detail = new DimMembPermDetailRecord(row.getLong("mainid"), row.getLong("id"),
                    row.getLong("member"), (byte) row.getInt("permval"), row.getInt("seq"), row.getBoolean("ismember"),
                    row.getInt("dimindex"));
            details.computeIfAbsent(detail.getMainId(), k -> new TreeMap<>()).computeIfAbsent(detail.getSeq(),
                    k -> new ArrayList<>(2)).add(detail);
        }
        for (Map.Entry<Long, Map<Integer, List<DimMembPermDetailRecord>>> main : details.entrySet()) {
            Map<Integer, DimMembPermDetailRecord[]> all = byId.get(main.getKey()).getAllDetailRecords();
            for (Map.Entry<Integer, List<DimMembPermDetailRecord>> line : main.getValue().entrySet()) {
                int size = 0;
                for (DimMembPermDetailRecord detail : line.getValue()) {
                    size = Math.max(size, detail.getIndex() + 1);
                }
                DimMembPermDetailRecord[] array = new DimMembPermDetailRecord[size];
                for (DimMembPermDetailRecord detail : line.getValue()) {
                    array[detail.getIndex()] = detail;
                }
                all.put(line.getKey(), array);
            }
        }
        return records;
    }

    /**
     * 保存权限记录：主记录按 id 新增或更新，明细整体替换；没有任何权限的行不保存，没有明细的主记录删除
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> permList, List<String> dimNums, Long bizModelId,
                                           Long modelId, MembPermOpType opType) {
        if (permList == null || permList.isEmpty()) {
            return;
        }
        List<DynamicObject> mains = new ArrayList<>(permList.size());
        List<DynamicObject> details = new ArrayList<>(16);
        List<Object> emptyMainIds = new ArrayList<>(4);
        for (DimMembPermRecord record : permList) {
            DeleteServiceHelper.delete(DETAIL, new QFilter[]{new QFilter("mainid", "=", record.getId())});
            int lines = 0;
            Map<Integer, DimMembPermDetailRecord[]> all = record.getAllDetailRecords();
            if (all != null) {
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> line : all.entrySet()) {
                    byte permVal = 0;
                    for (DimMembPermDetailRecord detail : line.getValue()) {
                        if (detail != null) {
                            permVal |= detail.getPermVal();
                        }
                    }
                    if (permVal == 0) {
                        continue;
                    }
                    lines++;
                    for (DimMembPermDetailRecord detail : line.getValue()) {
                        if (detail == null) {
                            continue;
                        }
                        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DETAIL);
                        row.set("id", detail.getEntryId() == 0L ? null : detail.getEntryId());
                        row.set("mainid", record.getId());
                        row.set("seq", line.getKey());
                        row.set("dimindex", detail.getIndex());
                        row.set("member", detail.getMemberId());
                        row.set("ismember", detail.isMember());
                        row.set("permval", (int) permVal);
                        details.add(row);
                    }
                }
            }
            if (lines == 0) {
                emptyMainIds.add(record.getId());
                continue;
            }
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN);
            main.set("id", record.getId());
            main.set("model", record.getModelId() == null ? modelId : record.getModelId());
            main.set("bizmodel", PermGroupEnum.MANAGER == record.getPermGroup() ? Long.valueOf(0L)
                    : toId(record.getBizModelId() == null ? bizModelId : record.getBizModelId()));
            main.set("dims", record.getDimShortNums());
            main.set("user", record.getUserId());
            main.set("permgroup", record.getPermGroup() == null ? PermGroupEnum.DATA.getValue() : record.getPermGroup().getValue());
            main.set("modifier", record.getModifierId());
            main.set("modifytime", record.getModifyTime() == null ? new Timestamp(System.currentTimeMillis()) : record.getModifyTime());
            mains.add(main);
        }
        if (!emptyMainIds.isEmpty()) {
            DeleteServiceHelper.delete(MAIN, emptyMainIds.toArray());
        }
        SaveServiceHelper.save(mains.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        log.info("batchSavePermRecord " + opType + ": model " + modelId + ", dims " + dimNums + ", saved " + mains.size()
                + ", removed " + emptyMainIds.size());
    }

    /** 体系下维度（组合）简码串对应的主记录 id */
    public static Set<Long> getMainRecordIdByDims(Long modelId, Set<String> dimShortNumStrs, PermGroupEnum permGroup) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (IDUtils.isNull(modelId) || dimShortNumStrs == null || dimShortNumStrs.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dims", "in", dimShortNumStrs));
        if (permGroup != null) {
            filter.and(new QFilter("permgroup", "=", permGroup.getValue()));
        }
        for (DynamicObject row : QueryServiceHelper.query(MAIN, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 删除体系下含这些维度的权限记录（单维度及含其的维度组合） */
    public static void delPermRecordByDims(Long modelId, Set<Long> dimIds, PermGroupEnum permGroup) {
        if (IDUtils.isNull(modelId) || dimIds == null || dimIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (permGroup != null) {
            filter.and(new QFilter("permgroup", "=", permGroup.getValue()));
        }
        deleteMains(filterByDims(modelId, dimIds, QueryServiceHelper.query(MAIN, "id,dims", filter.toArray())));
    }

    /** 删除体系下业务模型的权限记录；dimIds 不为空时只删除含这些维度的记录 */
    public static void delPermRecordByBcrAndDim(Long modelId, Long bizModelId, Collection<Long> dimIds) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("bizmodel", "=", toId(bizModelId)));
        List<DynamicObject> rows = QueryServiceHelper.query(MAIN, "id,dims", filter.toArray());
        deleteMains(dimIds == null || dimIds.isEmpty() ? rows : filterByDims(modelId, dimIds, rows));
    }

    /** 体系下已有权限记录的维度（组合）简码串 */
    static Set<String> getRecordDims(Long modelId) {
        Set<String> dims = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(MAIN, "dims", new QFilter[]{new QFilter("model", "=", modelId)})) {
            dims.add(row.getString("dims"));
        }
        return dims;
    }

    private static List<DynamicObject> filterByDims(Long modelId, Collection<Long> dimIds, List<DynamicObject> rows) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> shortNums = new LinkedHashSet<>(dimIds.size());
        for (Long dimId : dimIds) {
            Dimension dimension = modelCache.getDimension(dimId);
            if (dimension != null) {
                shortNums.add(DimMembPermUtil.getDimShortNumStr(dimension));
            }
        }
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String dims = row.getString("dims");
            for (String shortNum : shortNums) {
                if (dims != null && dims.contains(shortNum)) {
                    result.add(row);
                    break;
                }
            }
        }
        return result;
    }

    private static void deleteMains(List<DynamicObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        DeleteServiceHelper.delete(DETAIL, new QFilter[]{new QFilter("mainid", "in", ids)});
        DeleteServiceHelper.delete(MAIN, ids.toArray());
        log.info("deleted member permission records " + ids);
    }

    private static Long toId(Long id) {
        return id == null ? Long.valueOf(0L) : id;
    }
}
