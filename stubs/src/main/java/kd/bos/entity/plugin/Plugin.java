// Stand-in for the Cosmic platform's kd.bos.entity.plugin.Plugin: a plug-in registered on a form (its class name).
package kd.bos.entity.plugin;

public class Plugin {

    private final String className;
    private boolean enabled = true;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
