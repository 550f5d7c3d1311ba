package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * 预算报表模板的基本信息
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;
}
