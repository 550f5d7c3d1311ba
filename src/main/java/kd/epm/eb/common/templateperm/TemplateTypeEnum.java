package kd.epm.eb.common.templateperm;

/**
 * 模板权限的模板类型
 */
public enum TemplateTypeEnum {
    /** 预算报表模板（eb_templateentity） */
    BUDGET
}
