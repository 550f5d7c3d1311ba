package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务规则（eb_bizruleset）：左式写入的成员范围与右式读取的各个成员范围（维度编码 -> 成员编码）
 */
public class RuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private boolean status;
    private Long modelId;
    private Map<String, Set<String>> leftMembers = new HashMap<>(16);
    private List<Map<String, Set<String>>> rightMembers = new ArrayList<>(4);
    private Long bizModelId;
    private Long dataSetId;
    private Long mainDimensionId;
    private String formulaString;
    private Map<String, Set<String>> rightPageMembers = new HashMap<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** 是否启用 */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public List<Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    /** 业务模型 */
    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /** 左式成员所在的数据集 */
    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /** 规则的主维度（左式成员的维度） */
    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    /** 公式文本：[维度].[成员] = 右式 */
    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    /** 右式引用的主维度以外的成员 */
    public Map<String, Set<String>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Set<String>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }
}
