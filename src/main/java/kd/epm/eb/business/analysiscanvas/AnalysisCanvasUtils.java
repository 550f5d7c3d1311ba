package kd.epm.eb.business.analysiscanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * 分析画布前端（自定义控件）与后台之间的数据：较大的事件参数由前端以 gzip 压缩后按 Base64 发送。
 */
public class AnalysisCanvasUtils {

    private AnalysisCanvasUtils() {
    }

    /** 解压事件参数；未压缩的参数原样返回 */
    public static String unCompressData(String data) {
        byte[] bytes;
        try {
            bytes = data == null ? null : Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException notBase64) {
            return data;
        }
        if (bytes == null || bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
