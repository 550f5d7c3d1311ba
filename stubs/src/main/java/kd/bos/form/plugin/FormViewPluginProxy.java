// Stand-in for the Cosmic platform's kd.bos.form.plugin.FormViewPluginProxy: the plug-ins of a view, in order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    // The plug-in of that class name (full name), or null.
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin p : plugIns) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }
}
