/*
 * Drives a result page for a GPT-based forecast that is drawn by a custom front-end control. On
 * creation it loads a JSON request from the shared cache and keeps it in the page cache under
 * "req_param". It then either asks the control to initialise, showing a loading mask until a
 * "predict" event arrives, or pushes stored prediction data at once. Later custom events rebuild a
 * GptForecast from that cached request to run a new prediction or to fetch one target's data, and
 * each result reaches the control as a DATA_UPDATE payload.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GptForecastResultPlugin extends AbstractBasePlugIn {


    private static final Log log = LogFactory.getLog(GptForecastResultPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        log.info("customParams:{}", customParams);

        // The show parameters must carry "pkId"; without it toString throws NullPointerException
        // and the page fails to initialise.
        String pkId = customParams.get("pkId").toString();
        String attr = CacheServiceHelper.get("gptParamCache:" + pkId, String.class);

        log.info("attrParam:{}", attr);
        // Kept in the page cache because every later event rebuilds GptForecast from this string,
        // not from the shared cache.
        getPageCache().put("req_param", attr);
        JSONObject paramObj = JSON.parseObject(attr);
        // Defaults to component type 2 unless the request carries "showPage"; for example " 3 " is
        // trimmed and parsed to 3, while a non-numeric value throws NumberFormatException.
        int pageComp = 2;
        String showPage = paramObj.getString("showPage");
        if (StringUtils.isNotBlank(showPage)) {
            pageComp = Integer.parseInt(showPage.trim());
        }

        String action = paramObj.getString("action");
        // A missing or blank action counts as DATA_INIT, so the page then waits for the control to
        // send "predict".
        if (StringUtils.isBlank(action)) {
            action = PropsDataType.DATA_INIT.name();

        }

        if (PropsDataType.DATA_INIT.name().equals(action)) {


            sendDataInitEvent(pageComp);

            // The mask stays up until predict() or targetSelect() hides it in their finally
            // blocks.
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在预测，请稍后...", "ForecastPlugin_46", "epm-eb-formplugin", new Object[0])));


        } else {

            GptForecast gptForecast = getGptForecast(false);

            // Null names no target hash ID; compType is added afterwards so the control knows
            // which component to draw.
            JSONObject dataObj = gptForecast.getPredData(null);

            dataObj.fluentPut("compType", pageComp);

            sendDataUpdateEvent(dataObj);
        }


    }

    public Long getModelId() {
        return IDUtils.toLong(this.getPageCache().get("model"));
    }


    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = AnalysisCanvasUtils.unCompressData(evt.getEventArgs());
        log.info("customEvent eventName:{}, arg:{}", eventName, eventArgs);

        if ("predict".equals(eventName)) {
            predict();
        } else if ("predTargetSelect".equals(eventName) || "reloadData".equals(eventName)) {
            targetSelect(eventArgs);
        }

    }


    private void predict() {

        try {

            // True marks this instance for a prediction run, unlike the instances used for initial
            // display and target selection.
            GptForecast gptForecast = getGptForecast(true);

            List<Long> dimHashIdLong = gptForecast.doPredict();

            // Only the first returned hash ID is shown; a null or empty list means too little
            // data, and the user is asked to pick another time range.
            if (CollectionUtils.isNotEmpty(dimHashIdLong)) {

                JSONObject dataObj = gptForecast.getPredData(dimHashIdLong.get(0));
                refreshResultPanel(dataObj);
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有足够的数据用于训练预测，请重新选择数据时间范围。", "ForecastPlugin_17", "epm-eb-formplugin", new Object[0]));
            }


        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showTipNotification(e.getMessage());
            return;
        } finally {
            // Runs on success and failure alike, so the mask shown at initialisation is removed
            // either way.
            getView().hideLoading();
        }

    }


    private GptForecast getGptForecast(boolean isPredictAction) {
        String param = getPageCache().get("req_param");
        GptForecast gptForecast = new GptForecast(param, isPredictAction);
        return gptForecast;
    }


    private void targetSelect(String eventArgs) {
        try {
            // Expects JSON with a numeric "hashId"; a missing or non-numeric value throws inside
            // the try and reaches the user as a tip.
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            String dimHashId = jsonObj.getString("hashId");
            GptForecast gptForecast = getGptForecast(false);
            JSONObject dataObj = gptForecast.getPredData(Long.parseLong(dimHashId));
            refreshResultPanel(dataObj);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showTipNotification(e.getMessage());
            return;
        } finally {
            getView().hideLoading();
        }

    }

    private void refreshResultPanel(JSONObject dataObj) {
        sendDataUpdateEvent(dataObj);

    }


    private void sendDataInitEvent(int pageComp) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(new JSONObject().fluentPut("compType", pageComp));
        sendData(propsData);
    }

    private void sendDataUpdateEvent(JSONObject dataObj) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE);
        propsData.setData(dataObj);
        sendData(propsData);
    }


    private void sendData(PropsData data) {
        // The form must hold a custom control keyed "customcontrolap"; setData hands it the typed
        // payload.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }

}
