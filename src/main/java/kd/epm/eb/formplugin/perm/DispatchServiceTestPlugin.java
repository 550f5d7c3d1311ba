/*
 * A form for calling a business service by hand: clicking the invoke button reads the cloud id,
 * app id, service name, method name and one parameter from the form's fields, calls
 * DispatchServiceHelper.invokeBizService with them, and shows the result serialized as JSON in a
 * tip notification.
 */
package kd.epm.eb.formplugin.perm;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DispatchServiceTestPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        String invoke="invoke";
        this.addClickListeners(new String[]{invoke});
    }

    @Override
    public void click(EventObject evt) {
        String source = ((Button)evt.getSource()).getKey();
        if("invoke".equals(source)){
            final String cloudid = (String)this.getModel().getValue("cloudid");
            final String appid = (String)this.getModel().getValue("appid");
            final String servicename = (String)this.getModel().getValue("servicename");
            final String methodname = (String)this.getModel().getValue("methodname");
            final Object paras = this.getModel().getValue("paras");
            // The parameter field is wrapped in a one-element array, so the target method always
            // gets exactly one argument, even if the field is empty.
            Object o = DispatchServiceHelper.invokeBizService(cloudid, appid, servicename, methodname, new Object[]{paras});
            this.getView().showTipNotification(JSON.toJSONString(o));
        }
    }
}
