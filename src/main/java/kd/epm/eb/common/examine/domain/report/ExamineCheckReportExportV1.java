package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 勾稽检查报告的一行（引出用）：检查结果、校验影响、勾稽关系及其说明、左右式值与比较符号、差额、预算组织、期间、科目、
 * 维度组合信息、关联模板、批注及批注人、批注时间、检查时间。取自检查报告记录 eb_examinecheckreport。
 */
public class ExamineCheckReportExportV1 implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String status;
    private final String influence;
    private final String examineName;
    private final String examineExplain;
    private final BigDecimal leftValue;
    private final String symbol;
    private final BigDecimal rightValue;
    private final BigDecimal difference;
    private final String entity;
    private final String period;
    private final String account;
    private final String dimRange;
    private final String template;
    private final String remark;
    private final String annotator;
    private final Date annotatetime;
    private final Date examinetime;

    public ExamineCheckReportExportV1(DynamicObject report) {
        status = report.getString("status");
        influence = report.getString("influence");
        examineName = report.getString("examine.name");
        examineExplain = report.getString("examine.description");
        leftValue = report.getBigDecimal("leftvalue");
        symbol = report.getString("symbol");
        rightValue = report.getBigDecimal("rightvalue");
        difference = leftValue == null || rightValue == null ? null : leftValue.subtract(rightValue);
        entity = report.getString("entity.name");
        period = report.getString("period.name");
        account = report.getString("account.name");
        dimRange = report.getString("dimrange");
        template = report.getString("template.name");
        remark = report.getString("remark");
        annotator = report.getString("annotator.name");
        annotatetime = report.getDate("annotatetime");
        examinetime = report.getDate("examinetime");
    }

    public String getStatus() {
        return status;
    }

    public String getInfluence() {
        return influence;
    }

    public String getExamineName() {
        return examineName;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public BigDecimal getLeftValue() {
        return leftValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public BigDecimal getRightValue() {
        return rightValue;
    }

    public BigDecimal getDifference() {
        return difference;
    }

    public String getEntity() {
        return entity;
    }

    public String getPeriod() {
        return period;
    }

    public String getAccount() {
        return account;
    }

    public String getDimRange() {
        return dimRange;
    }

    public String getTemplate() {
        return template;
    }

    public String getRemark() {
        return remark;
    }

    public String getAnnotator() {
        return annotator;
    }

    public Date getAnnotatetime() {
        return annotatetime;
    }

    public Date getExaminetime() {
        return examinetime;
    }
}
