// Stand-in for the Cosmic platform's kd.bos.form.plugin.IFormPlugin: only what this product's plug-ins call.
package kd.bos.form.plugin;

public interface IFormPlugin {}
