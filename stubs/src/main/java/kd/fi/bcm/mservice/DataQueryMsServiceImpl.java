// Stand-in for the consolidation product's (BCM: cloud fi, app bcm) data query service, through which a data
// integration scheme reads a BCM model's data: a query answers the store's "bcm_data" rows of the model (modelnum = the
// BCM model's number, data = one data row as a JSON object: dimension number -> member number, and "value").
package kd.fi.bcm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataQueryMsServiceImpl {

    public List<Map<String, Object>> queryData(String json) {
        Object modelNum = JSON.parseObject(json).get("modelNum");
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_data", "data", new QFilter("modelnum", "=", modelNum).toArray())) {
            rows.add(JSON.parseObject(row.getString("data")));
        }
        return rows;
    }
}
