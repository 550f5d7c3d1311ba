// Stand-in for the Cosmic platform's kd.bos.form.ConfirmCallBackListener: the callback id of a confirmation and the
// plug-in that hears the answer (all plug-ins of the form when none is given).
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
