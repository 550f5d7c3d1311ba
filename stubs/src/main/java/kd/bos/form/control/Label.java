// Stand-in for the Cosmic platform's kd.bos.form.control.Label: a text label; the text set is shown to the user.
package kd.bos.form.control;

import kd.bos.host.HostLog;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        HostLog.print("text", key + " = " + text);
    }
}
