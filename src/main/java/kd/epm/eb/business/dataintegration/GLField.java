package kd.epm.eb.business.dataintegration;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;

/**
 * 总账集成方案可选的来源字段：组织、科目、期间或某个核算维度（id 为核算维度的 id，其余为 0）
 */
public class GLField extends SimpleObject {

    private static final long serialVersionUID = 1L;

    private final GlBizFieldType fieldType;

    public GLField(Long id, String name, String number, GlBizFieldType fieldType) {
        super(id, name, number);
        this.fieldType = fieldType;
    }

    public GlBizFieldType getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return fieldType.getNumber() + ":" + getNumber() + " " + getName() + " (" + getId() + ")";
    }
}
