package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 引用检查：对象（成员、变量、维度组合、业务模型...）是否被模板、维度组合、分析报告模板、批量规则等资源引用。
 * 引用关系保存在 t_eb_memberquote（fmodelid、fdatasetid、fdimensionid、fmemberid 被引用对象、fmembertype 其类型
 * MemberTypeEnum.type、fresourcetype 引用方类型 MemberQuoteResourceEnum.type、fresourceid 引用方 id）。
 */
public class QuoteCheck {

    private static final Log log = LogFactory.getLog(QuoteCheck.class);

    private static final QuoteCheck INSTANCE = new QuoteCheck();

    protected QuoteCheck() {
    }

    public static QuoteCheck get() {
        return INSTANCE;
    }

    /** 检查对象是否被引用；被引用时 msg 说明引用方（类型及名称） */
    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        if (checkQuote == null || checkQuote.getIds().isEmpty() || checkQuote.getMemberType() == null) {
            return new QuoteCheckResult(false, "");
        }
        List<Long> ids = new ArrayList<>(checkQuote.getIds());
        StringBuilder sql = new StringBuilder("select fresourcetype, fresourceid from t_eb_memberquote where fmodelid = ? and fmembertype = ? and fmemberid in (");
        List<Object> params = new ArrayList<>(ids.size() + 3);
        params.add(IDUtils.toLong(checkQuote.getModelId()));
        params.add(checkQuote.getMemberType().getType());
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(ids.get(i));
        }
        sql.append(')');
        if (IDUtils.isNotNull(checkQuote.getDimensionId())) {
            sql.append(" and fdimensionid = ?");
            params.add(checkQuote.getDimensionId());
        }
        Map<Integer, Set<Long>> resources = new LinkedHashMap<>(4);
        try (DataSet ds = DB.queryDataSet(QuoteCheck.class.getName(), BgBaseConstant.epm, sql.toString(), params.toArray())) {
            for (Row row : ds) {
                int type = row.getInteger("fresourcetype");
                long resourceId = row.getLong("fresourceid");
                // 引用自身的记录（如维度组合引用自己）不算
                if (resourceId == 0L || type == MemberQuoteResourceEnum.DimGroup.getType()
                        && checkQuote.getMemberType() == MemberTypeEnum.DIMGROUP && ids.contains(resourceId)) {
                    continue;
                }
                resources.computeIfAbsent(type, k -> new LinkedHashSet<>(4)).add(resourceId);
            }
        }
        if (resources.isEmpty()) {
            return new QuoteCheckResult(false, "");
        }
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<Integer, Set<Long>> entry : resources.entrySet()) {
            if (msg.length() > 0) {
                msg.append(';');
            }
            msg.append(getResourceTypeName(entry.getKey())).append(getResourceNames(entry.getKey(), entry.getValue()));
        }
        log.info("checkQuoteResult " + checkQuote.getMemberType() + " " + ids + ": " + msg);
        return new QuoteCheckResult(true, ResManager.loadResFormat("已被%1引用，", "QuoteCheck_0", "epm-eb-business", msg.toString()));
    }

    private static String getResourceTypeName(int type) {
        if (type == MemberQuoteResourceEnum.Template.getType()) {
            return ResManager.loadKDString("预算报表模板", "QuoteCheck_1", "epm-eb-business");
        } else if (type == MemberQuoteResourceEnum.DimGroup.getType()) {
            return ResManager.loadKDString("维度组合", "QuoteCheck_2", "epm-eb-business");
        } else if (type == MemberQuoteResourceEnum.RPTTEMPLATE.getType()) {
            return ResManager.loadKDString("分析报告模板", "QuoteCheck_3", "epm-eb-business");
        } else if (type == MemberQuoteResourceEnum.RULE_BATCH.getType()) {
            return ResManager.loadKDString("批量规则", "QuoteCheck_4", "epm-eb-business");
        }
        return ResManager.loadKDString("其他资源", "QuoteCheck_5", "epm-eb-business");
    }

    private static String getResourceEntity(int type) {
        if (type == MemberQuoteResourceEnum.Template.getType()) {
            return "eb_templateentity";
        } else if (type == MemberQuoteResourceEnum.DimGroup.getType()) {
            return "eb_dimcombinationentity";
        } else if (type == MemberQuoteResourceEnum.RPTTEMPLATE.getType()) {
            return "eb_analysereporttemplate";
        } else if (type == MemberQuoteResourceEnum.RULE_BATCH.getType()) {
            return "eb_rulebatch";
        }
        return null;
    }

    private static String getResourceNames(int type, Set<Long> resourceIds) {
        List<String> names = new ArrayList<>(resourceIds.size());
        String entity = getResourceEntity(type);
        Set<Long> unnamed = new LinkedHashSet<>(resourceIds);
        if (entity != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", new QFilter[]{new QFilter("id", "in", resourceIds)})) {
                names.add(row.getString("name"));
                unnamed.remove(row.getLong("id"));
            }
        }
        for (Long id : unnamed) {
            names.add(String.valueOf(id));
        }
        return "[" + String.join(",", names) + "]";
    }
}
