package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

/**
 * 体系引入的参数：引出的文件或 JSON（表单编码 -> 表名 -> 行，第一行为表的说明行），来源体系，目标体系（为空时新增体系，
 * 需给出数据源，引入方式为 3 新增），及引入方式
 */
public class DataModelImportParam {

    private String fileUrl;
    private JSONObject jsonAllObject;
    private String fileName;
    private Long fromModelID;
    private Long toModelID;
    private boolean exist;
    private Long datasourceId;
    private String importType;
    private ImportModelTypeEnum importModelTypeEnum = ImportModelTypeEnum.NORMAL;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFromModelID() {
        return fromModelID;
    }

    public void setFromModelID(Long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return importModelTypeEnum;
    }
}
