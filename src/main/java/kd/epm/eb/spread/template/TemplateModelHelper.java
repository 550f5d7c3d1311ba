package kd.epm.eb.spread.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 按模板 id 读模板（eb_templateentity 的 data 为模板模型的序列化文本）：模板模型与模板编码；模板不存在时为 null
 */
public class TemplateModelHelper {

    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_templateentity", "number,data",
                new QFilter("id", "=", Long.valueOf(templateId)).toArray());
        if (row == null) {
            return null;
        }
        String data = row.getString("data");
        return Pair.of(StringUtils.isEmpty(data) ? null : FixtemplateSerializerUtil.read(data), row.getString("number"));
    }
}
