package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态页面上的基础资料字段：引用 baseEntityId（如维度的成员模型 epm_accountmembertree）的行
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    private boolean quickAddNew = true;

    public BaseEditElement(String name, String sign, String baseEntityId) {
        super(name, sign);
        this.baseEntityId = baseEntityId;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    protected Field createField() {
        BasedataField field = new BasedataField();
        field.setBaseEntityId(baseEntityId);
        return field;
    }

    @Override
    protected DynamicProperty createProperty() {
        BasedataProp prop = new BasedataProp();
        prop.setBaseEntityId(baseEntityId);
        return prop;
    }

    @Override
    public FieldAp createControlAp() {
        FieldAp ap = super.createControlAp();
        ap.setQuickAddNew(quickAddNew);
        return ap;
    }
}
