package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * 模板的行切片或列切片
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;
}
