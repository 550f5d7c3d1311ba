/*
 * Reruns a GPT forecast for the current form view and reports the new year total beside the
 * previous one. The attribute string of the prior request sits in the page cache under
 * "req_param". doAction reads it first and rebuilds that forecast to get the last total. It then
 * overwrites the cache with the new "attr" and runs a fresh prediction. A DATA_RELOAD payload is
 * pushed to the custom control so the page refreshes. The view's action results are then
 * serialized into the returned map, together with both totals and the request title as the
 * message.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

import org.apache.commons.lang3.StringUtils;

/**
 * 重新预测
 */
public class RePredictAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(RePredictAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        // The capacity is only a hint; up to four keys are put on success.
        Map<String, String> ret = new HashMap<>(2);
        IFormView formView = getFormView(pageId, ret);
        // With no view for this page id, the map is returned as getFormView left it.
        if (formView == null) {
            return ret;
        }
        try {
            // 取得当前页面的表单标识
            String formId = ((FormView) formView).getFormId();
            // 如果不属于预测页面，给出提示并退出
            CustomControl customcontrol = (CustomControl) formView.getControl("customcontrolap");
            // The prediction result page is recognized by having the "customcontrolap" control;
            // any other page gets a prompt to switch pages instead.
            if (customcontrol == null) {
                log.info("{} currPage is not eb_predict_gpt, formId:{}", LOG_PREFIX, formId);
                ret.put("msginfo", ResManager.loadKDString("请将当前页面切换到预测结果页面。", "ForecastPlugin_49",
                        "epm-eb-formplugin", new Object[] {}));
                return ret;
            }

            // 获得上一次预测参数
            String lastYearTotalStr = "";
            // The previous request must be read before it is overwritten below, or the last and
            // current totals would come from the same attributes; with nothing cached,
            // lastYearTotal stays an empty string.
            String lastAttr = formView.getPageCache().get("req_param");
            log.info("{} formId:{} lastAttrParam:{}", LOG_PREFIX, formId, lastAttr);
            if (StringUtils.isNotBlank(lastAttr)) {
                GptForecast lastGptForecast = new GptForecast(lastAttr, false);
                JSONObject lastDataObj = lastGptForecast.getPredData(null);
                lastYearTotalStr = getYearTotal(lastDataObj);
            }

            // 获得本次操作参数
            String attr = paramObj.getString("attr");
            log.info("{} formId:{} attrParam:{}", LOG_PREFIX, formId, attr);
            // Stored before predicting, so the next re-predict compares against this request even
            // if the prediction below throws.
            formView.getPageCache().put("req_param", attr);

            GptForecast gptForecast = new GptForecast(attr, true);
            gptForecast.doPredict();
            JSONObject dataObj = gptForecast.getPredData(null);
            String yearTotalStr = getYearTotal(dataObj);

            // 用于页面刷新
            PropsData propsData = new PropsData();
            propsData.setDataType(PropsDataType.DATA_RELOAD);
            customcontrol.setData(propsData);

            // Read after the control data is set, so any action queued by that update is part of
            // the serialized result.
            List<Object> actionResult = formView.getActionResult();
            String value = SerializationUtils.toJsonString(actionResult);
            ret.put("actionresult", value);
            ret.put("yearTotal", yearTotalStr);
            ret.put("lastYearTotal", lastYearTotalStr);
            ret.put("msginfo", paramObj.getString("title"));

            log.info("{} RE_PREDICT actionResult:{}", LOG_PREFIX, value);
        } catch (Exception e) {
            // On any exception the message becomes the localized failure text holding the
            // exception message, while the page cache may already hold the new attr.
            ret.put("msginfo", String.format(
                    ResManager.loadKDString("处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[] {}),
                    e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
