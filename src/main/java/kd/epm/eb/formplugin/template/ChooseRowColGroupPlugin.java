/*
 * Small dialog that asks whether a group applies to rows or columns, with rows preselected. When
 * OK is clicked, it returns JSON to the parent with "isRow" and with "isHide" copied from the
 * caller's custom parameter, then closes.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ChooseRowColGroupPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Radio values for the choice: only ROW is compared, and any other value counts as column.
     */
    public static final String ROW = "1";
    public static final String COL = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so other clicks never reach this handler.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认选择行组
        getModel().setValue("radiogroupfield",ROW);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "btn_ok" :
                Object radiogroupfield = this.getModel().getValue("radiogroupfield");
                Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
                // "isRow" is false for anything but "1", including an empty selection.
                returnData.put("isRow", ROW.equals(radiogroupfield));
                returnData.put("isHide", this.getView().getFormShowParameter().getCustomParam("isHide"));
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
                break;
            default:break;
        }
    }

}
