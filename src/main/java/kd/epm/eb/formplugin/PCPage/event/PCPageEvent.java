package kd.epm.eb.formplugin.PCPage.event;

/**
 *自定义事件，父子间交互自定义定制，子类需要继承该事件对象以实现更多可拓展功能
 */
public class PCPageEvent {

    /**
     * 事件目标容器，子页面在onCall时可根据此标识做进一步的定制化操作
     */
    private String targetContainerKey;

    public String getTargetContainerKey() {
        return targetContainerKey;
    }

    public void setTargetContainerKey(String targetContainerKey) {
        this.targetContainerKey = targetContainerKey;
    }
}
