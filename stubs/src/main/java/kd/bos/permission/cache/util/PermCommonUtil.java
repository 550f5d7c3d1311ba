// Stand-in for the Cosmic platform's kd.bos.permission.cache.util.PermCommonUtil. Read from the store: forms
// "bos_formmeta" (id, number, name, bizappid, entityid), permission dimensions "perm_dimension" (entitynum, dimtype) and
// the functional entity black list "perm_entityctrl" (entitynum, bizappid, dimtype, ifcontrol, stdform).
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class PermCommonUtil {

    public static void closeDataSet(DataSet ds) {
        if (ds != null) {
            ds.close();
        }
    }

    /** Entity (form) number to name. */
    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : EntityStore.rows("bos_formmeta")) {
            map.put(row.getString("number"), row.getString("name"));
        }
        return map;
    }

    /** Form number to the number of the entity it shows (the form's own number when it names none). */
    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : EntityStore.rows("bos_formmeta")) {
            String number = row.getString("number");
            if (formNums.contains(number)) {
                String entity = row.getString("entityid");
                map.put(number, entity == null || entity.isEmpty() ? number : entity);
            }
        }
        return map;
    }

    /** The permission dimension types an entity serves as (e.g. "bos_org" -> DIM_ORG). */
    public static String[] getSuitableDimType(String entityNum) {
        List<String> types = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("perm_dimension")) {
            if (entityNum.equals(row.getString("entitynum"))) {
                types.add(row.getString("dimtype"));
            }
        }
        return types.toArray(new String[0]);
    }

    /** Marks "false" (not controlled) each entity of the map controlled by another dimension type than this one. */
    public static void ifCtrlAndMatchDim(String dimType, Map<String, String> ifControlMap) {
        for (DynamicObject row : EntityStore.rows("perm_entityctrl")) {
            String ctrlDim = row.getString("dimtype");
            String entity = row.getString("entitynum");
            if (ifControlMap.containsKey(entity) && ctrlDim != null && !ctrlDim.isEmpty() && !ctrlDim.equals(dimType)) {
                ifControlMap.put(entity, "false");
            }
        }
    }
}
