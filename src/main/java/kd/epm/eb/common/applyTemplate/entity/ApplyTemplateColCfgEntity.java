package kd.epm.eb.common.applyTemplate.entity;

/**
 * 申报模板一列在某类单据上的配置（eb_applytemplatecolcfg）：单据类型、编辑属性、列标识
 */
public class ApplyTemplateColCfgEntity {

    private final String formtype;
    private final String edittype;
    private final String colkey;
    private String aggregate;

    public ApplyTemplateColCfgEntity(String formtype, String edittype, String colkey) {
        this.formtype = formtype;
        this.edittype = edittype;
        this.colkey = colkey;
    }

    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    public String getFormtype() {
        return formtype;
    }

    public String getEdittype() {
        return edittype;
    }

    public String getColkey() {
        return colkey;
    }
}
