package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 用户在一组维度上某项成员权限（读、写、授权、管理）的校验器。
 * 维度按授权维度组合分组（其余维度各自一组）；用户及其所在用户组在某组上没有权限记录时该组不受限，
 * 体系管理员不受限。受限的组须有一行权限记录含该权限项（写含读），且行中每个维度的成员与待校验成员相同，
 * 或为其上级（该行含“包含下级”），或为其属性值。
 */
public class DimMemberPermChecker {

    private final Long modelId;
    private final DimMembPermType permType;
    private final List<Unit> restricted = new ArrayList<>(4);
    private IModelCacheHelper modelCache;
    private final Map<Long, Set<Long>> propMembers = new HashMap<>(8);

    /**
     * @param onlyPermControlDims 是否只校验其中的权限控制维度
     */
    public DimMemberPermChecker(Long modelId, Long bizModelId, List<String> dimNums, boolean onlyPermControlDims,
                                Long userId, DimMembPermType permType) {
        this.modelId = modelId;
        this.permType = permType;
        if (IDUtils.isNull(modelId) || dimNums == null || dimNums.isEmpty() || permType == null
                || MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return;
        }
        modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> dims = new LinkedHashSet<>(dimNums.size());
        Set<String> controlled = new HashSet<>(8);
        for (Dimension dimension : DimMembPermUtil.getPermControlDim(modelId)) {
            controlled.add(dimension.getNumber());
        }
        for (String dimNum : dimNums) {
            if (modelCache.getDimension(dimNum) != null && (!onlyPermControlDims || controlled.contains(dimNum))) {
                dims.add(dimNum);
            }
        }
        if (dims.isEmpty()) {
            return;
        }
        Set<Long> owners = new HashSet<>(UserUtils.getAllRefUserGroupIds(userId == null ? 0L : userId));
        owners.add(userId);
        boolean manager = DimMembPermType.MANAGER == permType;
        PermGroupEnum permGroup = manager ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        Collection<Long> bizModels = manager ? Arrays.asList(0L)
                : IDUtils.isNull(bizModelId) ? null : Arrays.asList(bizModelId, 0L);
        List<List<String>> units = new ArrayList<>(dims.size());
        if (!manager) {
            for (PermDimGroup group : DimMembPermUtil.getPermControlDimGroup(modelId, bizModelId)) {
                if (dims.containsAll(group.getDimNums())) {
                    units.add(group.getDimNums());
                    dims.removeAll(group.getDimNums());
                }
            }
        }
        for (String dim : dims) {
            units.add(Arrays.asList(dim));
        }
        for (List<String> unitDims : units) {
            String dimStr = DimMembPermUtil.getDimShortNumsStr(modelCache, unitDims, false);
            List<DimMembPermRecord> records = MembPermRecordUtil.getPermRecords(modelId, bizModels, dimStr, owners, permGroup);
            if (records.isEmpty()) {
                continue;
            }
            Unit unit = new Unit(unitDims);
            for (DimMembPermRecord record : records) {
                if (record.getAllDetailRecords() == null) {
                    continue;
                }
                for (DimMembPermDetailRecord[] line : record.getAllDetailRecords().values()) {
                    if (line.length > 0 && hasPerm(permVal(line))) {
                        unit.lines.add(line);
                    }
                }
            }
            restricted.add(unit);
        }
    }

    /** 是否在这些维度上不受限 */
    public boolean hasAllPerm() {
        return restricted.isEmpty();
    }

    /** 维度编码 -> 成员（或属性值）的组合是否有权限；未给出成员的维度不校验 */
    public boolean check(Map<String, MemberItem> memberItems) {
        for (Unit unit : restricted) {
            boolean ok = false;
            for (DimMembPermDetailRecord[] line : unit.lines) {
                if (matches(unit, line, memberItems)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Unit unit, DimMembPermDetailRecord[] line, Map<String, MemberItem> memberItems) {
        boolean includeChildren = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal(line));
        for (int i = 0; i < unit.dims.size(); i++) {
            String dimNum = unit.dims.get(i);
            MemberItem item = memberItems == null ? null : memberItems.get(dimNum);
            if (item == null || item.getMemberId() == null) {
                continue;
            }
            DimMembPermDetailRecord detail = i < line.length ? line[i] : null;
            if (detail == null || !matches(dimNum, detail, item, includeChildren)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(String dimNum, DimMembPermDetailRecord detail, MemberItem item, boolean includeChildren) {
        if (detail.isMember() == item.isMember() && item.getMemberId().equals(detail.getMemberId())) {
            return true;
        }
        if (!item.isMember()) {
            return false;
        }
        Member member = modelCache.getMember(dimNum, item.getMemberId());
        if (member == null) {
            return false;
        }
        if (detail.isMember()) {
            return includeChildren && member.isChildOf(modelCache.getMember(dimNum, detail.getMemberId()));
        }
        Set<Long> ids = propMembers.get(detail.getMemberId());
        if (ids == null) {
            ids = MemberPropCacheService.getOrCreate(modelId).getMemberIdsByPropValue(detail.getMemberId());
            ids = ids == null ? new HashSet<Long>(0) : ids;
            propMembers.put(detail.getMemberId(), ids);
        }
        if (ids.contains(member.getId())) {
            return true;
        }
        if (includeChildren) {
            for (Long id : ids) {
                if (member.isChildOf(modelCache.getMember(dimNum, id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasPerm(byte permVal) {
        return permType.hasPerm(permVal) || DimMembPermType.READ == permType && DimMembPermType.WRITE.hasPerm(permVal);
    }

    private static byte permVal(DimMembPermDetailRecord[] line) {
        byte val = 0;
        for (DimMembPermDetailRecord detail : line) {
            if (detail != null) {
                val |= detail.getPermVal();
            }
        }
        return val;
    }

    private static class Unit {
        private final List<String> dims;
        private final List<DimMembPermDetailRecord[]> lines = new ArrayList<>(16);

        Unit(List<String> dims) {
            this.dims = dims;
        }
    }
}
