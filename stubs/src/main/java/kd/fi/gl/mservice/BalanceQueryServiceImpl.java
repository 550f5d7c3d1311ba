// Stand-in for the general ledger's (GL: cloud fi, app gl) balance query, through which a data integration scheme reads
// the ledger: a query answers the store's "gl_balance" rows (org, account, period = the ledger's numbers; assgrp = the
// row's accounting dimensions as a JSON object, dimension type number -> item number; balance = the amount), each row
// giving the fields asked for ("org", "account", "period" or an accounting dimension type's number) and "value".
package kd.fi.gl.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryServiceImpl {

    private static final List<String> FIELDS = Arrays.asList("org", "account", "period");

    public List<Map<String, Object>> queryBalance(List<String> fields) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject balance : QueryServiceHelper.query("gl_balance", "org,account,period,assgrp,balance", null)) {
            JSONObject assgrp = JSON.parseObject(balance.getString("assgrp"));
            Map<String, Object> row = new LinkedHashMap<>(8);
            for (String field : fields) {
                row.put(field, FIELDS.contains(field) ? balance.getString(field) : assgrp == null ? null : assgrp.getString(field));
            }
            row.put("value", balance.getBigDecimal("balance"));
            rows.add(row);
        }
        return rows;
    }
}
