package kd.epm.eb.business.dataintegration.entity.syssetting;

import java.io.Serializable;

/**
 * 集成方案一端（源或目标）系统的设置：各系统（EB、EAS、BCM、总账）的设置的基类
 */
public abstract class SysSettingInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
