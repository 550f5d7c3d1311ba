package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserPermQueryPojo;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户权限查询报表的行：用户编码、名称，权限来源（用户本身或其所在的用户组），体系，业务模型（管理权限无），
 * [维度、维度成员编码、名称]，[维度组合、维度组合成员编码、名称]，权限项，包含下级。
 */
public class PermQueryReportUtil {

    private static final String SPLIT = "#";

    /** 以逗号分隔的成员编码 */
    public static Set<String> getMemberQuery(String members) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (String number : StringUtils.split(StringUtils.defaultString(members), ',')) {
            if (StringUtils.isNotBlank(number)) {
                numbers.add(number.trim());
            }
        }
        return numbers;
    }

    /** 以逗号分隔的权限项（DimMembPermType 的 boxKey）；为空时不按权限项过滤 */
    public static List<DimMembPermType> getDimMembPermTypeList(String permItems) {
        List<DimMembPermType> types = new ArrayList<>(4);
        Set<String> keys = getMemberQuery(permItems);
        for (DimMembPermType type : DimMembPermType.values()) {
            if (keys.contains(type.getBoxKey())) {
                types.add(type);
            }
        }
        return types;
    }

    public static RowMeta getRowMeta(long modelId, String formType, boolean needBuildDimension, boolean needBuildDimGroup) {
        List<String> names = new ArrayList<>(13);
        Collections.addAll(names, "usernumber", "username", "permsource", "model");
        if (!isManage(formType)) {
            names.add("bizmodel");
        }
        if (needBuildDimension) {
            Collections.addAll(names, "dimension", "dimmembnumber", "dimmembname");
        }
        if (needBuildDimGroup) {
            Collections.addAll(names, "dimgroup", "groupmembnumber", "groupmembname");
        }
        Collections.addAll(names, "permitem", "include");
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), "include".equals(names.get(i)) ? DataType.BooleanType : DataType.StringType);
        }
        return new RowMeta(fields);
    }

    /**
     * 用户及其用户组在各维度（组合）上的权限行：加入 list，并按单维度、维度组合分入 permMap 的 single、group；
     * memberFilters 为维度简码串 -> 维度编码 -> 可显示的成员 id
     */
    public static void getPermRecord(UserPermQueryPojo query, List<Object[]> list, Map<String, String> dimGroupNameMap,
                                     Map<String, List<Object[]>> permMap, Map<String, Map<String, Set<Long>>> memberFilters) {
        boolean manage = isManage(query.getFormType());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(query.getModelId());
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(query.getModelId());
        List<UserInfo> owners = new ArrayList<>(query.getRefUserGroups());
        owners.add(0, query.getUser());
        List<Long> ownerIds = new ArrayList<>(owners.size());
        for (UserInfo owner : owners) {
            ownerIds.add(owner.getId());
        }
        Collection<Long> bizModels = manage || query.getBizModelId() == 0L ? null : Arrays.asList(query.getBizModelId(), 0L);
        for (List<String> dims : query.getDimGroups()) {
            boolean group = dims.size() > 1;
            String dimStr = DimMembPermUtil.getDimShortNumsStr(modelCache, dims, false);
            Set<String> numbers = group ? get(query.getGroupMemberNumberMap(), dimStr) : get(query.getMemberNumberMap(), dims.get(0));
            Map<String, Set<Long>> idFilter = memberFilters == null ? null : memberFilters.get(dimStr);
            for (DimMembPermRecord record : MembPermRecordUtil.getPermRecords(query.getModelId(), bizModels, dimStr, ownerIds,
                    manage ? PermGroupEnum.MANAGER : PermGroupEnum.DATA)) {
                String source = owners.get(ownerIds.indexOf(record.getUserId())).getName();
                for (DimMembPermDetailRecord[] line : record.getAllDetailRecords().values()) {
                    byte permVal = line.length == 0 || line[0] == null ? 0 : line[0].getPermVal();
                    String permItem = permItem(permVal, manage, query.getPermTypes());
                    String[] member = member(modelCache, propCache, dims, line, numbers, idFilter);
                    if (permItem.isEmpty() || member == null) {
                        continue;
                    }
                    List<Object> row = new ArrayList<>(13);
                    Collections.addAll(row, query.getUser().getNumber(), query.getUser().getName(), source, query.getModelName());
                    if (!manage) {
                        row.add(query.getBizModelName());
                    }
                    if (query.isNeedBuildDimension()) {
                        Collections.addAll(row, group ? "" : dims.get(0), group ? "" : member[0], group ? "" : member[1]);
                    }
                    if (query.isNeedBuildGroupColumn()) {
                        String groupName = dimGroupNameMap.get(String.join(SPLIT, dims));
                        Collections.addAll(row, group ? StringUtils.defaultString(groupName, String.join(SPLIT, dims)) : "",
                                group ? member[0] : "", group ? member[1] : "");
                    }
                    Collections.addAll(row, permItem, DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal));
                    Object[] values = row.toArray();
                    list.add(values);
                    permMap.get(group ? "group" : "single").add(values);
                }
            }
        }
    }

    private static boolean isManage(String formType) {
        return "manage".equals(formType);
    }

    private static Set<String> get(Map<String, Set<String>> map, String key) {
        return map == null ? null : map.get(key);
    }

    // 行的权限项文字（以、分隔）；不含所查的权限项时为空
    private static String permItem(byte permVal, boolean manage, List<DimMembPermType> permTypes) {
        List<String> names = new ArrayList<>(3);
        boolean wanted = permTypes.isEmpty();
        for (DimMembPermType type : DimMembPermType.values()) {
            if (type == DimMembPermType.DATAPERMEXTENDS || manage != (type == DimMembPermType.MANAGER) || !type.hasPerm(permVal)) {
                continue;
            }
            names.add(type.getName());
            wanted |= permTypes.contains(type);
        }
        return wanted ? String.join("、", names) : "";
    }

    // 行中各维度成员（或属性值）的编码、名称，以 # 连接；不符合成员过滤时为 null
    private static String[] member(IModelCacheHelper modelCache, MemberPropCache propCache, List<String> dims,
                                   DimMembPermDetailRecord[] line, Set<String> numbers, Map<String, Set<Long>> idFilter) {
        List<String> memberNumbers = new ArrayList<>(dims.size());
        List<String> memberNames = new ArrayList<>(dims.size());
        boolean numberMatched = numbers == null || numbers.isEmpty();
        for (int i = 0; i < dims.size() && i < line.length; i++) {
            DimMembPermDetailRecord detail = line[i];
            if (detail == null) {
                continue;
            }
            Set<Long> ids = idFilter == null ? null : idFilter.get(dims.get(i));
            if (ids != null && !ids.contains(detail.getMemberId())) {
                return null;
            }
            String number;
            String name;
            if (detail.isMember()) {
                Member member = modelCache.getMember(dims.get(i), detail.getMemberId());
                number = member == null ? String.valueOf(detail.getMemberId()) : member.getNumber();
                name = member == null ? "" : member.getName();
            } else {
                CustomPropertyValue value = propCache.getPropertyValue(detail.getMemberId());
                number = value == null ? String.valueOf(detail.getMemberId()) : value.getNumber();
                name = value == null ? "" : value.getName();
            }
            numberMatched = numberMatched || numbers.contains(number);
            memberNumbers.add(number);
            memberNames.add(name);
        }
        return numberMatched ? new String[]{String.join(SPLIT, memberNumbers), String.join(SPLIT, memberNames)} : null;
    }
}
