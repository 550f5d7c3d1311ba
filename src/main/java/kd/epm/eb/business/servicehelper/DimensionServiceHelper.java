package kd.epm.eb.business.servicehelper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度（epm_dimension）与成员的维护：顺序号、自定义维度的映射序号、往来组织（epm_icmembertree）成员。
 */
public class DimensionServiceHelper {

    private static final String IC_MEMBER = "epm_icmembertree";

    private DimensionServiceHelper() {
    }

    /** 上级成员下现有下级的最大顺序号，没有下级时为 0 */
    public static int getDSeq(long parentId, String memberEntity) {
        return CommonServiceHelper.getMaxDseqOfSameLevel(memberEntity, parentId, null);
    }

    /** 体系下新维度的顺序号 */
    public static int getDimSeq(long modelId) {
        return CommonServiceHelper.getMaxDseq("epm_dimension", new QFilter("model", "=", modelId)) + 1;
    }

    /** 体系下新自定义维度的映射序号：未被其他自定义维度占用的最小序号 */
    public static String getMappedSeq(Long modelId) {
        Set<Integer> used = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", false)})) {
            String mapped = row.getString("fieldmapped");
            if (mapped != null && mapped.trim().matches("\\d+")) {
                used.add(Integer.parseInt(mapped.trim()));
            }
        }
        int seq = 1;
        while (used.contains(seq)) {
            seq++;
        }
        return String.valueOf(seq);
    }

    /** 组织成员对应的往来组织成员（未保存），挂在上级往来组织 icParent（ICEntity / ICOEntity）下 */
    public static DynamicObject createICEntity(DynamicObject entityMember, DynamicObject icParent) {
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(icParent.getPkValue(), IC_MEMBER);
        Object modelId = refId(parent.get("model"));
        DynamicObject icDim = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "InternalCompany")});
        String number = entityMember.getString("number");
        DynamicObject ic = BusinessDataServiceHelper.newDynamicObject(IC_MEMBER);
        ic.set("number", number);
        ic.set("name", entityMember.get("name"));
        ic.set("model", modelId);
        ic.set("dimension", icDim == null ? null : icDim.getLong("id"));
        ic.set("parent", parent.getPkValue());
        ic.set("longnumber", parent.getString("longnumber") + "!" + number);
        ic.set("level", parent.getInt("level") + 1);
        ic.set("isleaf", true);
        ic.set("dseq", getDSeq(parent.getLong("id"), IC_MEMBER) + 1);
        ic.set("aggoprt", "1");
        ic.set("membersource", entityMember.get("membersource"));
        ic.set("creator", UserUtils.getUserId());
        ic.set("createtime", new Date());
        ic.set("modifier", UserUtils.getUserId());
        ic.set("modifytime", new Date());
        return ic;
    }

    private static Object refId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** 体系下某编码的往来组织成员 id；没有时按同编码的组织成员在内部往来组织（ICEntity）下建立 */
    public static Long getOrNewICBaseMember(String number, Long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObject ic = QueryServiceHelper.queryOne(IC_MEMBER, "id", new QFilter[]{modelFilter, new QFilter("number", "=", number)});
        if (ic != null) {
            return ic.getLong("id");
        }
        DynamicObject icParent = QueryServiceHelper.queryOne(IC_MEMBER, "id", new QFilter[]{modelFilter, new QFilter("number", "=", "ICEntity")});
        DynamicObject entity = QueryServiceHelper.queryOne("epm_entitymembertree", "id,number,name,membersource",
                new QFilter[]{modelFilter, new QFilter("number", "=", number)});
        if (icParent == null || entity == null) {
            return 0L;
        }
        DynamicObject created = createICEntity(entity, icParent);
        SaveServiceHelper.save(new DynamicObject[]{created});
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(icParent.getLong("id"), IC_MEMBER);
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
        return created.getLong("id");
    }

    /** 范围选择的显示文本：仅自身为“成员名称”，否则为“成员名称的范围”，以逗号分隔 */
    public static <T> String buildRangeF7ShowStr(Dimension dimension, List<T> items, Function<T, ?> memberGetter,
                                                 Function<T, String> scopeGetter) {
        if (dimension == null || items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (T item : items) {
            Object key = memberGetter.apply(item);
            Member member = key instanceof Long ? dimension.getMember((Long) key)
                    : key == null ? null : dimension.getMember(key.toString());
            String name = member == null ? (key == null ? "" : key.toString()) : member.getName();
            String scope = scopeGetter.apply(item);
            RangeEnum range = scope == null || !scope.trim().matches("\\d+") ? null : RangeEnum.getRangeByVal(Integer.parseInt(scope.trim()));
            sb.append(name);
            if (range != null && range != RangeEnum.ONLY) {
                sb.append(ResManager.loadKDString("的", "DimensionServiceHelper_0", "epm-eb-formplugin")).append(range.getName());
            }
            sb.append(',');
        }
        return sb.substring(0, sb.length() - 1);
    }
}
