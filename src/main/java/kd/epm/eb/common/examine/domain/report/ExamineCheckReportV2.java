package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.Date;

/**
 * 勾稽检查报告一行的批注（检查报告界面更新行批注时发给前端控件）：报告行 id、批注、批注人、批注时间
 */
public class ExamineCheckReportV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String remark;
    private final String annotator;
    private final Date annotatetime;

    public ExamineCheckReportV2(Long id, String remark, String annotator, Date annotatetime) {
        this.id = id;
        this.remark = remark;
        this.annotator = annotator;
        this.annotatetime = annotatetime;
    }

    public Long getId() {
        return id;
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
}
