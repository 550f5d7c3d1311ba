// Stand-in for the Cosmic platform's kd.bos.servicehelper.TimeServiceHelper: the server's clock (this machine's).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
