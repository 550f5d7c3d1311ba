package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 动态页面上的文本字段：显示所选维度成员范围的文本，点击时由插件打开成员模型（membermodel）的范围选择
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public TextEditElement(String name, String sign, String memberModel) {
        super(name, sign);
        addUserObject("membermodel", memberModel);
    }

    @Override
    protected Field createField() {
        return new TextField();
    }

    @Override
    protected DynamicProperty createProperty() {
        return new TextProp();
    }
}
