package kd.epm.eb.formplugin.model;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;

/**
 * 体系引入界面：上传引出的体系文件，选目标体系（不选时新增体系）、数据源及引入方式，引入后提示
 */
public class DataModelImportPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((AttachmentPanel) getControl("attachment")).addUploadListener(this);
        addClickListeners("btn_import");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterUpload(UploadEvent evt) {
        Map<String, Object> file = (Map<String, Object>) evt.getUrls()[0];
        getPageCache().put("fileurl", (String) file.get("url"));
        getPageCache().put("filename", (String) file.get("name"));
    }

    @Override
    public void click(EventObject evt) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject datasource = (DynamicObject) getModel().getValue("datasource");
        DataModelImportParam param = new DataModelImportParam();
        param.setFileUrl(getPageCache().get("fileurl"));
        param.setFileName(getPageCache().get("filename"));
        param.setToModelID(model == null ? null : model.getLong("id"));
        param.setExist(model != null);
        param.setDatasourceId(datasource == null ? null : datasource.getLong("id"));
        param.setImportType((String) getModel().getValue("importtype"));
        Set<Object> tips = new DataModelImportMain().doSave(param).getTipInfos();
        if (!tips.isEmpty()) {
            getView().showTipNotification(StringUtils.join(tips.toArray(), "\n"));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "DataModelImportPlugin_0", "epm-eb-formplugin"));
        }
    }
}
