/*
 * Writes one of two compared forecast sandboxes over the base data of the current view, then
 * returns a message and a redirect url. The sandbox number comes from the page parameters first,
 * then from the request's "sandbox" field, and defaults to 2. It is passed with the form view to
 * GptForecastService.rewriteBaseUseBox. The request's "title" serves as a format pattern filled
 * with the localized sandbox word.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecastService;

import org.apache.commons.lang3.StringUtils;

/**
 * 方案提交覆盖
 */
public class RewriteBaseAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(RewriteBaseAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        IFormView formView = getFormView(pageId, ret);
        if (formView == null) {
            return ret;
        }
        try {
            String sandboxIndex = pageParams.get("sandbox");
            if (StringUtils.isBlank(sandboxIndex)) {
                sandboxIndex = paramObj.getString("sandbox");
                if (StringUtils.isBlank(sandboxIndex)) {
                    sandboxIndex = "2"; // 默认
                }
            }
            int sandbox;
            try {
                // A parseable value other than 1 or 2, such as "3", is rejected with a prompt,
                // while an unparseable one such as "x" falls back to sandbox 2.
                sandbox = Integer.parseInt(sandboxIndex.trim());
                if (sandbox != 1 && sandbox != 2) {
                    ret.put("msginfo", ResManager.loadKDString("请选择对比方案中的一个。",
                            "ForecastPlugin_52", "epm-eb-formplugin", new Object[] {}));
                    return ret;
                }
            } catch (Exception ex) {
                sandbox = 2;
            }
            GptForecastService.getInstance().rewriteBaseUseBox(sandbox, formView);

            String sandboxStr = sandbox == 1 ? ResManager.loadKDString("一", "ForecastPlugin_53",
                    "epm-eb-formplugin", new Object[] {}) : ResManager.loadKDString("二", "ForecastPlugin_54",
                    "epm-eb-formplugin", new Object[] {});
            // If "title" has no format specifier the sandbox word is dropped; a missing title
            // throws, and the catch below turns that into the failure message after the rewrite
            // has already run.
            ret.put("msginfo", String.format(paramObj.getString("title"), sandboxStr));

            String pkId = paramObj.getString("pkId");
            if (StringUtils.isBlank(pkId)) {
                // Without a pkId the current time in milliseconds becomes the id used in the
                // redirect url.
                pkId = String.valueOf(System.currentTimeMillis());
            }
            ret.put("url", buildRedirectUrl(paramObj, pkId));
        } catch (Exception e) {
            ret.put("msginfo", String.format(
                    ResManager.loadKDString("处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[] {}),
                    e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
