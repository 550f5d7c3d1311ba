package kd.epm.eb.business.dataintegration.entity.syssetting;

import java.io.Serializable;

/**
 * 集成方案一端（源或目标）系统的设置：各系统（EB、EAS、BCM、总账）的设置的基类；
 * 是否映射辅助字段（useRefField）、是否映射多个业务字段（useMulBizField）
 */
public abstract class SysSettingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean useRefField;
    private boolean useMulBizField;

    public boolean isUseRefField() {
        return useRefField;
    }

    public void setUseRefField(boolean useRefField) {
        this.useRefField = useRefField;
    }

    public boolean isUseMulBizField() {
        return useMulBizField;
    }

    public void setUseMulBizField(boolean useMulBizField) {
        this.useMulBizField = useMulBizField;
    }
}
