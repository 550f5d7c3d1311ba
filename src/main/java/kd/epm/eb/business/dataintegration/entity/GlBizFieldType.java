package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 总账集成的业务字段：编码（方案字段与分录 fieldtype 中存的值）、系统设置中的字段标识、取成员的实体
 */
public enum GlBizFieldType {
    ORG("org", "org", "bos_org_structure"),
    ACCOUNT("account", "account", "bd_accountview"),
    PERIOD("period", "period", "bd_period"),
    DIMENSION("dimension", "assgrp", null);

    private final String number;
    private final String fieldKey;
    private final String fieldFormKey;

    GlBizFieldType(String number, String fieldKey, String fieldFormKey) {
        this.number = number;
        this.fieldKey = fieldKey;
        this.fieldFormKey = fieldFormKey;
    }

    public String getNumber() {
        return number;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldFormKey() {
        return fieldFormKey;
    }

    public static String getEntityTextByType(GlBizFieldType type) {
        switch (type) {
            case ORG:
                return ResManager.loadKDString("组织", "GlBizFieldType_0", "epm-eb-business", new Object[0]);
            case ACCOUNT:
                return ResManager.loadKDString("科目", "GlBizFieldType_1", "epm-eb-business", new Object[0]);
            case PERIOD:
                return ResManager.loadKDString("期间", "GlBizFieldType_2", "epm-eb-business", new Object[0]);
            default:
                return ResManager.loadKDString("核算维度", "GlBizFieldType_3", "epm-eb-business", new Object[0]);
        }
    }

    public static GlBizFieldType getTypeByNumber(String number) {
        for (GlBizFieldType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    public static GlBizFieldType getTypeByFieldKey(String fieldKey) {
        for (GlBizFieldType type : values()) {
            if (type.fieldKey.equals(fieldKey)) {
                return type;
            }
        }
        return null;
    }
}
