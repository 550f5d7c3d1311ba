package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 虚拟成员 F7 的参数：打开时从表单参数 f7Parameter（NewF7Utils 序列化的 MemberF7Parameter）取出并缓存到页面。
 */
public interface IVirtualF7Param {

    String F7_PARAMETER = "f7Parameter";

    /** 表单参数中的 F7 参数（有则缓存），没有时取页面缓存的 */
    default MemberF7Parameter loadF7Parameter(IFormView view, IPageCache pageCache) {
        String param = view.getFormShowParameter().getCustomParam(F7_PARAMETER);
        if (param == null || param.isEmpty()) {
            return getF7FromCache(pageCache);
        }
        pageCache.put(F7_PARAMETER, param);
        return (MemberF7Parameter) SerializationUtils.deSerializeFromBase64(param);
    }

    default MemberF7Parameter getF7FromCache(IPageCache pageCache) {
        String param = pageCache.get(F7_PARAMETER);
        return param == null || param.isEmpty() ? null : (MemberF7Parameter) SerializationUtils.deSerializeFromBase64(param);
    }
}
