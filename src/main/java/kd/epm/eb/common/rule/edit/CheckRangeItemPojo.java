package kd.epm.eb.common.rule.edit;

public class CheckRangeItemPojo implements java.io.Serializable {

    private FormulaMembPojo formulaMembPojo;

    private FormulaPojo formulaPojo;

    public FormulaMembPojo getFormulaMembPojo() {
        return formulaMembPojo;
    }

    public void setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
    }

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }
}
