// Stand-in for the Cosmic platform's kd.bos.entity.plugin.Plugin: only what this product's plug-ins call.
package kd.bos.entity.plugin;

public class Plugin {}
