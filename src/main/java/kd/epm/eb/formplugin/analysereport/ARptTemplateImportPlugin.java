/*
 * Imports analysis-report templates from an uploaded zip in two stages. doImport opens the first
 * uploaded file and scans the zip for allTempRefData.json, turning its "tempData" entries into
 * templates. It then stores each Word entry named "name(number).doc" or ".docx" in the temp file
 * cache and opens a modal business-model setting page with the serialized templates. When that
 * page closes with action "templateBizModelSetting" and returns a list, the templates are checked
 * against the current model's business models and variables. Failing templates are dropped and
 * logged; the rest are saved in one transaction with their variable links, member quotes and the
 * logs, and a summary goes to the parent view.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.fileimport.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.fileimport.AnalyseTemplateRelVal;
import kd.epm.eb.common.analysereport.pojo.fileimport.RptTemplateImportLog;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * @description: 分析报告模板导入
 */
public class ARptTemplateImportPlugin extends AbstractImportTempPlugin {

    /**
     * Hides the download and replace buttons on the shared import form, since this import only
     * takes a zip package.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏【下载模板】和【替换】按钮
        getView().setVisible(false, "btndownload", "replace");
    }

    /**
     * Only the first uploaded URL is read. Returning false ends the inherited import flow here;
     * the real save happens later, in closedCallBack, once the setting page opened by
     * readTemplateZipFileContent returns.
     */
    @Override
    protected boolean doImport(List<String> currentUrls) {
        // 解析zip包，读取模板数据后打开业务模型设置页面
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(currentUrls.get(0))) {
            // The setting page is opened only if reading the whole zip succeeds; any failure is
            // rethrown as a KDBizException and lands in the catch below.
            readTemplateZipFileContent(ModelCacheContext.getOrCreate(this.getModelId()), fileInputStream);
        } catch (Exception ex) {
            // Only KDBizException messages reach the user; any other exception, for example one
            // from opening the upload stream, is only written to the log.
            if (ex instanceof KDBizException) {
                // 反序列化json异常、解压zip包异常等
                getView().showErrorNotification(ex.getMessage());
            }
            log.error(CommonServiceHelper.getStackTraceStr(ex));
        }
        // 返回false，不继续后面走默认操作
        return false;
    }

    /**
     * Routes the close of the setting page opened by openTemplateBizModelSettingPage to the save
     * step; other action ids are left to the parent class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        String actionId = backEvent.getActionId();
        // This string must match the action id given to the CloseCallBack in
        // openTemplateBizModelSettingPage.
        if ("templateBizModelSetting".equals(actionId)) {
            // 业务模型设置完毕
            templateBizModelSettingCallBack(backEvent.getReturnData());
        }
    }

    /**
     * Only a List return value starts the import; null or any other type ends the flow with no
     * message and no log.
     */
    private void templateBizModelSettingCallBack(Object returnData) {
        if (returnData instanceof List) {
            // 业务模型已设置完毕
            try {
                // The cast is unchecked, so every element of the returned list is taken to be an
                // AnalyseReportTemplate.
                doImportTemplate((List<AnalyseReportTemplate>) returnData);
            } catch (Exception ex) {
                if (ex instanceof KDBizException) {
                    getView().showErrorNotification(ex.getMessage());
                }
                // Any failure, business or not, is written to the operation log as a failed
                // import, while only business exceptions are shown to the user.
                OperationLogUtil.log(getView().getFormShowParameter().getAppId(),
                        "eb_analyserpttemplatelist",
                        ResManager.loadKDString("引入。", "ARptTemplateImportService_19", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("引入失败。", "ARptTemplateImportService_22", "epm-eb-formplugin", new Object[0]));
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
    }

    /**
     * Validation removes rejected templates from the list in place, so the original count is taken
     * first; showTipNotification compares it with the saved count to tell full from partial
     * success.
     */
    private void doImportTemplate(List<AnalyseReportTemplate> reportTemplateData) {
        Long modelId = this.getModelId();
        // 业务模型、引用变量校验合法性
        int readTemplateSize = reportTemplateData.size();
        List<RptTemplateImportLog> importLogList = checkReportTemplateDataData(modelId, reportTemplateData);
        // When every template fails validation, only the logs are saved (outside any transaction),
        // and the exception is caught in templateBizModelSettingCallBack, which shows its message.
        if (reportTemplateData.size() == 0) {
            saveImportLogInfo(importLogList);
            throw new KDBizException(ResManager.loadKDString("引入失败，请查看引入日志。", "ARptTemplateImportService_13", "epm-eb-formplugin", new Object[0]));
        }
        // 保存数据
        Set<String> importTemplateNumbers = saveImportAnalyseTemplateData(modelId, reportTemplateData, importLogList);
        this.showTipNotification(readTemplateSize, importLogList, importTemplateNumbers);
        // Only after a save and notification does the parent get "IMPORTSUSS" and this form close;
        // on an exception the form stays open.
        this.getView().returnDataToParent("IMPORTSUSS");
        this.getView().close();
    }

    /**
     * Chooses one of three outcomes. With 5 templates read and 3 saved, the message is partial
     * success. With 5 read and 5 saved and any log of error type "3", it is success with unmatched
     * variables. Otherwise it is plain success. Because importTemplateNumbers is a set of numbers,
     * two saved templates with the same number count once, so 5 read and 5 saved with a repeated
     * number also reads as partial. Without a parent view nothing is shown or logged.
     */
    public void showTipNotification(int readTemplateSize, List<RptTemplateImportLog> importLogList, Set<String> importTemplateNumbers) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String opDescription;
            // Error type "3" marks a variable that was dropped; such a template is still saved
            // with its other links.
            if (importTemplateNumbers.size() > 0 && importTemplateNumbers.size() < readTemplateSize) {
                // 部分引入成功，请查看引入日志
                parentView.showTipNotification(ResManager.loadKDString("部分引入成功，请查看引入日志。", "ARptTemplateImportService_24", "epm-eb-formplugin", new Object[0]), 5000);
                opDescription = ResManager.loadKDString("部分引入成功。", "ARptTemplateImportService_20", "epm-eb-formplugin", new Object[0]);
            } else if (readTemplateSize == importTemplateNumbers.size() && importLogList.stream().anyMatch(e -> "3".equals(e.getErrorType()))) {
                // 引入成功，存在变量未匹配上，请查看引入日志
                parentView.showTipNotification(ResManager.loadKDString("引入成功，存在部分变量未匹配上，请查看引入日志。", "ARptTemplateImportService_16", "epm-eb-formplugin", new Object[0]), 5000);
                opDescription = ResManager.loadKDString("引入成功，存在部分变量未匹配上。", "ARptTemplateImportService_21", "epm-eb-formplugin", new Object[0]);
            } else {
                // 引入成功。
                parentView.showSuccessNotification(ResManager.loadKDString("引入成功。", "ARptTemplateImportService_15", "epm-eb-formplugin", new Object[0]), 5000);
                opDescription = ResManager.loadKDString("引入成功。", "ARptTemplateImportService_15", "epm-eb-formplugin", new Object[0]);
            }
            // Sends the parent view's queued form actions, which carry the notification just set
            // on it.
            this.getView().sendFormAction(parentView);
            OperationLogUtil.log(getView().getFormShowParameter().getAppId(),
                    "eb_analyserpttemplatelist",
                    ResManager.loadKDString("引入。", "ARptTemplateImportService_19", "epm-eb-formplugin", new Object[0]),
                    opDescription);
        }
    }

    /**
     * Returns one log per rejected template and one per variable, matched or not, and shrinks
     * reportTemplateData in place. Template checks run in a fixed order: business model,
     * description length, status, Word file. The first failure logs type "1", or type "2" for a
     * missing Word file, and skips the template. Bad variables are logged as type "3" and dropped,
     * but their template is kept.
     */
    private List<RptTemplateImportLog> checkReportTemplateDataData(Long modelId, List<AnalyseReportTemplate> reportTemplateData) {
        // 当前体系下业务模型编码、ID
        Map<String, Long> bizModelNumberIdMap = getCurModelBizModelNumberIdMap(modelId);

        // 当前体系下各业务模型的变量编码、ID
        Map<String, Map<String, Long>> bizModelValNumberIdMapHasRelFuc = new HashMap<>(16);
        // Holds each business model's variables from the call with filterRefFunction true; a
        // template variable is linked only when it is found here.
        Map<String, Map<String, Long>> bizModelValNumberIdMap = new HashMap<>(16);
        // 变量id和变量名称映射关系
        Map<Long, String> curModelValIdNameMap = new HashMap<>(16);
        // Both calls write into the shared id-to-name map. The map filled with filterRefFunction
        // false is used only to explain why a variable was not found in the other one.
        getCurModelValNumberIdMap(modelId, bizModelValNumberIdMapHasRelFuc, curModelValIdNameMap, false);
        getCurModelValNumberIdMap(modelId, bizModelValNumberIdMap, curModelValIdNameMap, true);

        // 需要校验的字段：业务模型，描述长度<256，status值只能为0或1
        List<RptTemplateImportLog> importLogList = new ArrayList<>(10);
        // 临时存放校验不通过的模板信息
        Set<AnalyseReportTemplate> removeTemplateData = new HashSet<>(16);

        for (AnalyseReportTemplate reportTemplate : reportTemplateData) {
            String number = reportTemplate.getNumber(),
                    name = reportTemplate.getName(),
                    bizModel = reportTemplate.getBizModel(),
                    description = reportTemplate.getDescription(),
                    status = reportTemplate.getStatus();
            List<AnalyseTemplateRelVal> relValList = reportTemplate.getRelValList();
            String tempFileUrl = reportTemplate.getTempFileUrl(), tempFileName = reportTemplate.getTempFileName();
            // The template carries the business model number from the JSON; it is resolved to an
            // id within the current model only.
            Long bizModelId = bizModelNumberIdMap.get(bizModel);
            if (IDUtils.isEmptyLong(bizModelId)) {
                // 业务模型【{0}】在当前体系不存在。
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1", ResManager.loadResFormat(
                        "业务模型【%1】在当前体系不存在。", "ARptTemplateImportService_4", "epm-eb-formplugin", bizModel)));
                // 当前模板不保存
                removeTemplateData.add(reportTemplate);
                continue;
            } else {
                // The resolved id is stored on the template because saveImportAnalyseTemplateData
                // writes it to the bizmodel field and to the fallback member quote.
                reportTemplate.setBizModelId(bizModelId);
            }

            // A description of exactly 255 characters passes; 256 fails. An empty or null
            // description is allowed.
            if (!StringUtils.isEmpty(description) && description.length() > 255) {
                // 描述不能超过255个字符。
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1",
                        ResManager.loadKDString("描述不能超过255个字符。", "ARptTemplateImportService_5", "epm-eb-formplugin", new Object[0])));
                // 当前模板不保存
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // Status must be the exact string "0" or "1"; null, blanks or other values reject the
            // template.
            if (!"0".equals(status) && !"1".equals(status)) {
                // status字段值只能为'0'或'1'。
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1",
                        ResManager.loadKDString("status字段值只能为'0'或'1'。", "ARptTemplateImportService_6", "epm-eb-formplugin", new Object[0])));
                // 当前模板不保存
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // URL and name are set only by readWordFileGenTempFileFromZip, so this catches
            // templates whose Word entry was missing or had a non-matching name in the zip.
            if (StringUtils.isEmpty(tempFileName) || StringUtils.isEmpty(tempFileUrl)) {
                // 当前模板没有找到关联的word文件。
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "2",
                        ResManager.loadKDString("当前模板没有找到关联的word文件。", "ARptTemplateImportService_7", "epm-eb-formplugin", bizModel)));
                // 当前模板不保存
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // 报表模板关联了变量
            if (CollectionUtils.isNotEmpty(relValList)) {
                // 当前模板对应的业务模型下包含的所有类型的变量
                Map<String, Long> curModelValNumberIdMapHasRelFuc = bizModelValNumberIdMapHasRelFuc.getOrDefault(bizModel, new HashMap<>(0));
                // A business model with no variables yields an empty map, so every variable of its
                // templates is logged as not found.
                Map<String, Long> curModelValNumberIdMap = bizModelValNumberIdMap.getOrDefault(bizModel, new HashMap<>(0));
                // 遍历报表模板关联的一系列变量
                List<AnalyseTemplateRelVal> validRelValList = new ArrayList<>(relValList.size());
                for (AnalyseTemplateRelVal relVal : relValList) {
                    String varKey = relVal.getVarKey(), varNum = relVal.getVarNum(), varType = relVal.getVarType();
                    VariableTypeEnum varTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
                    // Lookups use the "type#number" key built in getCurModelValNumberIdMap, so a
                    // variable matches only when both its type and number agree.
                    Long varId = curModelValNumberIdMap.get(varType + "#" + varNum);
                    Long varIdHasRelFuc = curModelValNumberIdMapHasRelFuc.get(varType + "#" + varNum);
                    // The name is looked up by the matched id, so it is null when no match is
                    // found.
                    String varName = curModelValIdNameMap.get(varId);
                    // Variable checks run in order: empty varkey, unknown type, then no match of
                    // type and number. Each failure logs a type "3" entry and drops only that
                    // variable.
                    if (StringUtils.isEmpty(varKey)) {
                        importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, null, false, "3",
                                ResManager.loadKDString("当前变量的varkey为空。", "ARptTemplateImportService_8", "epm-eb-formplugin", new Object[0])));
                        continue;
                    } else if (varTypeEnum == null) {
                        importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, null, false, "3",
                                ResManager.loadResFormat("当前变量类型【%1】不存在。", "ARptTemplateImportService_9", "epm-eb-formplugin", varType)));
                        continue;
                    } else if (IDUtils.isEmptyLong(varId)) {
                        // The variable is found with its type only in the map filled with
                        // filterRefFunction false, so it is reported as a function-type variable.
                        if (IDUtils.isNotEmptyLong(varIdHasRelFuc)) {
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, varTypeEnum, false, "3",
                                    ResManager.loadKDString("目标业务模型相同编码变量存在函数类型。", "ARptTemplateImportService_25", "epm-eb-formplugin", new Object[0])));
                        } else if (IDUtils.isNotEmptyLong(curModelValNumberIdMap.get(varNum))) {
                            // 目标业务模型存在相同编码变量，但类型不同。
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, varTypeEnum, false, "3",
                                    ResManager.loadKDString("目标业务模型存在相同编码变量，但类型不同。", "ARptTemplateImportService_17", "epm-eb-formplugin", new Object[0])));
                        } else {
                            // 目标业务模型下不存在此编码的【{0}】类型变量。
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, varTypeEnum, false, "3",
                                    ResManager.loadResFormat("目标业务模型下不存在此编码的【%1】类型变量。", "ARptTemplateImportService_10", "epm-eb-formplugin", varTypeEnum.getName())));
                        }
                        // Skips the link so no row with an empty var id is saved.
                        continue;
                    }
                    // 设置varId
                    relVal.setVarId(varId);
                    // Successful matches are also logged, with the success flag true and no error
                    // type.
                    importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName, varTypeEnum, true, null, null));
                    // 保存有效的变量关联关系
                    validRelValList.add(relVal);
                }
                // Only matched links stay; a template whose variables all failed is still saved,
                // with no variable links.
                reportTemplate.setRelValList(validRelValList);
            }
        }

        // 移除校验不通过的模板信息
        reportTemplateData.removeAll(removeTemplateData);

        return importLogList;
    }

    /**
     * A null or empty list saves nothing. Otherwise each log becomes a DynamicObject and all are
     * saved in one call, inside the save transaction or on their own in the all-rejected path.
     */
    private void saveImportLogInfo(List<RptTemplateImportLog> importLogList) {
        if (CollectionUtils.isEmpty(importLogList)) {
            return;
        }
        DynamicObject[] importLogObjects = importLogList.stream().map(RptTemplateImportLog::toDynamicObject).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(importLogObjects);
    }

    /**
     * 从zip包中读取模板数据和关联的word文件
     *
     * @param inputStream zip包文件
     */
    public void readTemplateZipFileContent(IModelCacheHelper modelCacheHelper, InputStream inputStream) {
        // Stays empty if no entry is named allTempRefData.json, which the emptiness check below
        // turns into an error.
        List<AnalyseReportTemplate> reportTemplates = new ArrayList<>(10);
        // A ZipInputStream reads forward only. Entries before the JSON are passed over in the
        // first loop and never come back, so Word files must follow the JSON in the zip to be
        // picked up.
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            // 先读取模板的json数据
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();
                // The match is on the full entry name, so a JSON file inside a folder in the zip
                // is not found.
                if (fileName.equals("allTempRefData.json")) {
                    reportTemplates = readTemplateData(modelCacheHelper, readTemplateDataJsonFile(zis));
                    break;
                }
            }
            // readTemplateData already throws when tempData is empty, so this mainly reports a zip
            // with no JSON entry.
            if (reportTemplates.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("找不到模板数据allTempRefData.json文件或文件中没有可导入的模板数据。", "ARptTemplateImportService_11", "epm-eb-formplugin", new Object[0]));
            }

            // Keys are exact entry names. A template named "Sales" with number "T01" is matched by
            // "Sales(T01).doc" or "Sales(T01).docx", but not by the same name inside a folder.
            Map<String, AnalyseReportTemplate> validTemplateRelWordFileMap = new HashMap<>(16);
            reportTemplates.forEach(template -> {
                // 分别判断是否匹配doc或docx名称的zip包文件
                validTemplateRelWordFileMap.put(String.format("%s(%s).doc", template.getName(), template.getNumber()), template);
                validTemplateRelWordFileMap.put(String.format("%s(%s).docx", template.getName(), template.getNumber()), template);
            });
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 继续从zip包中读取word文件数据
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();
                AnalyseReportTemplate reportTemplate = validTemplateRelWordFileMap.get(fileName);
                if (reportTemplate != null) {
                    // 读取word文件，存入TempFileCache对象中。
                    readWordFileGenTempFileFromZip(zis, reportTemplate, tempFileCache);
                }
            }
            zis.closeEntry();
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            // 反序列化json异常、解压zip包异常等
            throw new KDBizException(ex.getMessage());
        }
        // 打开【模板关联业务模型设置】页面
        this.openTemplateBizModelSettingPage(reportTemplates);
    }

    /**
     * Passes the templates, with cached Word URLs, as a Base64 serialized parameter, together with
     * the model id. The modal page's close is routed back to closedCallBack under the action id
     * "templateBizModelSetting".
     */
    private void openTemplateBizModelSettingPage(List<AnalyseReportTemplate> readTemplateData) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_analysebizmodelset");
        formShowParameter.setCustomParam("readTemplateData", SerializationUtils.serializeToBase64(readTemplateData));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "templateBizModelSetting"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 从zip包中读取json数据 allTempRefData.json
     *
     * @param zis Zip输入流
     * @return json数据
     * @throws IOException 读取异常
     */
    public Map<String, Object> readTemplateDataJsonFile(ZipInputStream zis) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int len;
        while ((len = zis.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        try {
            return SerializationUtils.fromJsonString(new String(byteArrayOutputStream.toByteArray()), Map.class);
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            // 反序列化模板数据json文件异常，请检查引入文件是否正确。
            throw new KDBizException(ResManager.loadKDString("反序列化模板数据json文件异常，请检查引入文件是否正确。", "ARptTemplateImportService_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Ids are created up front, one per template, and taken in list order through i. Template
     * rows, variable-link rows and member quotes are built in memory first. Attachments are saved
     * one by one before the transaction, so they are not rolled back with it. The returned numbers
     * are those of the templates in the validated list.
     */
    private Set<String> saveImportAnalyseTemplateData(Long modelId, List<AnalyseReportTemplate> reportTemplateData, List<RptTemplateImportLog> importLogList) {
        List<Map<String, Object>> urls = new ArrayList<>(10);
        List<DynamicObject> templateObjects = new ArrayList<>(10), relValObjects = new ArrayList<>(10);
        List<MemberQuoteDao> memberQuoteList = new ArrayList<>(10);
        int i=0;

        Long userId = UserUtils.getUserId();
        long[] ids = GlobalIdUtil.genGlobalLongIds(reportTemplateData.size());
        for (AnalyseReportTemplate reportTemplate : reportTemplateData) {
            long templateId = ids[i++];
            // Each template row is new, with a fresh global id; the code does not look for an
            // existing template with the same number.
            DynamicObject templateObject = BusinessDataServiceHelper.newDynamicObject("eb_analysereporttemplate");
            templateObject.set("id", templateId);
            templateObject.set("model", modelId);
            templateObject.set("number", reportTemplate.getNumber());
            templateObject.set("name", reportTemplate.getName());
            templateObject.set("bizmodel", reportTemplate.getBizModelId());
            templateObject.set("description", reportTemplate.getDescription());
            templateObject.set("status", reportTemplate.getStatus());
            templateObject.set("creater", userId);
            templateObjects.add(templateObject);

            // 当前模板下关联的数据
            Map<String, Set<Long>> refObjIds = new HashMap<>(16);
            // Each link row points to its template by the pre-generated id, so the template and
            // link rows can be saved in separate calls in the same transaction.
            for (AnalyseTemplateRelVal relVal : reportTemplate.getRelValList()) {
                DynamicObject relValObject = BusinessDataServiceHelper.newDynamicObject("eb_analysevarsel");
                relValObject.set("rpttemp", templateId);
                relValObject.set("vartype", relVal.getVarType());
                relValObject.set("var", relVal.getVarId());
                relValObject.set("varkey", relVal.getVarKey());
                relValObjects.add(relValObject);
                // 依赖关系
                refObjIds.computeIfAbsent(relVal.getVarType(), key -> new HashSet<>(16)).add(relVal.getVarId());
            }

            List<MemberQuoteDao> templateQuoteList = new ArrayList<>(10);
            for (Map.Entry<String, Set<Long>> entry : refObjIds.entrySet()) {
                VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(entry.getKey());
                if (variableTypeEnum == null) {
                    continue;
                }
                // Types with no VariableTypeEnum or no MemberTypeEnum for their metadata produce
                // no quote.
                MemberTypeEnum memberTypeEnum = MemberTypeEnum.getEnumByFormKey(variableTypeEnum.getMetadata());
                if (memberTypeEnum == null) {
                    continue;
                }
                templateQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, entry.getValue(),
                        memberTypeEnum, MemberQuoteResourceEnum.RPTTEMPLATE, templateId));
            }

            // A template with no quotable variables still records one quote, on its business
            // model, so every saved template has at least one reference row.
            if (templateQuoteList.isEmpty()) {
                memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, reportTemplate.getBizModelId(),
                        MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.RPTTEMPLATE, templateId));
            } else {
                memberQuoteList.addAll(templateQuoteList);
            }

            // Holds the cached Word file URL keyed to the template id, so the attachment is stored
            // against the new template.
            Map<String, Object> url = new HashMap<>(16);
            url.put("url", reportTemplate.getTempFileUrl());
            url.put("id", templateId);
            url.put("uid", GlobalIdUtil.genStringId());
            url.put("name",reportTemplate.getTempFileName());
            urls.add(url);
        }//end for

        try {
            for (Map<String, Object> url : urls) {
                // Only UnsupportedEncodingException is caught here and logged; the save then goes
                // on without that attachment.
                AttachmentHelper.saveAttachmentData(Collections.singletonList(url), IDUtils.toLong(url.get("id")), "eb_analysereporttemplate");
            }
        } catch (UnsupportedEncodingException ex) {
            log.error(ex);
        }

        // 使用一个事务保存全部数据
        try (TXHandle tx = TX.required()) {
            // Any Throwable from the four saves rolls back all of them, and the user sees only the
            // generic "save error!" message.
            try {
                // 保存模板
                SaveServiceHelper.save(templateObjects.toArray(new DynamicObject[0]));
                // 保存模板内变量关联关系
                SaveServiceHelper.save(relValObjects.toArray(new DynamicObject[0]));
                // 保存模板内变量引用
                QuoteSave.get().save(memberQuoteList);
                // 保存日志
                saveImportLogInfo(importLogList);
            } catch (Throwable ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
                tx.markRollback();
                throw new KDBizException("save error!");
            }
        }

        Set<String> importTemplateNumbers = reportTemplateData.stream().map(AnalyseReportTemplate::getNumber).collect(Collectors.toSet());
        log.info(String.format("importTemplateNumbers:%s", StringUtils.join(importTemplateNumbers.toArray(), ",")));
        return importTemplateNumbers;
    }

    /**
     * Builds one template per tempData entry from its string fields and refVarData links. A
     * missing or empty tempData fails the import, and a non-string field value fails its cast,
     * which the zip reader rewraps.
     */
    private List<AnalyseReportTemplate> readTemplateData(IModelCacheHelper modelCacheHelper, Map<String, Object> allTemplateData) {
        List<Map<String, Object>> tempData = (List<Map<String, Object>>) allTemplateData.get("tempData");
        if (CollectionUtils.isEmpty(tempData)) {
            throw new KDBizException(ResManager.loadKDString("模板数据allTempRefData.json文件中没有模板数据。", "ARptTemplateImportService_18", "epm-eb-formplugin", new Object[0]));
        }
        // 读取模板json数据中自定义字段值
        List<AnalyseReportTemplate> reportTemplates = new ArrayList<>(10);
        for (Map<String, Object> data : tempData) {
            String number = (String) data.get("number"),
                    name = (String) data.get("name"),
                    bizModelNum = (String) data.get("bizmodel"),
                    bizModelName = (String) data.get("bizmodelName"),
                    description = (String) data.get("description"),
                    status = (String) data.get("status");
            List<Map<String, Object>> varPropValue = (List<Map<String, Object>>) data.get("refVarData");
            AnalyseReportTemplate reportTemplate = new AnalyseReportTemplate(number, name, bizModelNum, bizModelName, description, status);

            if (CollectionUtils.isNotEmpty(varPropValue)) {
                for (Map<String, Object> varMap : varPropValue) {
                    String varKey = (String) varMap.get("varkey"),
                    varType = (String) varMap.get("vartype"),
                    varNum = varMap.get("var") instanceof String ? (String) varMap.get("var") : null;
                    reportTemplate.addRelVal(new AnalyseTemplateRelVal(varType, varKey, varNum));
                }
            }
            reportTemplates.add(reportTemplate);
        }
        return reportTemplates;
    }

    /**
     * Copies the current zip entry to a local file named after the current timestamp, reads it
     * back into memory and deletes it. The bytes are then saved to the temp file cache with a 7200
     * timeout argument. The cached name always ends in ".docx", even when the zip entry was
     * ".doc".
     */
    private void readWordFileGenTempFileFromZip(ZipInputStream zis, AnalyseReportTemplate reportTemplate, TempFileCache tempFileCache) throws IOException {
        byte[] buffer = new byte[1024];
        String tempFile = String.valueOf(TimeServiceHelper.getTimeStamp());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        byte[] content;
        try (InputStream byteArrayInputStream = new FileInputStream(new File(tempFile));
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int len;
            while ((len = byteArrayInputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            content = baos.toByteArray();
        }
        new File(tempFile).delete();
        try (InputStream tempFileInputStream = new ByteArrayInputStream(content)) {
            // This name, not the entry name, is what becomes the saved attachment's name.
            String tempFileName = String.format("%s(%s).docx", reportTemplate.getName(), reportTemplate.getNumber());
            String url = tempFileCache.saveAsUrl(tempFileName, tempFileInputStream, 7200);
            reportTemplate.setTempFileUrl(url);
            reportTemplate.setTempFileName(tempFileName);
        }
    }

    /**
     * Maps each business model number in the given model to its id; if numbers repeat, the last
     * row read wins.
     */
    private Map<String, Long> getCurModelBizModelNumberIdMap(Long modelId) {
        Map<String, Long> bizModelNumberIdMap = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_businessmodel",
                "id,number",
                new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            query.forEach(e -> bizModelNumberIdMap.put(e.getString("number"), e.getLong("id")));
        }
        return bizModelNumberIdMap;
    }

    /**
     * Puts each variable's name under its id and stores its id twice in its business model's map.
     * Type "A", number "V1", id 7 gives keys "A#V1" and "V1", both mapped to 7. The bare number
     * key is overwritten by the last variable with that number, whatever its type.
     */
    private void getCurModelValNumberIdMap(Long modelId, Map<String, Map<String, Long>> bizModelValNumberIdMap, Map<Long, String> curModelValIdNameMap, boolean filterRefFunction) {
        List<Map<String, String>> allVariables = AnalyseRptTemplateService.queryAllVariables(modelId, 0L, filterRefFunction);
        for (Map<String, String> variables : allVariables) {
            Long id = IDUtils.toLong(variables.get("id"));
            String bizModel = variables.get("bizmodel"),
                    type = variables.get("type"),
                    number = variables.get("number"),
                    name = variables.get("name");
            curModelValIdNameMap.put(id, name);
            Map<String, Long> valNumberIdMap = bizModelValNumberIdMap.computeIfAbsent(bizModel, b -> new HashMap<>(16));
            valNumberIdMap.put(type + "#" + number, id);
            valNumberIdMap.put(number, id);
        }
    }

    /**
     * Limits the upload picker to zip packages, the only format readTemplateZipFileContent reads.
     */
    @Override
    protected Set<String> selFileTypeNames() {
        return Sets.newHashSet(".zip");
    }

    @Override
    public Long getModelId() {
        // The parent form must pass "modelId" as a String custom parameter; it is converted to a
        // Long here.
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParams().get("modelId");
        return IDUtils.toLong(paramStr);
    }

}
