// Stand-in for the Cosmic platform's kd.bos.form.field.IntegerEdit: an integer field's editor.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
