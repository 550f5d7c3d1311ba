package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 维度组合中成员类型为参数、函数的维度编码
 */
public class RefDimColInfo {

    private final Set<String> refParamDims = new LinkedHashSet<>(8);
    private final Set<String> refFunctionDims = new LinkedHashSet<>(8);

    public Set<String> getRefParamDims() {
        return refParamDims;
    }

    public Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }
}
