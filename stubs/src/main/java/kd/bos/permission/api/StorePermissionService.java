// Part of the stand-in for the Cosmic platform's permission service: a user's functional permission on an entity is
// limited to given dimension objects only where the store's "perm_userdimobj" has rows for (user, app, entitynum,
// permitem); each row names one dimension object ("dimobj" id). Without such rows the user has all of them (the
// permission is not restricted).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class StorePermissionService implements PermissionService {

    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        boolean restricted = false;
        for (DynamicObject row : EntityStore.rows("perm_userdimobj")) {
            if (row.getLong("user") == userId && appId.equals(row.getString("app"))
                    && entityNum.equals(row.getString("entitynum")) && permItemId.equals(row.getString("permitem"))) {
                restricted = true;
                ids.add(row.getLong("dimobj"));
            }
        }
        return new HasPermDimObjResult(!restricted, ids);
    }
}
