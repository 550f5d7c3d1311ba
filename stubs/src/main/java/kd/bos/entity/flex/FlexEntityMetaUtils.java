// Stand-in for the Cosmic platform's kd.bos.entity.flex.FlexEntityMetaUtils: the dimensions of a flexible field type
// are the stored rows of entity "bos_flexproperty" (flexid, number, name, valuesource), in store order.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class FlexEntityMetaUtils {

    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        List<FlexProperty> list = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("bos_flexproperty")) {
            if (row.getLong("flexid") == flexTypeId) {
                list.add(new FlexProperty(row.getString("number"), row.getString("name"), row.getString("valuesource")));
            }
        }
        return list;
    }
}
