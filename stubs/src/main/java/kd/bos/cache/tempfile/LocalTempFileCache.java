// Part of the stand-in for the Cosmic platform's temp file cache: each file is a real file under
// ${java.io.tmpdir}/kd-tempfile/<id>/<name>; its URL is <domain>/tempfile/download.do?configKey=...&id=<id>.
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.host.HostLog;
import kd.bos.url.UrlService;

public class LocalTempFileCache implements TempFileCacheDownloadable {

    static final String CONFIG_KEY = "redis.serversForCache";
    private final File root = new File(System.getProperty("java.io.tmpdir"), "kd-tempfile");

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        File dir = new File(root, id);
        String name = fileName == null || fileName.isEmpty() ? "file" : new File(fileName).getName();
        File file = new File(dir, name);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY
                    + "&id=" + id + "&name=" + URLEncoder.encode(name, "UTF-8");
            HostLog.print("tempfile", file.getPath());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        String query = url.substring(url.indexOf('?') + 1);
        for (String p : query.split("&")) {
            if (p.startsWith("id=")) {
                return get(CONFIG_KEY, p.substring(3)).getInputStream();
            }
        }
        throw new IllegalArgumentException("Not a temp file URL: " + url);
    }

    @Override
    public Content get(String configKey, String id) {
        File[] files = id == null || !id.matches("tempfile-[0-9a-f-]+") ? null : new File(root, id).listFiles();
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("No temp file " + id);
        }
        try {
            return new Content(new FileInputStream(files[0]));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
