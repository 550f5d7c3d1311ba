package kd.epm.eb.common.permission;

import java.io.Serializable;

/**
 * 批量授权请求中授权行的一个维度成员（请求只经校验转交，这里不读其内容）
 */
public class DimPermPojo implements Serializable {

    private static final long serialVersionUID = 1L;
}
