package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * 进程内的事件总线：事件在发出它的线程上（同一请求内）交给该线程上订阅的对象
 */
public class EventBusUtil {

    private static final ThreadLocal<EventBus> BUS = ThreadLocal.withInitial(() -> new EventBus("epm-eb"));

    public static void register(Object subscriber) {
        BUS.get().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BUS.get().unregister(subscriber);
    }

    public static void asyncPost(Object event) {
        BUS.get().post(event);
    }
}
