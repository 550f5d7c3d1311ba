/*
 * Shows a dialog for picking a formula type and a prefix text, fills it from the opener's custom
 * parameters, and hands the result back to the parent view. When the form is created, the
 * formula-type combo is filled from FormulaTypeEnum, and then the "preText" and "formulaType"
 * parameters are copied into the lowercased model fields "pretext" and "formulatype". On confirm,
 * those fields are read back under their camelCase keys, checked for prefix length, returned to
 * the parent, and the dialog closes. The other registered button returns only a "clear" flag.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgTemplateFormulaSettingPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled by click; any source key other than btn_ok is treated as the
        // clear action.
        this.addClickListeners("btn_ok", "btn_clear");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean showEntityPageView = (Boolean)customParams.get("showEntityPageView");
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("formulatype");
        if(comboEdit != null){
            List<ComboItem> items = new ArrayList<>(16);
            for(FormulaTypeEnum formulaTypeEnum : FormulaTypeEnum.values()){
                // Boolean.FALSE.equals means an absent (null) showEntityPageView keeps
                // ENTITY_PAGEVIEW in the list; only an explicit false hides it.
                if(Boolean.FALSE.equals(showEntityPageView) && formulaTypeEnum == FormulaTypeEnum.ENTITY_PAGEVIEW){
                    continue;
                }
                // The caption comes from getDesc and the stored value from getNumber, so
                // formulaType is passed in and returned as the enum number.
                items.add(new ComboItem(new LocaleString(formulaTypeEnum.getDesc()),formulaTypeEnum.getNumber()));
            }
            comboEdit.setComboItems(items);
        }
        setValue(customParams, "preText");
        setValue(customParams, "formulaType");
    }
    /**
     * Copies one custom parameter into the model field with the lowercased name, for example
     * "preText" into "pretext"; a null or missing parameter leaves the field's default untouched.
     */
    private void setValue(Map<String, Object> customParams, String property) {
        Object value = customParams.get(property);
        if (value != null) {
            this.getModel().setValue(property.toLowerCase(), value);
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, String> retData = new HashMap<>(16);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            addRetValue(retData, "preText");
            // The prefix is checked before formulaType is collected; on failure nothing is
            // returned to the parent and the dialog stays open.
            if(checkPreTextLength(retData)){
                this.getView().showTipNotification(ResManager.loadKDString("前缀不得超过50个字符。", "", ""));
                return;
            }
            addRetValue(retData, "formulaType");
        }else {
            // The clear path sends only clear=true and no field values.
            retData.put("clear", "true");
        }

        // On confirm the map may be empty when both fields are blank, because addRetValue skips
        // empty values.
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }
    // 判断preText长度
    private boolean checkPreTextLength(Map<String, String> retData) {
        // A null or empty prefix passes; only lengths above 50 fail, so 50 characters are accepted
        // and 51 are rejected.
        String preText = retData.get("preText");
        return StringUtils.isNotEmpty(preText) && preText.length() > 50;
    }
    /**
     * Reads the lowercased model field and stores its text under the camelCase key; null values
     * and empty strings are left out of the map.
     */
    private void addRetValue(Map<String, String> retData, String property) {
        Object retData1 = this.getModel().getValue(property.toLowerCase());
        if (retData1 != null && StringUtils.isNotEmpty(retData1.toString())) {
            retData.put(property, retData1.toString());
        }
    }
}
