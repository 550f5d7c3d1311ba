package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申请模板的文本列（如审批页面加的驳回状态列）：可否编辑、列类型、字段类型、是否不存库
 */
public class TextColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private boolean enable = true;
    private ColumnEnum type;
    private FieldTypeEnum fieldtype;
    private boolean ignoreDB;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ColumnEnum getType() {
        return type;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }
}
