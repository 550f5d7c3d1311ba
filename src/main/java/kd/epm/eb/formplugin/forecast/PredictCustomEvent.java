/*
 * Builds typed messages for the intelligent-forecast custom control and pushes them to it. Each
 * public method wraps a payload, or none, in a PropsData tagged with one PropsDataType and hands
 * it to the "customcontrolap" control of the form view passed in, so the single shared instance
 * keeps no per-form state. Initialisation and navigation-switch messages also carry the side bar's
 * i18n data so the control can show localised text.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

/**
 * 发送智能预测自定义控件数据类
 *
 */
public class PredictCustomEvent {


    private static final Log log = LogFactory.getLog(PredictCustomEvent.class);

    /**
     * Holder idiom: the JVM creates the instance only when getInstance first loads this nested
     * class, and class initialisation makes that happen once even across threads.
     */
    private static class InnerClass {
        private static final PredictCustomEvent instance = new PredictCustomEvent();
    }

    public static PredictCustomEvent getInstance() {
        return PredictCustomEvent.InnerClass.instance;
    }

    /**
     * Private so every caller goes through getInstance.
     */
    private PredictCustomEvent() {
    }


    /**
     * 发送数据初始化事件
     *
     * @param formView 表单
     */
    public void sendDataInitEvent(IFormView formView, PredParam predParam) {
        JSONObject json = new JSONObject();
        json.put("predParam", predParam);
        json.put("i18n", PredictSideBarI18N.getInstance().getI18NData());
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(json);
        sendData(formView, propsData);
    }

    /**
     * 发送导航栏切换事件
     *
     * @param formView 表单
     */
    public void sendDataSwitchEvent(IFormView formView, JSONObject jsonObject) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_FLOATING);
        // Adds "i18n" to the caller's own object rather than a copy, so the caller sees that key
        // afterwards and any existing "i18n" entry is replaced.
        jsonObject.put("i18n", PredictSideBarI18N.getInstance().getI18NData());
        propsData.setData(jsonObject);
        sendData(formView, propsData);
    }

    /**
     * 关闭详情浮窗
     *
     * @param formView 表单
     */
    public void sendCloseFloatingEvent(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.CLOSE_FLOATING);
        // Only the type is set, with no data.
        sendData(formView, propsData);
    }

    /**
     * 发送更新数据事件
     *
     * @param formView 表单
     */
    public void sendDataUpdateRow(IFormView formView, Integer rowIndex, PredTarget target) {
        JSONObject json = new JSONObject();
        // Row index and target travel in one object so a single message carries both.
        json.fluentPut("rowIndex", rowIndex);
        json.fluentPut("target", target);
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE_ROW);
        propsData.setData(json);
        sendData(formView, propsData);
    }

    /**
     * 发送单元格点击数据
     *
     * @param formView 表单
     */
    public void sendCellClickData(IFormView formView, JSONObject cellData) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_CELL_CLICK);
        propsData.setData(cellData);
        sendData(formView, propsData);
    }

    /**
     * 发送开始执行预测事件
     *
     * @param formView 表单
     */
    public void sendDataBpStartEvent(IFormView formView, MemberDto member) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_START);
        // The member itself is the payload, unwrapped, as in the end event.
        propsData.setData(member);
        sendData(formView, propsData);
    }

    /**
     * 发送结束执行预测事件
     *
     * @param formView 表单
     */
    public void sendDataBpEndEvent(IFormView formView, MemberDto member) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_END);
        propsData.setData(member);
        sendData(formView, propsData);
    }


    /**
     * 发送推荐因子数据
     *
     * @param formView 表单
     * @param factors  因子
     */
    public void sendDataFactorsEvent(IFormView formView, List<PredFactor> factors) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_FACTOR);
        propsData.setData(factors);
        sendData(formView, propsData);
    }

    /**
     * 发送清空事件
     *
     * @param formView 表单
     */
    public void sendCleanEvent(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.LOADING_CLEAN);
        sendData(formView, propsData);
    }

    /**
     * 发送数据事件
     *
     * @param formView 表单
     */
    public void sendDataEvent(IFormView formView, JSONObject dataObj, PropsDataType dataType) {
        // Lets callers send a JSON payload under any type for which no dedicated method exists.
        PropsData propsData = new PropsData();
        propsData.setDataType(dataType);
        propsData.setData(dataObj);
        sendData(formView, propsData);
    }


    private void sendData(IFormView formView, PropsData data) {
        // Same control key as the GPT result page, so any form using this class needs a control
        // with that key.
        CustomControl customcontrol = formView.getControl("customcontrolap");
        customcontrol.setData(data);
    }
}
