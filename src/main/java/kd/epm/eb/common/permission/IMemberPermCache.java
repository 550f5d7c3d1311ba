package kd.epm.eb.common.permission;

/**
 * 当前用户在某体系、业务模型下的维度成员读权限
 */
public interface IMemberPermCache {

    /** 成员无读权限 */
    boolean isNoperm(String dimNumber, String memberNumber);
}
