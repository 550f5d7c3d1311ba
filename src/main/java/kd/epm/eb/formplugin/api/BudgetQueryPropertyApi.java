/*
 * Exposes a web API that returns the field names of a bill type as a JSON array string. The "data"
 * parameter is either a bare bill type or a JSON object carrying "bostype" and "ischeckparam",
 * which are passed to QueryFieldByBill. Any exception raised while handling the request is
 * returned through ApiResult.ex instead of being thrown.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.QueryFieldByBill;

/**
 * description:自定义接口，按单据类型查询字段
 */
public class BudgetQueryPropertyApi implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // A non-String "data" value fails this cast and is reported by the outer catch.
            String param = (String)params.get("data");
            if (param == null || StringUtils.isBlank(param))return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetQueryPropertyApi_0", "epm-eb-formplugin", new Object[0]));
            // The raw text stays the bill type unless it parses as a JSON object.
            String billtype = param;
            boolean isCheckParam = false;
            try {
                Object obj = JSON.parse(param);
                if (obj instanceof Map) {
                    Map<String, Object> map = (Map)obj;
                    // A missing "bostype" key gives the literal string "null" here, because
                    // String.valueOf(null Object) returns that.
                    billtype = String.valueOf(map.get("bostype"));
                    isCheckParam = Convert.toBool(map.get("ischeckparam"));
                }
            } catch (Throwable e) {
                // 解析失败时直接把传入字符串作为单据类型
            }
            Set<String> list = QueryFieldByBill.queryFieldByDefault(billtype, isCheckParam, true);
            // The returned set is serialized as a JSON array, for example ["a","b"].
            String fieldJson = JSON.toJSONString(list);
            return ApiResult.success(fieldJson);
        } catch (Exception e) {
            return ApiResult.ex(e);
        }
    }
}
