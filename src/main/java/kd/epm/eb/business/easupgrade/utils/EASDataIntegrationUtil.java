package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 数据集成（含 EAS 升级的集成方案）的公共处理
 */
public class EASDataIntegrationUtil {

    /** 显示执行范围（各维度的成员范围文本） */
    public static void showExecuteRangeInfo(String scopeString, IFormView view) {
        view.showMessage(ResManager.loadKDString("执行范围", "EASDataIntegrationUtil_0", "epm-eb-business"), scopeString, MessageTypes.Default);
    }

    /** 保存的查询条件（eb_integration_query）中，方案集合与所给方案相同的条件 id（方案 id 可来自 JSON，按数值比较） */
    public static List<Long> getConditionIdsBySchemes(Collection<Long> schemeIds) {
        Set<Long> schemes = new HashSet<>(schemeIds.size());
        for (Object id : schemeIds) {
            schemes.add(((Number) id).longValue());
        }
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject condition : BusinessDataServiceHelper.load("eb_integration_query", "id,integrationids", null)) {
            if (schemes.equals(new HashSet<>(getSchemeIds(condition)))) {
                ids.add(condition.getLong("id"));
            }
        }
        return ids;
    }

    /** 查询条件所属的方案 id */
    public static List<Long> getSchemeIdsByCondition(Long conditionId) {
        DynamicObject condition = BusinessDataServiceHelper.loadSingle(conditionId, "eb_integration_query", "id,integrationids");
        return condition == null ? new ArrayList<>(0) : getSchemeIds(condition);
    }

    private static List<Long> getSchemeIds(DynamicObject condition) {
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject row : condition.getDynamicObjectCollection("integrationids")) {
            ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        return ids;
    }

    /** 一个维度的条件所含的成员：各成员按其范围展开（视图下查找） */
    public static List<Member> parserMemberFilter(IModelCacheHelper modelCache, DataIntegrationQuery query, Long viewId) {
        List<Member> members = new ArrayList<>(16);
        for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
            String scope = pojo.getScopeString();
            int range = scope == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(scope.trim());
            members.addAll(modelCache.getMember(query.getDimNumber(), viewId, pojo.getMemberNumberString(), range));
        }
        return members;
    }

    /** 执行范围的显示文本：每个维度“维度名：成员范围”，以分号分隔 */
    public static String parserRange2Show(List<DataIntegrationQuery> queryList, IModelCacheHelper modelCache) {
        StringBuilder sb = new StringBuilder();
        if (queryList != null) {
            for (DataIntegrationQuery query : queryList) {
                Dimension dimension = modelCache.getDimension(query.getDimNumber());
                if (dimension != null) {
                    sb.append(sb.length() > 0 ? "; " : "").append(dimension.getName()).append(": ").append(DimensionServiceHelper.buildRangeF7ShowStr(
                            dimension, query.getDataIntegrationMemberPojoList(), DataIntegrationMemberPojo::getMemberNumberString, DataIntegrationMemberPojo::getScopeString));
                }
            }
        }
        return sb.toString();
    }
}
