// Stand-in for the Cosmic platform's kd.bos.metadata.form.ControlAp: only what this product's plug-ins call.
package kd.bos.metadata.form;

public class ControlAp<T> {}
