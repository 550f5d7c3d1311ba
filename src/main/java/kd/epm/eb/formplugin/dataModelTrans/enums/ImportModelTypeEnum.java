package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * 体系引入的方式：普通体系引入，或主子体系间的同步（不做多维库与权限的后续处理）
 */
public enum ImportModelTypeEnum {
    NORMAL,
    MAINSUB
}
