package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.dataintegration.GLField;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集成方案（源系统为总账 GL）编辑插件：总账维度映射（gldimmapentity）的源字段（glsrcdimnum，显示 glsrcdimname）在总账字段选择
 * （eb_integration_fieldselect）中选：组织、科目、期间或核算维度，已映射的不再列出
 */
public class DataIntegrationGlPlugin extends DataIntegrationDimMapPlugin {

    private static final String SRC_FIELD = "glsrcdimnum";
    private static final String SRC_FIELD_SHOW = "glsrcdimname";

    @Override
    String getMapKeyPrefix() {
        return "gl";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SRC_FIELD_SHOW);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(true, GL_DIM_MAPPING_FLEX);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (SRC_FIELD_SHOW.equals(((Control) evt.getSource()).getKey())) {
            Set<String> selected = new HashSet<>(16);
            for (DynamicObject row : this.getModel().getEntryEntity(GL_MAP_ENTRY)) {
                if (StringUtils.isNotEmpty(row.getString(SRC_FIELD))) {
                    selected.add(row.getString(SRC_FIELD));
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_integration_fieldselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("needShowFieldType", SerializationUtils.serializeToBase64(Arrays.asList(GlBizFieldType.values())));
            showParameter.setCustomParam("selectedSourceFiled", SerializationUtils.serializeToBase64(selected));
            showParameter.setCloseCallBack(new CloseCallBack(this, "glFieldSelect"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("glFieldSelect".equals(event.getActionId()) && event.getReturnData() instanceof GLField) {
            GLField field = (GLField) event.getReturnData();
            this.getModel().setValue(SRC_FIELD, field.getNumber());
            this.getModel().setValue(SRC_FIELD_SHOW, field.getName());
        }
    }
}
