// Stand-in for the Cosmic platform's kd.bos.portal.util.SerializationUtils: Java serialisation to and from base64 text,
// as kd.bos.dataentity.serialization.SerializationUtils does it.
package kd.bos.portal.util;

public class SerializationUtils {

    public static String serializeToBase64(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(obj);
    }

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
