/*
 * Imports an Excel sheet of account mappings and returns the validated rows to the view that
 * opened this form. Clicking the confirm button reads the file URL held in the page cache, checks
 * every row's source and target account numbers and budget periods against lists the opener passed
 * as custom parameters, and checks read permission for each account per business model. If any row
 * fails, an annotated error workbook is downloaded and nothing is returned. The template button
 * downloads an empty workbook, and confirmCallBack returns a list parsed from the page cache when
 * the user answers Yes.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.ErrorMark;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadEntity;

import org.apache.commons.collections.CollectionUtils;

public class DataUploadAccountImportPlugin extends BaseImportPlugin implements UploadListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, "newandcover");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The button key selects the action, and keys other than the two registered here do
        // nothing.
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importAccountMapping();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }


    private void importAccountMapping() {
        Sheet sheet = new Sheet(0, 3, 0, 9);
        String file_url = getPageCache().get("file_url");
        // The file URL comes from the page cache under "file_url" and is used without a null
        // check.
        List<String[]> read = ExcelImExportUtils.getInstance().read(file_url, sheet);
        List<EbDataUploadEntity> accountentryentity = convert(read);
        // convert returns null only when at least one row failed, after the error workbook has
        // already been downloaded. It returns an empty list when nothing was read, and
        // returnDataAndClose then reports that there is no importable data.
        if (accountentryentity != null) {
            returnDataAndClose(accountentryentity);
        }else{
            getView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误详情。", "DataUploadAccountImportPlugin_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent ev) {
        // Only a Yes answer returns the cached list and closes the form; any other answer leaves
        // the form open.
        if (MessageBoxResult.Yes.getValue() == ev.getResult().getValue()) {
            String cacheMark = getPageCache().get("cacheMark");
            List<EbDataUploadEntity> condition = JSON.parseArray(cacheMark, EbDataUploadEntity.class);
            returnDataAndClose(condition);
        }
    }

    private void returnDataAndClose(List<EbDataUploadEntity> condition) {
        // The parent receives either the entity list with a success notice, or a plain message
        // string when the list is empty. It must handle both types, and the view closes in both
        // cases.
        if(condition.size() != 0){
            getView().returnDataToParent(condition);
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DataUploadAccountImportPlugin_1", "epm-eb-formplugin"));
        }
        else {
            getView().returnDataToParent(ResManager.loadKDString("无可导入数据", "DataUploadAccountImportPlugin_8", "epm-eb-formplugin"));
        }
        getView().close();
    }


    /**
     * Row columns used are 0 source account, 2 target account, 4 status, 5 start period and 7 end
     * period. All messages for one row collect in a builder, each followed by the "；" separator.
     */
    private List<EbDataUploadEntity> convert(List<String[]> returnDatas) {
        if (returnDatas == null) {
            return Collections.emptyList();
        }
        String sourceAccountCache = (String) getView().getFormShowParameter().getCustomParam("sourceAccount");
        String targetAccountCache = (String) getView().getFormShowParameter().getCustomParam("targetAccount");
        String budgetPeriodCache = (String) getView().getFormShowParameter().getCustomParam("BudgetPeriodCache");

        Long modelId = getModelId();
        String dimensionNumber = SysDimensionEnum.Account.getNumber();

        Long srcBussModelId = (Long) getView().getFormShowParameter().getCustomParam("srcBussModel");
        DimMembPermType read = DimMembPermType.READ;

        // These are the account numbers the user may read in the source business model. A null set
        // turns off the source permission check.
        Set<String> srcPermMemNumberSet = DimMembPermHelper.getPermMembNumbers(dimensionNumber, modelId, srcBussModelId, read, true);

        Long tarBussModelId = (Long) getView().getFormShowParameter().getCustomParam("tarBussModel");
        Set<String> tarPermMemNumberSet = DimMembPermHelper.getPermMembNumbers(dimensionNumber, modelId, tarBussModelId, read, true);

        // Budget periods arrive Base64-serialized, while both account lists arrive as JSON arrays.
        List<String> budgetPeriodNumbers = (List<String>) SerializationUtils.deSerializeFromBase64(budgetPeriodCache);
        List<String> sourceAccount = SerializationUtils.fromJsonString(sourceAccountCache, List.class);
        List<String> targetAccount = SerializationUtils.fromJsonString(targetAccountCache, List.class);
        List<EbDataUploadEntity> listDoc = new ArrayList<>(16);

        List<ErrorMark> errorMarkList = new ArrayList<>(16);
        for (int i = 0; i < returnDatas.size(); i++) {
            String[] returnData = returnDatas.get(i);
            String srcdimNumber = returnData[0];
            String trgdimNumber = returnData[2];
            String startDate = returnData[5];
            String endDate = returnData[7];
            String accountStatus = returnData[4];
            StringBuilder sb = new StringBuilder();

            // An empty or absent source list makes every row fail here.
            if (CollectionUtils.isEmpty(sourceAccount) || !sourceAccount.contains(srcdimNumber)) {
                sb.append(ResManager.loadResFormat("%1源科目编码不存在！", "DataUploadAccountImportPlugin_2", "epm-eb-formplugin", srcdimNumber)).append("；");
            }

            // The permission check runs only when the account exists, so one source number never
            // gets both a not-found error and a no-permission error.
            if (srcPermMemNumberSet != null && CollectionUtils.isNotEmpty(sourceAccount) && sourceAccount.contains(srcdimNumber) && !srcPermMemNumberSet.contains(srcdimNumber)) {
                sb.append(ResManager.loadResFormat("%1源科目无权！", "DataUploadAccountImportPlugin_9", "epm-eb-formplugin", srcdimNumber)).append("；");
            }

            // The target side repeats the same two checks, using the target list and the target
            // business model's permission set.
            if (CollectionUtils.isEmpty(targetAccount) || !targetAccount.contains(trgdimNumber)) {
                sb.append(ResManager.loadResFormat("%1目标科目编码不存在！", "DataUploadAccountImportPlugin_3", "epm-eb-formplugin", trgdimNumber)).append("；");
            }

            if (tarPermMemNumberSet != null  && CollectionUtils.isNotEmpty(targetAccount) && targetAccount.contains(trgdimNumber) && !tarPermMemNumberSet.contains(trgdimNumber)) {
                sb.append(ResManager.loadResFormat("%1目标科目无权！", "DataUploadAccountImportPlugin_10", "epm-eb-formplugin", trgdimNumber)).append("；");
            }

            // Period checks apply only when the period list is non-empty. The start period is
            // always required to match, but an empty end period is accepted, which leaves the
            // range open-ended.
            if (budgetPeriodNumbers != null && budgetPeriodNumbers.size() > 0) {
                if (!budgetPeriodNumbers.contains(startDate)) {
                    sb.append(ResManager.loadResFormat("%1生效起始期间编码不存在！", "DataUploadAccountImportPlugin_4", "epm-eb-formplugin", startDate)).append("；");
                }
                if (StringUtils.isNotEmpty(endDate) && !budgetPeriodNumbers.contains(endDate)) {
                    sb.append(ResManager.loadResFormat("%1生效结束期间编码不存在！", "DataUploadAccountImportPlugin_5", "epm-eb-formplugin", endDate)).append("；");
                }
            }

            // For example, a row whose source and target both fail gives two messages. The last
            // "；" is cut off, and the error mark is keyed by the row's index in the read list.
            if (StringUtils.isNotEmpty(sb.toString())) {
                errorMarkList.add(new ErrorMark(i, sb.substring(0, sb.length() - 1)));
            } else {
                EbDataUploadEntity accountEntity = new EbDataUploadEntity();
                accountEntity.setSrcdimNumber(srcdimNumber);
                accountEntity.setTrgdimNumber(trgdimNumber);
                accountEntity.setStartDate(startDate);
                accountEntity.setEndDate(endDate);
                accountEntity.setAccountStatus(accountStatus);
                listDoc.add(accountEntity);
            }
        }

        // A single bad row rejects the whole file, and valid entities already gathered in listDoc
        // are discarded. The error workbook is rebuilt from every read row with the marks
        // attached.
        if (!errorMarkList.isEmpty()) {
            String tempPath = "dataupload/dataupload_error.xlsx";
            String filename = ResManager.loadKDString("数据上传科目映射方案导入错误信息", "DataUploadAccountImportPlugin_6", "epm-eb-formplugin");
            Sheet sheet = new Sheet(0, 3, 1, 0);
            String url = ExcelImExportUtils.getInstance().writeWithError(tempPath, filename, returnDatas, sheet, errorMarkList);
            ExcelImExportUtils.getInstance().download(getView(), url);
            return null;
        } else {
            return listDoc;
        }
    }


    @Override
    public Long getModelId() {
        // The model id is passed in by the opener and scopes both permission lookups in convert.
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }


    private void downloadTemplate() {
        String tempPath = "dataupload/dataupload_accountmapping.xlsx";
        String filename = ResManager.loadKDString("数据上传科目映射方案模板导出", "DataUploadAccountImportPlugin_7", "epm-eb-formplugin");
        Sheet sheet = new Sheet(0, 3, 0, 0);
        // Passing null data writes just the template. The URL is then both downloaded and sent to
        // the client as a "download" action.
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, null, sheet);
        ExcelImExportUtils.getInstance().download(getView(), url);
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        service.addAction("download", url);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This override only delegates to the base plugin and adds no checks of its own.
        super.beforeDoOperation(args);
    }

}
