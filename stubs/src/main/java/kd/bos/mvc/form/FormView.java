// Stand-in for the Cosmic platform's kd.bos.mvc.form.FormView: only what this product's plug-ins call.
package kd.bos.mvc.form;

public class FormView {}
