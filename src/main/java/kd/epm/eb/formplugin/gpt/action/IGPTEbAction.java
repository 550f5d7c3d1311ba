/*
 * Defines the contract for GPT-driven budgeting actions, plus shared helpers. Callers go through
 * invokeAction, which loads the stored parameter object for the action code, passes it to the
 * implementation's doAction, and logs the input, parameters and result. Implementations use the
 * returned map both for data and for user-facing text under RET_MSG_KEY; getFormView writes such
 * text itself when the page is not found. buildRedirectUrl assembles the link that opens the
 * forecast result form for a given key.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.epm.eb.business.forecast.gpt.GptParamService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

import org.apache.commons.lang3.StringUtils;

public interface IGPTEbAction {

    /**
     * Interface fields are implicitly public static final; a class that declares its own log and
     * LOG_PREFIX hides these within its own body, while the default methods here keep using the
     * interface's log.
     */
    Log log = LogFactory.getLog(IGPTEbAction.class);
    String LOG_PREFIX = "EB-FORECAST-GPT";
    String SUC_MSG_KEY = "title";
    String RET_MSG_KEY = "msginfo";

    /**
     * 执行事件
     * @param pageId 页面唯一标识
     * @param action 业务动作编码
     * @param paramObj 动作参数信息
     * @param pageParams 接口请求参数
     * @return Map<String, String> 返回map值
     */
    Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams);

    /**
     * 加载动作参数，统一执行doAction方法
     * @param pageId 页面唯一标识
     * @param action 业务动作编码
     * @param pageParams 接口请求参数
     * @return Map<String, String> 返回map值
     */
    default Map<String, String> invokeAction(String pageId, String action, Map<String, String> pageParams) {
        log.info("{} invokeAction action:{} params:{}", LOG_PREFIX, action, pageParams.toString());
        // load must return a non-null object for the action code, since it is serialized for
        // logging before doAction runs.
        JSONObject paramObj = GptParamService.getInstance().load(action);
        log.info("{} invokeAction action:{} paramObj:{}", LOG_PREFIX, action, paramObj.toJSONString());
        Map<String, String> ret = doAction(pageId, action, paramObj, pageParams);
        log.info("{} invokeAction action:{} return:{}", LOG_PREFIX, action, ret);
        return ret;
    }

    /**
     * 获取FormView对象
     *
     * @param pageId 页面id
     * @param ret    结果map
     * @return FormView
     */
    default IFormView getFormView(String pageId, Map<String, String> ret) {
        // When the current session has no view for pageId, a localized prompt is placed in ret and
        // null is returned, so callers can simply return ret.
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        if (formView == null) {
            log.info("{} formView null pageId:{}", LOG_PREFIX, pageId);
            ret.put(IGPTEbAction.RET_MSG_KEY, ResManager.loadKDString("请在预测结果页面下交互。", "ForecastPlugin_48", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return formView;
    }

    /**
     * 获取年度汇总信息
     * @param dataObj jsonObj
     * @return String
     */
    default String getYearTotal(JSONObject dataObj) {
        // Each element of yearTotal must be a JSONObject with name, val and unit. For example,
        // entries {name:"Q1", val:"10", unit:"k"} and {name:"Q2", val:"12", unit:"k"} produce "Q1:
        // 10k、Q2: 12k".
        JSONArray yearTotal = dataObj.getJSONArray("yearTotal");
        return (String) yearTotal.stream().map(obj -> {
            JSONObject jsonObj = (JSONObject) obj;
            return jsonObj.getString("name") + ": " + jsonObj.getString("val") + jsonObj.getString("unit");
        }).collect(Collectors.joining("、"));
    }

    /**
     * 生成跳转链接地址
     * @param paramObj 入参
     * @param pkId 主键
     * @return 跳转链接地址
     */
    default String buildRedirectUrl(JSONObject paramObj, String pkId) {
        // Domain, app id and form id each have a fallback: the domain.contextUrl system property,
        // the BGM application number, and the form eb_predict_gpt.
        String domain = paramObj.getString("domain");
        if (StringUtils.isBlank(domain)) {
            domain = System.getProperty("domain.contextUrl");
        }
        String appId = paramObj.getString("appId");
        if (StringUtils.isBlank(appId)) {
            appId = ApplicationTypeEnum.BGM.getAppnum();
        }
        String formId = paramObj.getString("formId");
        if (StringUtils.isBlank(formId)) {
            formId = "eb_predict_gpt";
        }
        // 跳转链接
        String url;
        // A domain starting with "bizAction" gets the target app, form and key appended with "&"
        // as a gaiParams JSON fragment. Any other domain gets a query string with formId, pkId and
        // an iframe size.
        if (domain.startsWith("bizAction")) {
            url = domain + "&gaiParams={\"appId\":\"" + appId + "\",\"billFormId\":\"" + formId + "\",\"billPkId\":\"" + pkId + "\"}";
        } else {
            // With no width or height the link carries gaiIframeSize={"width":1200,"height":650};
            // a non-blank attrParam is appended as is after "&".
            String width = paramObj.getString("width");
            String height = paramObj.getString("height");
            if(StringUtils.isBlank(width)){
                width = "1200";
            }
            if(StringUtils.isBlank(height)){
                height = "650";
            }
            url = domain + "?formId=" + formId + "&pkId=" + pkId + "&gaiIframeSize={\"width\":" + width + ",\"height\":" + height + "}";

            String attrParam = paramObj.getString("attrParam");
            if (StringUtils.isNotBlank(attrParam)) {
                url = url + "&" + attrParam;
            }

        }

        return url;
    }


}
