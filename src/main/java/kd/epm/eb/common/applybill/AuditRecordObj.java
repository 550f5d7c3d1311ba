package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 审批时对申报单一个单元格的调整：模板、行的维度成员（维度列标识 -> 成员 id）、列，调整前后的值
 */
public class AuditRecordObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private final Map<String, Long> rowDimMembs = new LinkedHashMap<>(8);
    private String columnKey;
    private BigDecimal oldValue;
    private BigDecimal newValue;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, Long> getRowDimMembs() {
        return rowDimMembs;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public BigDecimal getOldValue() {
        return oldValue;
    }

    public void setOldValue(BigDecimal oldValue) {
        this.oldValue = oldValue;
    }

    public BigDecimal getNewValue() {
        return newValue;
    }

    public void setNewValue(BigDecimal newValue) {
        this.newValue = newValue;
    }
}
