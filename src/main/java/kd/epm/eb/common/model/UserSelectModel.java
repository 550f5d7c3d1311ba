package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * 用户上次的选择（eb_userselect）中界面用到的部分：体系与业务模型。
 */
public class UserSelectModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;
    private Long bizModelId;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
