package kd.epm.eb.common.constant;

/**
 * 按方案编制报表的常量；按方案编制报表的命令实现它
 */
public interface ReportBySchemeConstant {
}
