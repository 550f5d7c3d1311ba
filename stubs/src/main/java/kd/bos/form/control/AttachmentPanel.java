// Stand-in for the Cosmic platform's kd.bos.form.control.AttachmentPanel: an attachment panel; keeps the files uploaded
// to it and fires its upload listeners (fireUpload). Each uploaded file is given to the listeners as a map
// {url: the temp file URL of a copy of the file (as the platform stores uploads), name: its file name, size: its length}.
package kd.bos.form.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.HostLog;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> files = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Host "upload:KEY=PATH": beforeUpload, upload; unless one cancelled, the file is kept, then afterUpload. */
    public void fireUpload(String path) {
        File file = new File(path);
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("url", url);
        info.put("name", file.getName());
        info.put("size", file.length());
        UploadEvent evt = new UploadEvent(this, new Object[] {info});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(evt);
        }
        if (cancelled(evt)) {
            return;
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (cancelled(evt)) {
            return;
        }
        files.add(info);
        HostLog.print("control", key + " uploaded " + path + " (" + files.size() + " files)");
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }

    private boolean cancelled(UploadEvent evt) {
        if (evt.isCancel()) {
            HostLog.print("message", evt.getCancelMsg() == null ? key + " upload cancelled" : evt.getCancelMsg());
        }
        return evt.isCancel();
    }
}
