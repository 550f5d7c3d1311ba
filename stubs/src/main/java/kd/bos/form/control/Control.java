// Stand-in for the Cosmic platform's kd.bos.form.control.Control: only what this product's plug-ins call.
package kd.bos.form.control;

public class Control {}
