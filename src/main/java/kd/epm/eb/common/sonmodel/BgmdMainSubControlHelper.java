package kd.epm.eb.common.sonmodel;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 预算建模的主子体系管控：主子关系 eb_mainsubmodel（mainmodel、submodel），主体系对维度的管控策略 eb_mainsubcontrol
 * （mainmodel、dimension 为维度编码、strategy 为 "1" 时非明细成员不允许在子体系新增下级）；
 * 从主体系同步到子体系的数据以 subsign 标记同步状态（"3" 为子体系已修改）。
 */
public class BgmdMainSubControlHelper {

    private static final Log log = LogFactory.getLog(BgmdMainSubControlHelper.class);

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();
    private static final String MAIN_SUB = "eb_mainsubmodel";
    private static final String CONTROL = "eb_mainsubcontrol";
    private static final String STRATEGY_NO_ADD_UNDER_PARENT = "1";

    private BgmdMainSubControlHelper() {
    }

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /** 主体系的全部子体系 */
    public Set<Long> getAllSubIds(Long modelId) {
        Set<Long> ids = new LinkedHashSet<>(8);
        if (IDUtils.isNull(modelId)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(MAIN_SUB, "submodel", new QFilter[]{new QFilter("mainmodel", "=", modelId)})) {
            ids.add(row.getLong("submodel"));
        }
        return ids;
    }

    /** 标记子体系中数据（实体 entity 的这些行）的同步状态 */
    public void updateSubSign(String entity, String sign, Set<Long> ids) {
        if (entity == null || ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,subsign", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("subsign", sign);
        }
        SaveServiceHelper.save(rows);
        log.info("updateSubSign " + entity + " " + sign + ": " + rows.length);
    }

    /**
     * 子体系中该成员下是否不允许新增下级：主体系对该维度设了“非明细不允许新增下级”，且该成员来自主体系并在主体系中不是明细成员
     */
    public boolean validateDimControl(Long modelId, String dimNumber, Long memberId) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(memberId) || dimNumber == null) {
            return false;
        }
        DynamicObject relation = QueryServiceHelper.queryOne(MAIN_SUB, "mainmodel", new QFilter[]{new QFilter("submodel", "=", modelId)});
        if (relation == null) {
            return false;
        }
        Long mainModelId = relation.getLong("mainmodel");
        QFilter filter = new QFilter("mainmodel", "=", mainModelId).and(new QFilter("dimension", "=", dimNumber));
        DynamicObject control = QueryServiceHelper.queryOne(CONTROL, "strategy", filter.toArray());
        if (control == null || !STRATEGY_NO_ADD_UNDER_PARENT.equals(control.getString("strategy"))) {
            return false;
        }
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, memberId);
        if (member == null) {
            return false;
        }
        IModelCacheHelper mainCache = ModelCacheContext.getOrCreate(mainModelId);
        Member mainMember = mainCache.getMember(dimNumber, member.getNumber());
        return mainMember != null && !mainMember.isLeaf();
    }

    /** 引入子体系成员时，受主体系管控的字段的值须与主体系一致 */
    public boolean validateDataWhenImport(String field, Object value, DynamicObject mainSubData) {
        if (mainSubData == null || field == null || !mainSubData.containsProperty(field)) {
            return true;
        }
        return Objects.equals(normalize(value), normalize(mainSubData.get(field)));
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : String.valueOf(value).trim();
    }
}
