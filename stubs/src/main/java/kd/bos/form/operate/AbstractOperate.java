// Stand-in for the Cosmic platform's kd.bos.form.operate.AbstractOperate: only what this product's plug-ins call.
package kd.bos.form.operate;

public abstract class AbstractOperate {}
