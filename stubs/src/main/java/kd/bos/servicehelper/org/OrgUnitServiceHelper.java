// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: organisations are the store's
// "bos_org" rows (and administrative ones "bos_adminorg"): id, number, name, "parent" reference, "iscompany" flag.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class OrgUnitServiceHelper {

    /** The company an org belongs to: the org itself or its nearest parent marked "iscompany"; null if none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Set<Object> seen = new HashSet<>();
        DynamicObject org = findOrg(orgId);
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            DynamicObject parent = org.getDynamicObject("parent");
            org = parent == null ? null : findOrg(parent.getPkValue());
        }
        return null;
    }

    private static DynamicObject findOrg(Object id) {
        DynamicObject org = EntityStore.find("bos_org", id);
        return org != null ? org : EntityStore.find("bos_adminorg", id);
    }
}
