// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.plugin.RoleEditNewPlugin: the role editing form's
// plug-in, with its "all functions" permission tree (see PermAssignPluginBase).
package kd.bos.permission.formplugin.plugin;

public class RoleEditNewPlugin extends PermAssignPluginBase {
}
