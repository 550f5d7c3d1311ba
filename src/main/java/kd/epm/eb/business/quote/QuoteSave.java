package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 保存引用关系（t_eb_memberquote，见 QuoteCheck）：先删去各资源原有的引用，再逐个对象写入
 */
public class QuoteSave {

    private static final QuoteSave INSTANCE = new QuoteSave();

    public static QuoteSave get() {
        return INSTANCE;
    }

    private QuoteSave() {
    }

    public void save(List<MemberQuoteDao> quotes) {
        Set<List<Object>> resources = new LinkedHashSet<>(quotes.size());
        List<Object[]> rows = new ArrayList<>(quotes.size());
        for (MemberQuoteDao quote : quotes) {
            List<Object> resource = new ArrayList<>(2);
            resource.add(quote.getResourceType().getType());
            resource.add(quote.getResourceId());
            resources.add(resource);
            for (Long memberId : quote.getMemberIds()) {
                rows.add(new Object[] {GlobalIdUtil.genGlobalLongId(), quote.getModelId(), quote.getDatasetId(),
                    quote.getDimensionId(), memberId, quote.getMemberType().getType(), quote.getResourceType().getType(),
                    quote.getResourceId()});
            }
        }
        if (!resources.isEmpty()) {
            List<Object[]> deletes = new ArrayList<>(resources.size());
            resources.forEach(r -> deletes.add(r.toArray()));
            DB.executeBatch(BgBaseConstant.epm, "delete from t_eb_memberquote where fresourcetype = ? and fresourceid = ?", deletes);
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdatasetid, fdimensionid, fmemberid, "
                    + "fmembertype, fresourcetype, fresourceid) values (?, ?, ?, ?, ?, ?, ?, ?)", rows);
        }
    }
}
