package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;

/**
 * 引入的分析报告模板关联的一个变量：类型、模板中的变量标识、变量编码，匹配后为当前体系中变量的 id
 */
public class AnalyseTemplateRelVal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String varType;
    private final String varKey;
    private final String varNum;
    private Long varId;

    public AnalyseTemplateRelVal(String varType, String varKey, String varNum) {
        this.varType = varType;
        this.varKey = varKey;
        this.varNum = varNum;
    }

    public String getVarType() {
        return varType;
    }

    public String getVarKey() {
        return varKey;
    }

    public String getVarNum() {
        return varNum;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }
}
