// Stand-in for the Cosmic platform's kd.bos.bill.IBillWebApiPlugin: a custom web API; the platform calls
// doCustomService with the request's parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
