/*
 * Reports fit statistics for the forecast shown on the user's current page: the correlation of
 * each factor and the R² value, both as percentages. The page must be open in this session and be
 * one of two forecast forms. The forecast is then rebuilt from the request parameters cached on
 * that page, and its prediction model is read. Each failure state puts a localized message under
 * the message key in place of the figures.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.business.forecast.model.PredModel;

import org.apache.commons.lang3.StringUtils;

public class PredictInfoAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(PredictInfoAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";


    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        //返回值
        Map<String, String> ret = new HashMap<>(2);

        IFormView formView = getFormView(pageId, ret);
        if (formView == null) {
            return ret;
        }

        try {
            String formId = ((FormView) formView).getFormId();
            // The form id is compared case-insensitively against the two accepted forms.
            if (!"eb_predict_gpt".equalsIgnoreCase(formId) && !"eb_gpt_action_test".equalsIgnoreCase(formId)) {
                log.info("{} currPage is not eb_predict_gpt, formId:{}", LOG_PREFIX, formId);
                ret.put(IGPTEbAction.RET_MSG_KEY, ResManager.loadKDString("请将当前页面切换到预测结果页面。", "ForecastPlugin_49", "epm-eb-formplugin", new Object[0]));
            } else {
                // The page cache entry "req_param" holds the forecast parameters; if it is blank,
                // the user is asked to start the forecast again.
                String attr = formView.getPageCache().get("req_param");
                if (StringUtils.isBlank(attr)) {
                    ret.put(IGPTEbAction.RET_MSG_KEY, ResManager.loadKDString("预测参数丢失，请重新发起预测。", "ForecastPlugin_51", "epm-eb-formplugin", new Object[0]));
                } else {
                    GptForecast gptForecast = new GptForecast(attr,false);
                    JSONObject dataObj = gptForecast.getPredData(null);
                    PredModel predModel = dataObj.getObject("predModel", PredModel.class);
                    // Each correlation value is a fraction shown as a percentage after its name:
                    // name "price" with value "0.8567" becomes "price（85.67%）". Entries are joined
                    // with "、". An entry whose value fails to convert is logged and mapped to
                    // null.
                    String corr = (String) predModel.getCorrList().stream().map(obj -> {
                        try {
                            BigDecimal bigDecimal1 = new BigDecimal(obj.getString("value"));
                            String value = (bigDecimal1.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) )+ "%";
                            return obj.getString("name") + "（" + value + "）";
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            return null;
                        }
                    }).collect(Collectors.joining("、"));

                    String r2;

                    try {
                        // R² uses the same conversion, so 0.9 becomes "90.00%"; if the conversion
                        // throws, "0%" is returned instead.
                        BigDecimal bigDecimal = new BigDecimal(predModel.getR2());
                        r2 = (bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP))+ "%";
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        r2 = "0%";
                    }

                    ret.put("corr", corr);
                    ret.put("r2", r2);
                }
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[0]), e.getMessage());
            ret.put(RET_MSG_KEY, msg);
            log.error(e.getMessage(), e);
        }

        return ret;
    }
}
