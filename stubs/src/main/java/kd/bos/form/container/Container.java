// Stand-in for the Cosmic platform's kd.bos.form.container.Container: a panel holding other controls (its items).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        HostLog.print("control", key + (collapse ? " collapsed" : " expanded"));
    }
}
