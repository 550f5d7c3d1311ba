// Stand-in for the Cosmic platform's kd.bos.form.field.MulBasedataEdit: the editor of a multi-select reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
