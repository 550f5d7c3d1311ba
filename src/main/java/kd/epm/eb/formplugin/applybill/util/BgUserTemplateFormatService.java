package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;

/**
 * 用户对申报模板列的格式（隐藏、冻结），按用户、体系、模板保存在 eb_usertemplateformat，列格式为 JSON
 */
public class BgUserTemplateFormatService {

    private static final String ENTITY = "eb_usertemplateformat";

    private static final BgUserTemplateFormatService INSTANCE = new BgUserTemplateFormatService();

    public static BgUserTemplateFormatService getInstance() {
        return INSTANCE;
    }

    /** 当前用户在模板上的列格式：列标识 -> 格式 */
    public Map<String, FormatColumn> getSingleTemplateColumnsFormat(Long templateId, Long modelId) {
        Map<String, FormatColumn> formats = new HashMap<>(16);
        DynamicObject row = load(modelId, templateId);
        if (row != null) {
            for (FormatColumn column : JSON.parseArray(row.getString("format"), FormatColumn.class)) {
                formats.put(column.getKey(), column);
            }
        }
        return formats;
    }

    /** 保存格式设置页的分录（columnkey、columnname、hide、freeze） */
    public void saveFormat(DynamicObjectCollection rows, Long modelId, Long templateId) {
        List<FormatColumn> formats = new ArrayList<>(rows.size());
        for (DynamicObject entry : rows) {
            FormatColumn column = new FormatColumn();
            column.setKey(entry.getString("columnkey"));
            column.setTitle(entry.getString("columnname"));
            column.setVisible(!entry.getBoolean("hide"));
            column.setFreeze(entry.getBoolean("freeze"));
            formats.add(column);
        }
        DynamicObject row = load(modelId, templateId);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", UserServiceHelper.getCurrentUserId());
            row.set("model", modelId);
            row.set("template", templateId);
        }
        row.set("format", JSON.toJSONString(formats));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject load(Long modelId, Long templateId) {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        filter.and("model", "=", modelId);
        filter.and("template", "=", templateId);
        return BusinessDataServiceHelper.loadSingle(ENTITY, "user,model,template,format", filter.toArray());
    }
}
