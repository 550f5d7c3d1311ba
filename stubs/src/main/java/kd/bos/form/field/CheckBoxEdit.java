// Stand-in for the Cosmic platform's kd.bos.form.field.CheckBoxEdit: a check box field's editor (its value false
// until set; see FormView.declareControl).
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {
}
