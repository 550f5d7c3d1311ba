package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

public class DynamicAlertUtils {

    /** The alert form: it shows the pojo's texts and returns a ReturnDataToParentPojo (type "btnok" on OK) as JSON. */
    public static final String FORM_ID = "eb_dynamicalert";

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(dynamicAlertPojo.getPageTitleString());
        parameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
