// Stand-in for the Cosmic platform's kd.bos.ext.form.control.CustomControl: only what this product's plug-ins call.
package kd.bos.ext.form.control;

public class CustomControl {}
