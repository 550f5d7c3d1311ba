package kd.epm.eb.common.pageinteraction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pageinteraction.model.Page;

/**
 * 动态页面：插件运行时在页面上构建的区域和字段（Page），随页面缓存保存。
 */
public interface DynamicPage {

    String PAGE_CACHE_KEY = "dynamicpage_page";

    default Page getPage(IFormView view) {
        String str = view.getPageCache().get(PAGE_CACHE_KEY);
        return str == null ? null : (Page) SerializationUtils.deSerializeFromBase64(str);
    }

    default void setPage(IFormView view, Page page) {
        if (page == null) {
            view.getPageCache().remove(PAGE_CACHE_KEY);
        } else {
            view.getPageCache().put(PAGE_CACHE_KEY, SerializationUtils.serializeToBase64(page));
        }
    }
}
