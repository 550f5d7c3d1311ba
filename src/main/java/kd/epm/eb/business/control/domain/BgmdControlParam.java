package kd.epm.eb.business.control.domain;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一个业务模型的预算控制维度（eb_bgmcontroldimension）
 */
public class BgmdControlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bizModelNumber;
    private final Set<String> controlDims = new LinkedHashSet<>(8);

    public BgmdControlParam(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    /** 控制维度编码 */
    public Set<String> getControlDims() {
        return controlDims;
    }
}
