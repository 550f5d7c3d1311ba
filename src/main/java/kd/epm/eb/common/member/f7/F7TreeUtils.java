package kd.epm.eb.common.member.f7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成员树与 F7 数据的页面缓存：树节点压缩（gzip）后序列化保存，其他数据序列化（SerializationUtils.serializeToBase64）保存
 */
public class F7TreeUtils {

    private static final Log log = LogFactory.getLog(F7TreeUtils.class);

    /** 压缩缓存树（含下级节点） */
    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root) {
        if (root == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, getZipString(root));
        }
    }

    /** 从缓存串还原树 */
    public static TreeNode getCacheTreeNodeData(String cacheStr) {
        return (TreeNode) getUnZipObject(cacheStr);
    }

    /** 从压缩的序列化串还原对象 */
    public static Object getUnZipObject(String zipStr) {
        if (zipStr == null || zipStr.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(zipStr))))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error("getUnZipObject", e);
            throw new IllegalStateException(e);
        }
    }

    /** 缓存数据（序列化） */
    public static void cacheData(IPageCache pageCache, String key, Object data) {
        if (data == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, SerializationUtils.serializeToBase64(data));
        }
    }

    /** 缓存的序列化串 */
    public static String getCacheData(IPageCache pageCache, String key) {
        return pageCache.get(key);
    }

    /** 缓存的数据（反序列化） */
    public static Object getCacheObjectData(IPageCache pageCache, String key) {
        String data = pageCache.get(key);
        return data == null || data.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(data);
    }

    private static String getZipString(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
