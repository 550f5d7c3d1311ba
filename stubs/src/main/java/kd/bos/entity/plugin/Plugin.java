// Stand-in for the Cosmic platform's kd.bos.entity.plugin.Plugin: a plug-in registered on a form (its class name).
package kd.bos.entity.plugin;

public class Plugin {

    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /** The Host registers only the plug-ins it runs. */
    public boolean isEnabled() {
        return true;
    }
}
