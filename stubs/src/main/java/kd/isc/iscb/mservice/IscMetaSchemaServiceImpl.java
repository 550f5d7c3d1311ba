// Stand-in for the integration cloud's (isc, app iscb) IscMetaSchemaService, through which the product reads EAS: a
// call answers from the store's "isc_service" rows (dsnumber = the data source, service = the facade called,
// param = the call's parameters as a JSON object or empty for any, result = the JSON the source system returns).
// The answer is {"result": that JSON}; a call without a row is an error, as an unreachable source system.
package kd.isc.iscb.mservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IscMetaSchemaServiceImpl {

    public Map<String, Object> callService(String dsNumber, String service, Map<String, ?> params, String proxyUser) {
        QFilter filter = new QFilter("dsnumber", "=", dsNumber).and("service", "=", service);
        for (DynamicObject row : QueryServiceHelper.query("isc_service", "param,result", filter.toArray())) {
            String param = row.getString("param");
            if (param == null || param.isEmpty() || JSON.parseObject(param).equals(JSON.parseObject(JSON.toJSONString(params)))) {
                Map<String, Object> answer = new HashMap<>(2);
                answer.put("result", JSON.parse(row.getString("result")));
                return answer;
            }
        }
        throw new KDBizException("isc: no answer of " + dsNumber + " for " + service + " " + JSON.toJSONString(params));
    }
}
