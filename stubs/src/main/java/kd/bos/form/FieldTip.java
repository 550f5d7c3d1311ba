// Stand-in for the Cosmic platform's kd.bos.form.FieldTip: a tip shown on a field (e.g. "value must not be empty").
package kd.bos.form;

public class FieldTip {

    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        notNull, others
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String msg;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String msg) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.msg = msg;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMsg() {
        return msg;
    }
}
