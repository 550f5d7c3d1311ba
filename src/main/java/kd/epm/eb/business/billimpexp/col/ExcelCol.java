package kd.epm.eb.business.billimpexp.col;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 单据引入引出模板的一列：对应单据（或分录）的一个字段
 */
public class ExcelCol implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 字段标识 */
    protected String key;
    protected String title;
    /** 在 Excel 中的列号（从 0 开始） */
    protected int colIndex;
    protected boolean mustInput;
    /** 不对应数据库字段（由插件自行读写） */
    protected boolean noDB;

    public ExcelCol(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isNoDB() {
        return noDB;
    }

    public void setNoDB(boolean noDB) {
        this.noDB = noDB;
    }

    /** 行对象上本列的引出值（文本），空值为 null */
    public Object getVal(DynamicObject rowObj) {
        if (rowObj == null || noDB) {
            return null;
        }
        return toText(rowObj.get(key));
    }

    protected static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            return decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.containsProperty("number") ? obj.getString("number") : String.valueOf(obj.getPkValue());
        }
        return value.toString();
    }
}
