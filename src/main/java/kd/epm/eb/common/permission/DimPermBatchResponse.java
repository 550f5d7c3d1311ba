package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 批量授权的结果：请求本身的错误（体系、权限信息）
 */
public class DimPermBatchResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> baseErrorMsg = new LinkedHashSet<>(8);

    public Set<String> getBaseErrorMsg() {
        return baseErrorMsg;
    }
}
