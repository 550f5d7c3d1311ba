package kd.epm.eb.common.constant;

/**
 * 申请（填报）模板的常量
 */
public interface ApplyTemplateConstant {
}
