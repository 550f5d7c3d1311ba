package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 切换导航触发时事件，需要检查空行
 */
public class EmptyRowEvent extends PCPageEvent {

}
