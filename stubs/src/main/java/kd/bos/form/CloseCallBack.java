// Stand-in for the Cosmic platform's kd.bos.form.CloseCallBack: which plug-in hears, under which action id, that a
// shown form closed.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
