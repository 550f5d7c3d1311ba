package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 授权维度组合：名称与组合中的维度（按体系的维度顺序）
 */
public class PermDimGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<BasedataPojo> dimGroup;

    public PermDimGroup(String name, List<BasedataPojo> dimGroup) {
        this.name = name;
        this.dimGroup = dimGroup;
    }

    public String getName() {
        return name;
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public List<String> getDimNums() {
        List<String> nums = new ArrayList<>(dimGroup.size());
        for (BasedataPojo dim : dimGroup) {
            nums.add(dim.getNumber());
        }
        return nums;
    }
}
