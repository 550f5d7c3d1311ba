package kd.epm.eb.formplugin.dataUpload.importandexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.UploadEvent;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 引入界面的基类：上传的文件地址（JSON 数组）记在页面缓存 file_url 中，删除附件时移除
 */
public abstract class BaseImportPlugin extends AbstractBasePlugin {

    public void afterUpload(UploadEvent evt) {
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            urls.add(String.valueOf(((Map<?, ?>) url).get("url")));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    public void afterRemove(UploadEvent evt) {
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            urls.remove(String.valueOf(((Map<?, ?>) url).get("url")));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @SuppressWarnings("unchecked")
    private List<String> getFileUrls() {
        String fileUrl = getPageCache().get("file_url");
        return fileUrl == null ? new ArrayList<>() : SerializationUtils.fromJsonString(fileUrl, List.class);
    }
}
