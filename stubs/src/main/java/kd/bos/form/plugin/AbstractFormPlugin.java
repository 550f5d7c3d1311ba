// Stand-in for the Cosmic platform's kd.bos.form.plugin.AbstractFormPlugin: only what this product's plug-ins call.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {}
