// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.plugin.RoleEditNewPlugin: only what this product's plug-ins call.
package kd.bos.permission.formplugin.plugin;

public class RoleEditNewPlugin {}
