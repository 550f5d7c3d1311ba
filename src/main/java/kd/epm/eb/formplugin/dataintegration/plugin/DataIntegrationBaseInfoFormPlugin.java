/*
 * Collects the base details of an integration scheme (type, number, name, status and scheme type)
 * and hands them back to the form that opened it. When the page is created, the fields are filled
 * from a JSON "baseInfo" custom parameter if one is given; otherwise only the "type" parameter is
 * used. After binding, the type is locked, the scheme type is locked when the caller's source is
 * "scheme", and the scheme type is hidden for output schemes. Clicking btnok builds an
 * IntegrationSchemeBaseInfo from the model fields, returns it to the parent and closes the page.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 新建集成方案
 */
public class DataIntegrationBaseInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok routes it through both beforeClick and click, which run in that order.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadPageData();
    }

    private void loadPageData() {
        String baseInfoJson = (String) this.getCustomFormParam("baseInfo");
        // A non-empty "baseInfo" fills every field from the serialized object; without it, only
        // the type is set and number, name and status keep their new-data defaults.
        if (StringUtils.isNotEmpty(baseInfoJson)) {
            IntegrationSchemeBaseInfo baseInfo = SerializationUtils.fromJsonString(baseInfoJson, IntegrationSchemeBaseInfo.class);
            DataIntegrationType type = baseInfo.getIntegrationType();
            this.getModel().setValue("type", type.getVal());
            this.getModel().setValue("number", baseInfo.getNumber());
            this.getModel().setValue("name", baseInfo.getName());
            this.getModel().setValue("status", baseInfo.getStatus());

            // The scheme type is copied only for INPUT schemes; for any other type the field keeps
            // its default value.
            if (type == DataIntegrationType.INPUT) {
                this.getModel().setValue("schemetype", baseInfo.getSchemeType().getVal());
            }
        } else {
            // 类型
            this.getModel().setValue("type", this.getCustomFormParam("type"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Type is never editable here, because it always comes from the caller's parameters.
        this.getView().setEnable(false, "type");
        this.getView().setEnable(!"scheme".equals(this.getSource()), "schemetype"); //调用源为scheme时不可修改方案类型
        Object type = this.getModel().getValue("type");
        // The stored field value is compared with the OUTPUT value string, with the constant on
        // the left so a null type simply keeps the field visible.
        if (DataIntegrationType.OUTPUT.getVal().equals(type)) { // 输出方案，隐藏方案类型
            this.getView().setVisible(false, "schemetype");
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.beforeDoOk();
        }
    }

    private void beforeDoOk() {


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.doOk();
        }
    }

    private void doOk() {
        IntegrationSchemeBaseInfo baseInfo = new IntegrationSchemeBaseInfo();
        // Each string field is turned back into its enum; the scheme type is read even when the
        // field is hidden for output schemes.
        baseInfo.setIntegrationType(DataIntegrationType.getTypeByVal((String) this.getModel().getValue("type")));
        baseInfo.setNumber((String) this.getModel().getValue("number"));
        baseInfo.setName((String) this.getModel().getValue("name"));
        baseInfo.setStatus((Boolean) this.getModel().getValue("status"));
        baseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")));
        // The object is returned before close so the parent receives it when the page closes.
        this.getView().returnDataToParent(baseInfo);
        this.getView().close();
    }

    public String getSource() {
        return (String) this.getCustomFormParam("source");
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom parameter passed by the caller.
        return IDUtils.toLong(this.getCustomFormParam("model"));
    }
}
