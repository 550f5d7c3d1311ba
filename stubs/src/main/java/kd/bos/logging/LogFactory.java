// Stand-in for the Cosmic platform's kd.bos.logging.LogFactory.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
