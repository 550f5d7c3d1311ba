// Stand-in for the consolidation product's (BCM: cloud fi, app bcm) BIModelService: the BCM models (bcm_model rows of
// the store) that the current user may use, by number, each with its name.
package kd.fi.bcm.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class BIModelServiceImpl {

    public Map<String, Object> getModels() {
        Map<String, Object> models = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "number,name", null)) {
            models.put(row.getString("number"), row.getString("name"));
        }
        return models;
    }
}
