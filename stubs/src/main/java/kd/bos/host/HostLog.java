// Part of the Host (stands in for the Cosmic platform's client): the record of what a user would see or what changes.
// Every stand-in prints such a line here, e.g. HostLog.print("message", text) -> "[message] text".
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public class HostLog {

    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void print(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
