package kd.epm.eb.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系权限的微服务（epm.eb.EPMPermissionService）：把体系授权给用户。用户在体系所属应用下对某表单、权限项的授权
 * 限于所列体系（perm_userdimobj）时，加上该体系；未受限的授权本已包含全部体系。
 */
public class EPMPermissionServiceImpl {

    private static final String USER_DIM_OBJ = "perm_userdimobj";

    public void addEPMPermByUsers(Long modelId, List<Long> userIds) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        String app = ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype")).getAppnum();
        Map<String, DynamicObject> limits = new LinkedHashMap<>(16);
        Set<String> granted = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(USER_DIM_OBJ, "user,app,entitynum,permitem,dimobj",
                new QFilter[]{new QFilter("user", "in", userIds), new QFilter("app", "=", app)})) {
            String key = row.getString("user") + "|" + row.getString("entitynum") + "|" + row.getString("permitem");
            limits.putIfAbsent(key, row);
            if (modelId.equals(row.getLong("dimobj"))) {
                granted.add(key);
            }
        }
        limits.keySet().removeAll(granted);
        List<DynamicObject> perms = new ArrayList<>(limits.size());
        for (DynamicObject limit : limits.values()) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(USER_DIM_OBJ);
            for (String field : new String[]{"user", "app", "entitynum", "permitem"}) {
                perm.set(field, limit.get(field));
            }
            perm.set("dimobj", modelId);
            perms.add(perm);
        }
        SaveServiceHelper.save(perms.toArray(new DynamicObject[0]));
    }
}
