package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 引出一张报表的请求：模板、组织及其报表流程（与引用它的方案分配或任务流程），页面维成员，引出到的文件与工作表
 */
public class ReportExportDataRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long templateId;
    private final long entityId;
    /** 组织所用的视图，0 为主视图 */
    private final long entityViewId;
    private final long processId;
    /** 引用报表流程的方案分配或任务流程 */
    private final long sourceId;
    private final ProcessTypeEnum processType;
    private final long modelId;
    private final boolean exportFormula;
    private final boolean exportStyle;
    /** 页面维编码 -> 成员编码 */
    private final Map<String, String> pageDimMemberMap;
    private final String fileName;
    private final String sheetName;
    private final ReportExportTypeEnum exportType;
    /** 引出数据区域以外的表头（行、列成员） */
    private final boolean exportTitle;
    /** 表头显示成员名称（否则显示编码） */
    private boolean showDimName;

    public ReportExportDataRequest(long templateId, long entityId, long entityViewId, long processId, long sourceId,
                                   ProcessTypeEnum processType, long modelId, boolean exportFormula, boolean exportStyle,
                                   Map<String, String> pageDimMemberMap, String fileName, String sheetName,
                                   ReportExportTypeEnum exportType, boolean exportTitle) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.sourceId = sourceId;
        this.processType = processType;
        this.modelId = modelId;
        this.exportFormula = exportFormula;
        this.exportStyle = exportStyle;
        this.pageDimMemberMap = pageDimMemberMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportType = exportType;
        this.exportTitle = exportTitle;
    }

    public long getTemplateId() {
        return templateId;
    }

    public long getModelId() {
        return modelId;
    }

    public Map<String, String> getPageDimMemberMap() {
        return pageDimMemberMap;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    @Override
    public String toString() {
        return "template " + templateId + ", entity " + entityId + ", process " + processId + " (" + processType + " " + sourceId + ")";
    }
}
