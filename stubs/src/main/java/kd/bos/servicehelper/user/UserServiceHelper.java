// Stand-in for the Cosmic platform's kd.bos.servicehelper.user.UserServiceHelper: users are the store's "bos_user" rows
// (id, number, name, username, phone, email, gender, picturefield, entryentity[dpt, position], ...); the current user is
// RequestContext's.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;
import kd.bos.url.UrlService;

public class UserServiceHelper {

    static final String USER = "bos_user";

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's row (a copy); a row with only the id when the store has no such user. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long id = getCurrentUserId();
        DynamicObject row = EntityStore.find(USER, id);
        if (row != null) {
            return EntityStore.copy(row);
        }
        DynamicObject user = new DynamicObject(EntityStore.type(USER));
        user.set("id", id);
        return user;
    }

    /** The users' values as maps (references as their ids), in the order of the ids; unknown ids are skipped. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject row = EntityStore.find(USER, id);
            if (row != null) {
                result.add(toMap(row));
            }
        }
        return result;
    }

    /** As get(), each map also holding "userID": the ids of the users returned, in the order of the maps. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> result = get(userIds);
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> m : result) {
            ids.add(((Number) m.get("id")).longValue());
        }
        for (Map<String, Object> m : result) {
            m.put("userID", ids);
        }
        return result;
    }

    /** Each user's picture (its "picturefield"), or the platform's default avatar when it has none. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> result = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject row = EntityStore.find(USER, id);
            String pic = row == null ? null : row.getString("picturefield");
            if (pic == null || pic.isEmpty()) {
                pic = "/images/pc/other/default_avatar.png";
            }
            result.put(id, fullPath && pic.startsWith("/") ? UrlService.getDomainContextUrl() + pic : pic);
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            map.put(e.getKey(), RowFilter.plain(e.getValue()));
        }
        return map;
    }
}
