package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

/**
 * 多维库（Shrek）的连接配置
 */
public class ShrekConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
