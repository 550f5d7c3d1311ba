// Stand-in for the Cosmic platform's kd.bos.form.field.MuliLangTextEdit: a multi-language text field's editor (its
// field holds an OrmLocaleValue; a text set on it is the current language's).
package kd.bos.form.field;

public class MuliLangTextEdit extends TextEdit {
}
