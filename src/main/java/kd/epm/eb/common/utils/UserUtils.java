package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * 当前用户与用户组：用户 bos_user，用户组 bos_usergroup（parent 为上级组），组成员 bos_usergroupstaff（usergroup、user）
 */
public class UserUtils {

    private static final String USER = "bos_user";
    private static final String USER_GROUP = "bos_usergroup";
    private static final String USER_GROUP_STAFF = "bos_usergroupstaff";

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /** 用户的 id、编码、名称；用户不存在时为 null */
    public static UserInfo getUserInfo(Long userId) {
        if (IDUtils.isNull(userId)) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne(USER, "id,number,name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? null : new UserInfo(user.getLong("id"), user.getString("number"), user.getString("name"), false);
    }

    /**
     * 用户或用户组关联的全部用户组：用户所在的组及这些组的各级上级组；用户组的各级上级组
     */
    public static List<UserInfo> getAllRefUserGropInfo(long id) {
        Set<Long> groupIds = getAllRefUserGroupIds(id);
        if (groupIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<UserInfo> result = new ArrayList<>(groupIds.size());
        for (DynamicObject group : QueryServiceHelper.query(USER_GROUP, "id,number,name",
                new QFilter[]{new QFilter("id", "in", groupIds)}, "number")) {
            result.add(new UserInfo(group.getLong("id"), group.getString("number"), group.getString("name"), true));
        }
        return result;
    }

    /** 同 getAllRefUserGropInfo，只取用户组 id */
    public static Set<Long> getAllRefUserGroupIds(long id) {
        Map<Long, Long> parents = new LinkedHashMap<>(16);
        for (DynamicObject group : QueryServiceHelper.query(USER_GROUP, "id,parent", new QFilter[0])) {
            parents.put(group.getLong("id"), group.getLong("parent"));
        }
        if (parents.isEmpty()) {
            return Collections.emptySet();
        }
        Collection<Long> direct;
        if (parents.containsKey(id)) {
            direct = Collections.singletonList(parents.get(id));
        } else {
            direct = new ArrayList<>(4);
            for (DynamicObject staff : QueryServiceHelper.query(USER_GROUP_STAFF, "usergroup",
                    new QFilter[]{new QFilter("user", "=", id)})) {
                direct.add(staff.getLong("usergroup"));
            }
        }
        Set<Long> result = new LinkedHashSet<>(16);
        for (Long groupId : direct) {
            while (IDUtils.isNotEmptyLong(groupId) && parents.containsKey(groupId) && result.add(groupId)) {
                groupId = parents.get(groupId);
            }
        }
        return result;
    }
}
