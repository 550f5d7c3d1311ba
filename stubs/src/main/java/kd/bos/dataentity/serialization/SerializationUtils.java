// Stand-in for the Cosmic platform's kd.bos.dataentity.serialization.SerializationUtils: JSON (Jackson; a
// DynamicObject is written as a map of its values, a reference as a nested map, an entry as a list, a multi-language
// text as its current-language text) and Base64 of Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static ObjectMapper getObjectMapper2() {
        return MAPPER;
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(plain(value, 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same JSON; the flag (the platform's choice of writing type names) changes nothing here. */
    public static String toJsonString(Object value, boolean withType) {
        return toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        try {
            return json == null ? null
                    : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DynamicObjects (at any depth in maps and collections) as maps; everything else as it is. */
    private static Object plain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (depth > 5) {
                map.put("id", ((DynamicObject) value).getPkValue());
                return map;
            }
            for (Map.Entry<String, Object> e : ((DynamicObject) value).values().entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), depth + 1));
            }
            return map;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection && containsDynamicObject((Collection<?>) value)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(plain(o, depth + 1));
            }
            return list;
        }
        if (value instanceof Map && containsDynamicObject(((Map<?, ?>) value).values())) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), depth + 1));
            }
            return map;
        }
        return value;
    }

    private static boolean containsDynamicObject(Collection<?> values) {
        for (Object o : values) {
            if (o instanceof DynamicObject || o instanceof ILocaleString || o instanceof Collection || o instanceof Map) {
                return true;
            }
        }
        return false;
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
