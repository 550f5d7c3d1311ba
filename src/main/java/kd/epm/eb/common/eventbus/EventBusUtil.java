package kd.epm.eb.common.eventbus;

import java.util.concurrent.Executors;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

/**
 * 进程内的事件总线：事件在后台线程上交给订阅者
 */
public class EventBusUtil {

    private static final EventBus BUS = new AsyncEventBus("epm-eb", Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "epm-eb-eventbus");
        thread.setDaemon(true);
        return thread;
    }));

    public static void asyncPost(Object event) {
        BUS.post(event);
    }
}
