// Stand-in for the Cosmic platform's kd.bos.util.CollectionUtils: null-safe collection tests.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
