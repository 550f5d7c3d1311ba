package kd.epm.eb.formplugin.PCPage;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父子页面接口类，父子页面均需实现该接口以进行父子间交互
 */
public interface PCPageHandler {

    IFormView getView();

    /**
     * 父子页面间回调时实现该回调函数以处理
     * 通过该函数传入PCPageEvent事件对象来实现父子间沟通与传值
     * @param pcEvent 实现PCPageEvent的自定义事件对象
     */
    default void onCall(PCPageEvent pcEvent) {

    }

}
