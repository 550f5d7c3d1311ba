package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;

/**
 * 报表稽核的校验报告（随上报结果一起返回）
 */
public class ExamineCheckReport implements Serializable {

    private static final long serialVersionUID = 1L;
}
