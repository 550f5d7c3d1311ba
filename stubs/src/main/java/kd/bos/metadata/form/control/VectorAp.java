// Stand-in for the Cosmic platform's kd.bos.metadata.form.control.VectorAp: only what this product's plug-ins call.
package kd.bos.metadata.form.control;

public class VectorAp {}
