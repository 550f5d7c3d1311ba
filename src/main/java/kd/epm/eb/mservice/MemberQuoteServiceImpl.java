package kd.epm.eb.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 成员引用（协同数据，t_eb_memberquote）的微服务：各资源（模板、规则批量包等）记下引用了哪些成员
 */
public class MemberQuoteServiceImpl {

    /** 删除资源的引用记录 */
    public void delete(int resourceType, List<Long> resourceIds) {
        StringBuilder sql = new StringBuilder("delete from t_eb_memberquote where fresourcetype = ? and fresourceid in (");
        List<Object> params = new ArrayList<>(resourceIds.size() + 1);
        params.add(resourceType);
        for (Long id : resourceIds) {
            sql.append(params.size() == 1 ? "?" : ",?");
            params.add(id);
        }
        DB.execute(DBRoute.of("epm"), sql.append(')').toString(), params.toArray());
    }
}
