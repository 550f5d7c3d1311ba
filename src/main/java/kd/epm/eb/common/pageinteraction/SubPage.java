package kd.epm.eb.common.pageinteraction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * 子页面：把指令留在父页面的缓存中（键 {@link #COMMAND_CACHE_KEY}），父页面在下一次请求时取出执行
 */
public interface SubPage {

    String COMMAND_CACHE_KEY = "subpage_command";

    default void sendMsg(IFormView view, CommandParam param) {
        IFormView parent = view.getParentView();
        if (parent != null) {
            parent.getPageCache().put(COMMAND_CACHE_KEY, SerializationUtils.toJsonString(param));
        }
    }
}
