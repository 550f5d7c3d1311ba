package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;

/**
 * 数据锁定校验器：单元格（维度编码 -> 成员编码）是否被锁定
 */
public interface IDataLockChecker {

    boolean isLocked(Map<String, String> cell);
}
