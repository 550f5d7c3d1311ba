/*
 * Drives the dialog that imports analysis report variables from an uploaded file into the model
 * and business model passed in as custom parameters. Template mode is signalled by the presence of
 * an isTemplate parameter. In that mode the dialog accepts .zip files, hides the replace control
 * and disables new; otherwise it accepts .json. doImport hands the first file to
 * ARptImportService, turns the result counts into a notification on the parent view, records an
 * operation log and reports whether the dialog should close.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analyzeReport.impexp.ARptImportService;
import kd.epm.eb.common.analysereport.pojo.VarDataCount;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin;

/**
 * 引入页面
 */
public class ARptVarImportPlugin extends AbstractImportTempPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, new String[] {"btndownload"});
        if (isTemplate()) {
            getView().setVisible(false, new String[] {"replace"});
            getView().setEnable(Boolean.valueOf(false), new String[] {"new"});
        }
    }

    @Override
    protected boolean doImport(List<String> currentUrls) {
        // Only the first uploaded file is imported; any further URLs are ignored.
        String firstUrl = currentUrls.get(0);
        boolean closeForm = true;
        ARptImportService importService = ARptImportService.getInstance();
        String errorMes = null;
        VarDataCount varDataCount = null;
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(firstUrl)) {
            // The boolean argument is true only when the importtype field holds "2".
            varDataCount = importService.importVar(getModelId(), getBizModelId(), 
                    "2".equals(getModel().getValue("importtype")), fileInputStream);
        } catch (Exception e) {
            // Business exceptions are not logged, only turned into the failure text; any other
            // exception is logged first, then wrapped the same way.
            if (!(e instanceof KDBizException)) {
                log.error(e);
            }
            errorMes = ResManager.loadResFormat("引入失败，%1", "ARptVarImportPlugin_1",
                    "epm-eb-formplugin", new Object[]{e.getMessage()});
        }
        IFormView parentView = this.getView().getParentView();
        if (errorMes != null) {
            parentView.showErrorNotification(errorMes);
            // Keeping the dialog open after an exception lets the user pick another file.
            closeForm = false;
        } else if (varDataCount != null) {
            boolean hasError = true;
            // Counts pick the message: a total of 5 with 0 successes is full failure, 5 with 3 is
            // partial, a total of 0 means the file has no variables, and only equal nonzero counts
            // report success.
            if (varDataCount.getAllTotalCount() != 0 && varDataCount.getAllSussCount() == 0) { // 全部失败
                errorMes = ResManager.loadKDString("引入失败，请查看引入日志。", "ARptVarImportPlugin_2",
                        "epm-eb-formplugin", new Object[0]);
            } else if (varDataCount.getAllTotalCount() != 0
                    && varDataCount.getAllTotalCount() != varDataCount.getAllSussCount()) {// 部分失败
                errorMes = ResManager.loadKDString("部分引入失败，请查看引入日志。", "ARptVarImportPlugin_3",
                        "epm-eb-formplugin", new Object[0]);
            } else if (varDataCount.getAllTotalCount() == 0){ // 无变量
                errorMes = ResManager.loadKDString("引入失败，引入文件无变量配置。", "ARptVarImportPlugin_5",
                        "epm-eb-formplugin", new Object[0]);
            } else { // 全部成功
                errorMes = ResManager.loadKDString("引入成功。", "ARptVarImportPlugin_4",
                        "epm-eb-formplugin", new Object[0]);
                hasError = false;
            }
            if (hasError) {
                parentView.showTipNotification(errorMes);
            } else {
                parentView.showSuccessNotification(errorMes);
            }
            log.info("varDataCount:" + SerializationUtils.toJsonString(varDataCount));
        }
        // The text shown to the user becomes the log detail. A successful import logs the success
        // message, and a null result with no exception logs null.
        OperationLogUtil.log(getBizAppId(), 
                this.getView().getParentView().getEntityId(), 
                ResManager.loadKDString("引入", "ARptVarImportPlugin_6",
                        "epm-eb-formplugin", new Object[0]), errorMes);
        // The notifications were queued on the parent view, so its actions are sent with this
        // response to reach the client.
        this.getView().sendFormAction(parentView);
        return closeForm;
    }

    @Override
    protected Set<String> selFileTypeNames() {
        String typeName = isTemplate() ? ".zip" : ".json";
        return Sets.newHashSet(typeName);
    }

    private boolean isTemplate() {
        // Only the presence of the key matters, not its value.
        return this.getView().getFormShowParameter().getCustomParams().containsKey("isTemplate");
    }

    @Override
    public Long getModelId() {
        // Ids arrive as strings in the custom parameters and are converted with IDUtils.
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParams().get("modelId");
        return IDUtils.toLong(paramStr);
    }

    private Long getBizModelId() {
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParams().get("bizModelId");
        return IDUtils.toLong(paramStr);
    }
}
