package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 公共分录选择页面（eb_dynamicentryentity）：按参数的表头与行数据显示分录，选中后把参数连同选中的行号以 JSON 返回
 */
public class DynamicEntryEntityUtils {

    public static final String FORM_ID = "eb_dynamicentryentity";

    public static void openDynamicEntryEntity(IFormView view, DynamicEntryEntityPojo pojo, CloseCallBack closeCallBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_ID);
        param.setCaption(pojo.getPageTitleString());
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (pojo.getStylePojo() != null) {
            StyleCss css = new StyleCss();
            css.setWidth(pojo.getStylePojo().getWidthString());
            css.setHeight(pojo.getStylePojo().getHeightString());
            param.getOpenStyle().setInlineStyleCss(css);
        }
        param.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(pojo));
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
