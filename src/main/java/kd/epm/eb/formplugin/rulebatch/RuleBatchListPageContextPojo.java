package kd.epm.eb.formplugin.rulebatch;

/**
 * 规则批量包列表的页面上下文：打开时由表单参数（以类名为键的 JSON）带入，存于页面缓存
 */
public class RuleBatchListPageContextPojo {

    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }
}
