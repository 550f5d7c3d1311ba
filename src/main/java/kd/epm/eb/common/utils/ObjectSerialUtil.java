package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Java serialisation of an object into a Base64 string (for page caches and form parameters), and back. */
public class ObjectSerialUtil {

    private static final Log log = LogFactory.getLog(ObjectSerialUtil.class);

    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }
}
