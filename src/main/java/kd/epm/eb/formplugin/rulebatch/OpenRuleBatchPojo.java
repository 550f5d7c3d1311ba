package kd.epm.eb.formplugin.rulebatch;

/**
 * 打开规则批量包界面的参数（以类名为键的 JSON 表单参数）
 */
public class OpenRuleBatchPojo {

    private Long modelIdLong;
    private Long ruleBatchIdLong;
    private String typeString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
