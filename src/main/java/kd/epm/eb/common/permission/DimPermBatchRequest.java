package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 批量授权请求：体系编码（校验后补上体系 id），及权限：类型（user、group）-> 用户或用户组编码 -> 维度（组合）
 * -> 授权行（每行为组合中各维度的成员）
 */
public class DimPermBatchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private Long modelId;
    private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
        return permMap;
    }
}
