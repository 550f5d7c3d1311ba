// Stand-in for the Cosmic platform's kd.bos.dataentity.TypesContainer: makes instances of classes by name.
package kd.bos.dataentity;

public class TypesContainer {

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
