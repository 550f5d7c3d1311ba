// Stand-in for the Cosmic platform's kd.bos.ext.form.control.CustomControl: a custom (front-end) control; the data sent
// to it is what its page receives: it goes to the client with the page's other actions, and is printed.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class CustomControl extends Control {

    public void setData(Object data) {
        IClientViewProxy proxy = view == null ? null : view.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.setFieldProperty(key, "data", data);
        }
        HostLog.print("control", key + " data " + JSON.toJSONString(data));
    }
}
