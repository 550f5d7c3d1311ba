package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集成方案（源系统为 EAS）编辑插件：源系统（sourcesys）为 EAS 的数据源，源内部对象（sourceobj）为在 EAS 体系列表
 * （eb_integration_easlist）选的体系，选定时其维度组中各维度的 EAS 维度填入映射到同一目标维度的行的源字段
 */
public class DataIntegrationEasPlugin extends DataIntegrationCustomPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SOURCE_OBJ);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String dsNumber = SOURCE_OBJ.equals(((Control) evt.getSource()).getKey()) ? (String) this.getModel().getValue(SOURCE_SYS) : null;
        if (StringUtils.isNotEmpty(dsNumber)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_integration_easlist");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("dsNumber", dsNumber);
            showParameter.setCloseCallBack(new CloseCallBack(this, "easModelSelect"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("easModelSelect".equals(event.getActionId()) && event.getReturnData() instanceof String) {
            JSONObject returnData = JSON.parseObject((String) event.getReturnData());
            this.getModel().setValue(SOURCE_OBJ, returnData.getString("easModel"));
            Map<String, String> srcNumbers = new HashMap<>(16);
            for (Object dim : JSON.parseArray(returnData.getString("dimList"))) {
                srcNumbers.put(((JSONObject) dim).getString("dimNumber"), ((JSONObject) dim).getString("srcNumber"));
            }
            DynamicObjectCollection rows = this.getModel().getEntryEntity(CUSTOM_MAP_ENTRY);
            for (int row = 0; row < rows.size(); row++) {
                String srcNumber = srcNumbers.get(rows.get(row).getString(this.getTarDimNumberFieldKey()));
                if (srcNumber != null) {
                    this.getModel().setValue("srcdimnum", srcNumber, row);
                }
            }
        }
    }
}
