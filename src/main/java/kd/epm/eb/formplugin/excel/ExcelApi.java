/*
 * Handles the Excel control's web API calls by running the public method of ExcelApiService named
 * in "method" through reflection and wrapping the result in an ApiResponseModel placed inside the
 * ApiResult. Each request is logged, then passes a license check unless it calls checkLicense
 * itself, then is invoked. When isGzip is true, the result is optionally serialized to JSON and
 * gzipped, and a second log line is written. A business exception is returned as a map under the
 * Error key, with the success flag left unchanged. Any other exception sets success to false and
 * returns text prefixed with "errorMessage:".
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;

/**
 * 控件 ExcelRPT API
 * kd.epm.eb.formplugin.excel.ExcelApi.doCustomService_WEBAPI
 *
 */
public class ExcelApi extends AbstractBillWebApiPlugin {

	private static final String METHOD_NAME = "method";

	 private static final String PARAM = "param";

	public static final String ISGZIP = "isGzip";

    private static Log log = LogFactory.getLog(ExcelApi.class);

    /**
     * 泛查询  WebApi
     *
     * @param params api入参
     * @return 返回数据
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ExcelApiCommon.doLog((String)params.get(METHOD_NAME), log);
        ApiResult result = new ApiResult();
        
        ApiResponseModel response = new ApiResponseModel();

        try {
        	
        	String methodName = (String) params.get(METHOD_NAME);
        	// A missing method name throws a NullPointerException here, which the generic catch
        	// turns into an errorMessage response.
        	if ( !methodName.equalsIgnoreCase("checkLicense") ) {
        		ExcelApiService service = new ExcelApiService();
        		LicenseCheckResult checkResult = service.checkLicense();
        		if ( !checkResult.getHasLicense() ) {
        			throw new KDBizException(checkResult.getMsg());
        		}
        	}
        	
            Object backData = invoke(params);
            
            // Compression needs isGzip to be present and true and a non-null result; dates are
            // written as yyyy-MM-dd HH:mm:ss before zipping.
            if ( params.containsKey(ISGZIP) && (Boolean)params.get(ISGZIP)&& null != backData) {
        		backData = ObjectSerialUtil.compress4GZip(JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]));
        	}
            
            ExcelApiCommon.doLog("After_" + (String) params.get(METHOD_NAME), log);
        	
            response.setBackData(backData);
        } catch (KDBizException e) {
            Object backData = null;
            // An empty exception message falls back to text built from the exception's cause
            // chain, so the Error entry always carries something.
            if (StringUtils.isNotEmpty(e.getMessage()))
                backData = e.getMessage();
            else
                backData = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
            // 业务异常信息以 Error 键包装返回
            Map<String, Object> data = new HashMap<>(2);
            data.put(ExcelApiCommon.KEY_ERROR, backData);
            response.setBackData(data);
        } catch (Exception e) {
            response.setSuccess(false);
            Object backData = "errorMessage:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
            response.setBackData(backData);
        }
        result.setData(response);
        return result;
    }
    
    @SuppressWarnings("unchecked")
	private Object invoke(Map<String, Object> params) throws Exception {
    	// Picks the first public method whose name matches and whose parameter count equals the
    	// size of param: a List uses its size, an array its length, any other non-null value
    	// counts as 1 and null counts as 0. For example, a two-element List selects only a
    	// two-parameter method.
    	String methodName = (String) params.get(METHOD_NAME);
        Object param = params.get(PARAM);
        try {
			Class<ExcelApiService> clazz = (Class<ExcelApiService>) Class.forName("kd.epm.eb.formplugin.excel.ExcelApiService");
			// A new service instance is created for every call, so no state carries over between
			// requests.
			Object instance = clazz.newInstance();
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(methodName)) {
					
					int count = m.getParameterCount();
					
					int paramCount = 0;
					if ( param instanceof List ) {
						paramCount = ((List)param).size();
					} else if ( param instanceof Object[] ) {
						paramCount = ((Object[])param).length;
					} else if ( param!=null ) {
						paramCount = 1;
					} else {
						paramCount = 0;
					}
					
					if ( count == paramCount ) {
						if ( count == 0 ) {
			                return m.invoke(instance);
						}
						return m.invoke(instance, param);
					}
				}
			}
			
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
								| InvocationTargetException | InstantiationException e) {
			// Reflection wraps exceptions thrown by the service, so a wrapped KDBizException is
			// rethrown with its own message and doCustomService reports it under the Error key.
			if ( e.getCause() instanceof KDBizException ) {
				throw new KDBizException(e.getCause().getMessage());
			} else {
				throw e;
			}
		}
		// Reached when no method matches both name and count; the caller then returns null as
		// backData and skips compression.
		return null;
    }
}
