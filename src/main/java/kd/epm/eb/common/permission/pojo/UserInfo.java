package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 权限分配对象：用户（bos_user）或用户组（bos_usergroup）
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final boolean userGroup;

    public UserInfo(long id, String number, String name, boolean userGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.userGroup = userGroup;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isUserGroup() {
        return userGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        return id == other.id && userGroup == other.userGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userGroup);
    }
}
