// Stand-in for the consolidation product's (BCM: cloud fi, app bcm) MemberQueryMsService: the members of a BCM model's
// dimension that a user may read or write answer from the store's "bcm_memberperm" rows (modelnum, dimnum, user = the
// user's id, permtype "R"/"W", member = the BCM member's id).
package kd.fi.bcm.mservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberQueryMsServiceImpl {

    public Set<Long> queryMembers(String json) {
        Map<String, Object> params = JSON.parseObject(json);
        QFilter filter = new QFilter("modelnum", "=", params.get("modelNum")).and("dimnum", "=", params.get("dimNum"))
                .and("user", "=", params.get("userId")).and("permtype", "=", params.get("permType"));
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member", filter.toArray())) {
            ids.add(row.getLong("member"));
        }
        return ids;
    }
}
