package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 初始化状态事件
 */
public class InitStatusEvent extends PCPageEvent {

}
