package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 固定表模板模型的序列化：模型以 ObjectSerialUtil 的序列化文本在表单间传递
 */
public class FixtemplateSerializerUtil {

    public static ITemplateModel read(String template) {
        return (ITemplateModel) ObjectSerialUtil.deSerializedBytes(template);
    }
}
