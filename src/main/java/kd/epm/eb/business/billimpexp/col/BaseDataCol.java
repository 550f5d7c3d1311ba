package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.Pair;

/**
 * 基础资料列：占两列（编码、名称），键为“字段.number”；引入时按编码查出基础资料
 */
public class BaseDataCol extends ExcelCol {

    private static final long serialVersionUID = 1L;

    /** 字段标识（键去掉 .number） */
    private final String field;
    /** 引用的基础资料标识 */
    private final String baseDataKey;
    /** 与引用同一基础资料的列合并查询；关掉时本列单独查询（可按列过滤） */
    private boolean combineQ = true;

    public BaseDataCol(String field, String title, String baseDataKey) {
        super(field + ".number", title);
        this.field = field;
        this.baseDataKey = baseDataKey;
    }

    public String getField() {
        return field;
    }

    public String getBaseDataKey() {
        return baseDataKey;
    }

    public boolean isCombineQ() {
        return combineQ;
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    /** 引出值：编码、名称 */
    @Override
    public Object getVal(DynamicObject rowObj) {
        DynamicObject val = rowObj == null || noDB ? null : rowObj.getDynamicObject(field);
        if (val == null) {
            return null;
        }
        String name = val.containsProperty("name") ? toText(val.get("name")) : null;
        return new Pair<>(val.getString("number"), name == null ? "" : name);
    }
}
