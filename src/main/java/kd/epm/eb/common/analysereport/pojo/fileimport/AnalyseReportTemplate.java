package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 从引入文件读出的分析报告模板：基本信息、业务模型编码（匹配后为 id）、关联的变量及 word 文件
 */
public class AnalyseReportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String bizModel;
    private final String bizModelName;
    private final String description;
    private final String status;
    private Long bizModelId;
    private List<AnalyseTemplateRelVal> relValList = new ArrayList<>(8);
    private String tempFileUrl;
    private String tempFileName;

    public AnalyseReportTemplate(String number, String name, String bizModel, String bizModelName, String description,
            String status) {
        this.number = number;
        this.name = name;
        this.bizModel = bizModel;
        this.bizModelName = bizModelName;
        this.description = description;
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 业务模型编码 */
    public String getBizModel() {
        return bizModel;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<AnalyseTemplateRelVal> getRelValList() {
        return relValList;
    }

    public void setRelValList(List<AnalyseTemplateRelVal> relValList) {
        this.relValList = relValList;
    }

    public void addRelVal(AnalyseTemplateRelVal relVal) {
        relValList.add(relVal);
    }

    public String getTempFileUrl() {
        return tempFileUrl;
    }

    public void setTempFileUrl(String tempFileUrl) {
        this.tempFileUrl = tempFileUrl;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    @Override
    public String toString() {
        return name + "(" + number + ") " + bizModel + " " + bizModelName;
    }
}
