package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 上传附件的读取：附件面板上传的文件以临时文件的 url 给出
 */
public class UploadUtil {

    private static final Log log = LogFactory.getLog(UploadUtil.class);

    /** 一个上传文件的内容 */
    public static InputStream getFileInputStream(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "UploadUtil_0", "epm-eb-formplugin"));
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            return cache.getInputStream(url);
        } catch (RuntimeException e) {
            log.error("UploadUtil.getFileInputStream " + url, e);
            throw new KDBizException(ResManager.loadResFormat("读取上传文件失败：%1", "UploadUtil_1", "epm-eb-formplugin", url));
        }
    }

    /** 页面缓存中的上传文件 url 列表（JSON 数组，或单个 url）的各文件内容，次序同上传次序 */
    @SuppressWarnings("unchecked")
    public static List<InputStream> getFileInputStreams(String urls) {
        if (urls == null || urls.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> list;
        if (urls.trim().startsWith("[")) {
            list = SerializationUtils.fromJsonString(urls, List.class);
        } else {
            list = Collections.singletonList(urls);
        }
        List<InputStream> result = new ArrayList<>(list.size());
        for (Object url : list) {
            if (url != null) {
                result.add(getFileInputStream(url.toString()));
            }
        }
        return result;
    }
}
