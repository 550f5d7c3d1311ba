// Stand-in for the Cosmic platform's kd.bos.list.plugin.AbstractListPlugin: only what this product's plug-ins call.
package kd.bos.list.plugin;

public abstract class AbstractListPlugin {}
