package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态页面上的字段：标识（sign，即控件和字段的 key）、名称、样式，附带的业务数据（userObject）。
 * 子类给出字段的设计时描述（createField）和模型上的属性（createProperty）。
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String sign;

    private boolean mustInput;

    private String labelDirection;

    private LocaleString width;

    /** 样式只在构建控件元数据时用，不随页面缓存保存 */
    private transient Style style;

    private final Map<String, Object> userObjects = new HashMap<>(4);

    protected Element(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        return (T) userObjects.get(key);
    }

    /** 字段的设计时描述 */
    protected abstract Field createField();

    /** 页面模型上的属性 */
    protected abstract DynamicProperty createProperty();

    public FieldAp createControlAp() {
        Field field = createField();
        field.setKey(sign);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        FieldAp ap = new FieldAp();
        ap.setKey(sign);
        ap.setName(new LocaleString(name));
        ap.setField(field);
        if (labelDirection != null) {
            ap.setLabelDirection(labelDirection);
        }
        if (width != null) {
            ap.setWidth(width);
        }
        if (style != null) {
            ap.setStyle(style);
        }
        return ap;
    }

    /** 字段在页面上的控件 */
    public Control getControl(IFormView view) {
        Control control = createControlAp().buildRuntimeControl();
        control.setView(view);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setFieldKey(sign);
            ((FieldEdit) control).setMustInput(mustInput);
        }
        return control;
    }

    void bindProperty(IFormView view) {
        DynamicProperty property = createProperty();
        property.setName(sign);
        property.setDisplayName(new LocaleString(name));
        view.getModel().getDataEntity().getDataEntityType().addProperty(property);
    }
}
