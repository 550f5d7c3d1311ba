package kd.epm.eb.formplugin.PCPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面接口类，所有的父页面都需要实现这个接口
 */
public interface ParentPageHandler extends PCPageHandler {

    /**
     * 由父页面发起调用所有子页面
     * @param pcEvent 实现PCPageEvent的自定义事件对象
     */
    default void callChildes(PCPageEvent pcEvent) {
        if (pcEvent!=null) {
            Map<String, ChildPageHandler> childPageHandler = getChildPageHandler();
            childPageHandler.forEach((containerKey,handler)->{
                //如果事件指定了目标容器则只对对应标识容器的子页面做出回调
                if(pcEvent.getTargetContainerKey()==null||pcEvent.getTargetContainerKey().equals(containerKey)){
                    handler.onCall(pcEvent);
                    this.getView().sendFormAction(handler.getView());
                }
            });
        }
    }

    default Map<String,ChildPageHandler> getChildPageHandler(){
        Map<String,ChildPageHandler> result=new HashMap<>(16);
        IFormView currentView = this.getView();
        if(currentView!=null){
            Map<String,String> childPageIdMap = getOrCacheChildPageIdMap(null);
            childPageIdMap.forEach((containerKey,childPageId) ->{
                IFormView childView = currentView.getView(childPageId);
                if(childView!=null) {
                    FormViewPluginProxy proxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
                    List<IFormPlugin> plugIns = proxy.getPlugIns();
                    for (IFormPlugin plugIn : plugIns) {
                        if (plugIn instanceof ChildPageHandler) {
                            result.put(containerKey,(ChildPageHandler) plugIn);
                        }
                    }
                }
            });
        }
        return result;
    }

    /**
     * 父子页面容器页面加载函数
     * @param childFormID 子页面标识
     * @param targetContainerKey 目标容器标识
     */
    default void loadChildForm(String childFormID, String targetContainerKey,Consumer<FormShowParameter> parameterConsumer) {
        IFormView currentView = getView();
        if(currentView==null){
            return;
        }
        boolean isBaseForm = currentView.getFormShowParameter() instanceof BaseShowParameter;
        FormShowParameter formShowParameter = isBaseForm ? new BaseShowParameter() : new FormShowParameter();
        formShowParameter.setFormId(childFormID);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //设置显示的容器
        formShowParameter.getOpenStyle().setTargetKey(targetContainerKey);
        if(parameterConsumer!=null) {
            parameterConsumer.accept(formShowParameter);
        }
        cacheChildPageId(formShowParameter.getPageId(),targetContainerKey);
        getView().showForm(formShowParameter);
    }

    default void cacheChildPageId(String pageId,String targetContainer) {
        Map<String, String> childPageIdMap = getOrCacheChildPageIdMap(null);
        childPageIdMap.put(targetContainer, pageId);
        getOrCacheChildPageIdMap(childPageIdMap);
    }

    default Map<String, String> getOrCacheChildPageIdMap(Map<String, String> pageIdMap) {
        IFormView view = this.getView();
        if(view!=null){
            if(pageIdMap==null){
                String cacheStr = view.getPageCache().get("ChildPageIdMap");
                if(StringUtils.isNotEmpty(cacheStr)){
                    pageIdMap = SerializationUtils.fromJsonString(cacheStr, HashMap.class);
                }
            }else{
                view.getPageCache().put("ChildPageIdMap",SerializationUtils.toJsonString(pageIdMap));
            }
        }
        if(pageIdMap==null){
            pageIdMap=new HashMap<>(16);
        }
        return pageIdMap;
    }

}
