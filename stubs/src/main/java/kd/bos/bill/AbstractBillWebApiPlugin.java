// Stand-in for the Cosmic platform's kd.bos.bill.AbstractBillWebApiPlugin: the base of custom web APIs.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(null);
    }
}
