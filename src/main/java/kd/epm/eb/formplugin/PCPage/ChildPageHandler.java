package kd.epm.eb.formplugin.PCPage;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面接口类，所有的子页面都需要实现这个接口
 */
public interface ChildPageHandler extends PCPageHandler {

    /**
     * 由子页面发起调用父页面
     * @param pcEvent 实现PCPageEvent的自定义事件对象
     */
    default void callParent(PCPageEvent pcEvent){
        if(pcEvent!=null){
            ParentPageHandler parentPageHandler = getParentPageHandler();
            if(parentPageHandler!=null){
                parentPageHandler.onCall(pcEvent);
                getView().sendFormAction(parentPageHandler.getView());
            }
        }
    }

    default ParentPageHandler getParentPageHandler(){
        IFormView currentView = this.getView();
        if(currentView!=null){
            IFormView parentView = currentView.getParentView();
            if(parentView!=null){
                FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
                List<IFormPlugin> plugIns = proxy.getPlugIns();
                for(IFormPlugin plugIn:plugIns){
                    if(plugIn instanceof ParentPageHandler){
                        return (ParentPageHandler)plugIn;
                    }
                }
            }
        }
        return null;
    }
}
