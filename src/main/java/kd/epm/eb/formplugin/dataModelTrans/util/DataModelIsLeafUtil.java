package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按成员的上下级重算明细标识（isleaf）：没有下级的成员为明细
 */
public class DataModelIsLeafUtil {

    private DataModelIsLeafUtil() {
    }

    /** 体系各维度的成员；withView 时视图成员（eb_viewmember）也重算 */
    public static void repairDimMemberLeafStatus(Long modelId, boolean withView) {
        Set<String> entities = DataModelCommon.getInstance().getMemberEntities(modelId);
        if (withView) {
            entities.add("eb_viewmember");
        }
        for (String entity : entities) {
            DynamicObject[] members = BusinessDataServiceHelper.load(entity, "id,parent,isleaf",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            Set<Long> parents = new HashSet<>();
            for (DynamicObject member : members) {
                parents.add(member.getLong("parent"));
            }
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject member : members) {
                boolean leaf = !parents.contains(member.getLong("id"));
                if (member.getBoolean("isleaf") != leaf) {
                    member.set("isleaf", leaf);
                    changed.add(member);
                }
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
