package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/**
 * 分析报告模板引入日志（eb_rpttemplateimportlog）的一行：模板，或模板关联的一个变量，及其结果。
 * errorType：1 模板信息不合法，2 没有 word 文件，3 变量未匹配
 */
public class RptTemplateImportLog {

    private final Long modelId;
    private final String templateNumber;
    private final String templateName;
    private final String varNumber;
    private final String varName;
    private final VariableTypeEnum varType;
    private final boolean success;
    private final String errorType;
    private final String message;

    public RptTemplateImportLog(Long modelId, String templateNumber, String templateName, String errorType, String message) {
        this(modelId, templateNumber, templateName, null, null, null, false, errorType, message);
    }

    public RptTemplateImportLog(Long modelId, String templateNumber, String templateName, String varNumber, String varName,
            VariableTypeEnum varType, boolean success, String errorType, String message) {
        this.modelId = modelId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.varNumber = varNumber;
        this.varName = varName;
        this.varType = varType;
        this.success = success;
        this.errorType = errorType;
        this.message = message;
    }

    public String getErrorType() {
        return errorType;
    }

    public DynamicObject toDynamicObject() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_rpttemplateimportlog");
        log.set("model", modelId);
        log.set("templatenumber", templateNumber);
        log.set("templatename", templateName);
        log.set("varnumber", varNumber);
        log.set("varname", varName);
        log.set("vartype", varType == null ? null : varType.getNumber());
        log.set("success", success);
        log.set("errortype", errorType);
        log.set("message", message);
        log.set("modifydate", new Date());
        return log;
    }
}
