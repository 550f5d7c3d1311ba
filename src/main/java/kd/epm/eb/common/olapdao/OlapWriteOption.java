package kd.epm.eb.common.olapdao;

/**
 * 写多维库的选项
 */
public class OlapWriteOption {

    /** 是否保存非汇总（明细）数据 */
    private boolean saveUnAggData;

    public void setSaveUnAggData(boolean saveUnAggData) {
        this.saveUnAggData = saveUnAggData;
    }
}
