package kd.epm.eb.common.utils.base;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * 当前语言
 */
public class LanguageUtils {

    /** 当前请求的语言，没有时为 def */
    public static Lang getLang(Lang def) {
        RequestContext context = RequestContext.get();
        Lang lang = context == null ? null : context.getLang();
        return lang == null ? def : lang;
    }
}
