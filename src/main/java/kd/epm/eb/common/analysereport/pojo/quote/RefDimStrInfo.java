package kd.epm.eb.common.analysereport.pojo.quote;

/**
 * 维度组合引用的参数维度、函数维度，按维度顺序以逗号连接（没有时为空文本），存于维度组合
 */
public class RefDimStrInfo {

    private final String refParamDims;
    private final String refFunctionDims;

    public RefDimStrInfo(String refParamDims, String refFunctionDims) {
        this.refParamDims = refParamDims;
        this.refFunctionDims = refFunctionDims;
    }

    public String getRefParamDims() {
        return refParamDims;
    }

    public String getRefFunctionDims() {
        return refFunctionDims;
    }
}
