/*
 * Sends typed messages from the server side of an examine form to its custom control. Each public
 * method wraps an optional payload in a PropsData tagged with a PropsDataType, and sendData writes
 * it to the control keyed "customcontrolap" on the given view. Methods that carry no payload send
 * only the type. The instance is a lazily created singleton with no fields, so calls share no
 * state.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

public class ExamineCustomEvent {
    private static final Log log = LogFactory.getLog(ExamineCustomEvent.class);


    /**
     * Holder class, so the instance is created only on the first getInstance call.
     */
    private static class InnerClass{
        private static final ExamineCustomEvent instance = new ExamineCustomEvent();

    }

    public static ExamineCustomEvent getInstance(){
        return InnerClass.instance;
    }

    private ExamineCustomEvent(){

    }

    /**
     * Adds the label map under "i18n" to the caller's JSONObject itself before sending, so the
     * caller's object is changed by this call.
     */
    public void sendDataInitEvent(IFormView formView, JSONObject data) {
        data.put("i18n",ExamineCrossI18N.getInstance().getI18NData());
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(data);
        sendData(formView, propsData);
    }

    public void sendUpdateEvent(IFormView formView, JSONObject jsonObject) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE_ROW);
        propsData.setData(jsonObject);
        sendData(formView, propsData);
    }


    public void sendFiltersEvent(IFormView formView, String filters) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.PREV_RESULT);
        propsData.setData(filters);
        sendData(formView, propsData);
    }


    /**
     * Annotation, delete, export and loading-clean messages send only a type; the control acts on
     * its own current state.
     */
    public void addAnnotation(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.ADD_ANNOTATION);
        sendData(formView, propsData);
    }


    public void delAnnotation(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DEL_ANNOTATION);
        sendData(formView, propsData);
    }
    public void delData(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DEL_DATA);
        sendData(formView, propsData);
    }
    public void exportData(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.EXPORT_DATA);
        sendData(formView, propsData);
    }



    public void updateRowAnnotation(IFormView formView, List<ExamineCheckReportV2> examineCheckReportV2s) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.UPDATE_ROW_ANNOTATION);
        propsData.setData(examineCheckReportV2s);
        sendData(formView, propsData);
    }


    public void sendCellClickData(IFormView formView, JSONObject cellData) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_CELL_CLICK);
        propsData.setData(cellData);
        sendData(formView, propsData);
    }


    public void sendDataBpStartEvent(IFormView formView, MemberDto member) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_START);
        propsData.setData(member);
        sendData(formView, propsData);
    }


    public void sendDataBpEndEvent(IFormView formView, MemberDto member) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_END);
        propsData.setData(member);
        sendData(formView, propsData);
    }


    public void sendDataFactorsEvent(IFormView formView, List<PredFactor> factors) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_FACTOR);
        propsData.setData(factors);
        sendData(formView, propsData);
    }

    public void sendCleanEvent(IFormView formView){
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.LOADING_CLEAN);
        sendData(formView, propsData);
    }



    /**
     * General form for any type not covered by a dedicated method; the caller picks the
     * PropsDataType.
     */
    public void sendDataEvent(IFormView formView, JSONObject dataObj, PropsDataType dataType) {
        PropsData propsData = new PropsData();
        propsData.setDataType(dataType);
        propsData.setData(dataObj);
        sendData(formView, propsData);
    }

    /**
     * Every message goes through this one control key, so a form without "customcontrolap" cannot
     * receive any of these events.
     */
    private void sendData(IFormView formView, PropsData data) {
        CustomControl customcontrol = (CustomControl)formView.getControl("customcontrolap");
        customcontrol.setData(data);
    }

}
