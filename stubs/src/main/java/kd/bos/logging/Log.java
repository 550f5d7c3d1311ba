// Stand-in for the Cosmic platform's kd.bos.logging.Log: writes to stderr.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String message) {
        write("DEBUG", message, null);
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void info(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        write("INFO", text.append(format.substring(from)).toString(), null);
    }

    public void warn(String message) {
        write("WARN", message, null);
    }

    public void warn(String message, Throwable e) {
        write("WARN", message, e);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message, e);
    }

    private void write(String level, String message, Throwable e) {
        System.err.println(level + " " + name + " " + message);
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }
}
