package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.exception.KDBizException;

public class ObjectSerialUtil {

    public static String toByteSerialized(Object obj) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(obj);
    }

    public static Object deSerializedBytes(String str) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(str);
    }

    public static <T> T parseObject(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /** The text gzip-compressed (UTF-8) and written in Base64. */
    public static String compress4GZip(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
