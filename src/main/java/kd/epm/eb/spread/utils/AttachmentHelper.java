package kd.epm.eb.spread.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 单据附件的保存
 */
public class AttachmentHelper {

    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * 把已上传的文件（url、uid、name）存为单据的附件；附件的路径为 实体/单据id/编码后的文件名
     */
    public static void saveAttachmentData(List<Map<String, Object>> urls, Long pkId, String entity)
            throws UnsupportedEncodingException {
        List<Map<String, Object>> attachments = new ArrayList<>(urls.size());
        for (Map<String, Object> url : urls) {
            Map<String, Object> attachment = new HashMap<>(url);
            // id 为单据的 id，附件自己另取 id
            attachment.remove("id");
            attachment.put("path", entity + "/" + pkId + "/" + URLEncoder.encode(String.valueOf(url.get("name")), "UTF-8"));
            attachments.add(attachment);
        }
        AttachmentServiceHelper.upload(entity, pkId, ATTACHMENT_PANEL, attachments);
    }
}
