// Stand-in for the Cosmic platform's kd.bos.form.plugin.FormViewPluginProxy: only what this product's plug-ins call.
package kd.bos.form.plugin;

public class FormViewPluginProxy {}
