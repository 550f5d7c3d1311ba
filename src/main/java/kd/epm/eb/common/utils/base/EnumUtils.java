package kd.epm.eb.common.utils.base;

/** Enum constants by name. */
public class EnumUtils {

    /** The constant of that name, null when the name is blank or unknown */
    public static <E extends Enum<E>> E getEnum(Class<E> clazz, String name) {
        if (name == null) {
            return null;
        }
        for (E e : clazz.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
