// Stand-in for the Cosmic platform's kd.bos.form.field.DateEdit: only what this product's plug-ins call.
package kd.bos.form.field;

public class DateEdit {}
