/*
 * Caches the table head and data sent with a request under keys built from a record id, and
 * returns the title and a redirect url for that same id. When the request has no "pkId", the
 * current time in milliseconds serves as the id, so the url and both cache keys still share one
 * value. Unlike the other actions it needs no form view.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CacheServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 缓存表头与数据，并返回跳转地址
 */
public class ShowEntryAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(ShowEntryAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        try {
            String pkId = paramObj.getString("pkId");
            if (StringUtils.isBlank(pkId)) {
                pkId = String.valueOf(System.currentTimeMillis());
            }
            String url = buildRedirectUrl(paramObj, pkId);
            // Keys are the prefix plus the id, e.g. id 42 gives "gptDynamicCache:head:42" and
            // "gptDynamicCache:data:42"; a repeated id replaces the earlier entries.
            CacheServiceHelper.put("gptDynamicCache:head:" + pkId,
                    paramObj.getString("head"));
            CacheServiceHelper.put("gptDynamicCache:data:" + pkId,
                    paramObj.getString("data"));

            ret.put("msginfo", paramObj.getString("title"));
            ret.put("url", url);
        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString(
                    "处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[] {}), e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
