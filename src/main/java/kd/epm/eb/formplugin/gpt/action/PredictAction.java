/*
 * Runs a forecast from the "attr" parameter and stores that same parameter string in the cache
 * under a key built from pkId. It returns the title and a link to the result form that carries the
 * same pkId. Failures are caught, logged and reported as a localized message.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.common.utils.CacheServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PredictAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(PredictAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";


    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        // 返回值
        Map<String, String> ret = new HashMap<>(2);

        try {
            String attr = paramObj.getString("attr");
            log.info("{} attrParam:{}", LOG_PREFIX, attr);
            GptForecast gptForecast = new GptForecast(attr,true);
            //进行预测
            gptForecast.doPredict();
            // 缓存key
            String pkId = paramObj.getString("pkId");
            // Without a configured pkId, the current time in milliseconds is used as the key.
            if(StringUtils.isBlank(pkId)){
                pkId =  String.valueOf(System.currentTimeMillis()) ;
            }
            String url = buildRedirectUrl(paramObj, pkId);
            // The same pkId appears in the link and in the cache key "gptParamCache:" + pkId,
            // tying the two together.
            CacheServiceHelper.put("gptParamCache:" + pkId,paramObj.getString("attr"));
            ret.put(RET_MSG_KEY, paramObj.getString("title"));
            ret.put("url", url);
            log.info("{} PREDICT returnUrl:{}", LOG_PREFIX, url);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[0]), e.getMessage());
            ret.put(RET_MSG_KEY, msg);
            log.error(e.getMessage(), e);
        }

        return ret;
    }
}
