package kd.epm.eb.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * 引用关系的微服务（epm.eb.MemberQuoteService）：保存引用，查引用了对象的资源
 */
public class MemberQuoteServiceImpl {

    public void save(List<MemberQuoteDao> quotes) {
        QuoteSave.get().save(quotes);
    }

    /**
     * 引用了对象 memberIds 的资源 id（资源类型 resourceType）；datasetId 不为 0 时只看该数据集的引用
     */
    public Set<Long> queryQuote(Long modelId, Long datasetId, Set<Long> memberIds, int resourceType) {
        Set<Long> resourceIds = new LinkedHashSet<>(8);
        if (memberIds.isEmpty()) {
            return resourceIds;
        }
        StringBuilder sql = new StringBuilder("select fresourceid from t_eb_memberquote where fmodelid = ? and fresourcetype = ?");
        List<Object> params = new ArrayList<>(memberIds.size() + 3);
        params.add(modelId);
        params.add(resourceType);
        if (datasetId != null && datasetId != 0L) {
            sql.append(" and fdatasetid = ?");
            params.add(datasetId);
        }
        params.addAll(memberIds);
        sql.append(" and fmemberid in (").append(SqlBatchUtils.getBatchParamsSql(memberIds.size())).append(')');
        try (DataSet ds = DB.queryDataSet(MemberQuoteServiceImpl.class.getName(), BgBaseConstant.epm, sql.toString(), params.toArray())) {
            for (Row row : ds) {
                resourceIds.add(row.getLong("fresourceid"));
            }
        }
        return resourceIds;
    }

    /**
     * 模板引用的对象：模板 id 到维度 id 到 [对象 id, 范围, 对象类型]；记录的是所引用的对象本身（范围为仅自身）
     */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> templateIds) {
        Map<Long, Map<Long, List<Object[]>>> result = new HashMap<>(16);
        if (templateIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(templateIds.size() + 1);
        params.add(MemberQuoteResourceEnum.Template.getType());
        params.addAll(templateIds);
        String sql = "select fresourceid, fdimensionid, fmemberid, fmembertype from t_eb_memberquote where fresourcetype = ?"
                + " and fresourceid in (" + SqlBatchUtils.getBatchParamsSql(templateIds.size()) + ")";
        try (DataSet ds = DB.queryDataSet(MemberQuoteServiceImpl.class.getName(), BgBaseConstant.epm, sql, params.toArray())) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getLong("fresourceid"), k -> new HashMap<>(8))
                        .computeIfAbsent(row.getLong("fdimensionid"), k -> new ArrayList<>(8))
                        .add(new Object[]{row.getLong("fmemberid"), RangeEnum.ONLY.getIndex(), String.valueOf(row.getInteger("fmembertype"))});
            }
        }
        return result;
    }

    /** 删除资源的引用记录 */
    public void delete(int resourceType, List<Long> resourceIds) {
        if (resourceIds.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(resourceIds.size() + 1);
        params.add(resourceType);
        params.addAll(resourceIds);
        DB.execute(BgBaseConstant.epm, "delete from t_eb_memberquote where fresourcetype = ? and fresourceid in ("
                + SqlBatchUtils.getBatchParamsSql(resourceIds.size()) + ")", params.toArray());
    }
}
