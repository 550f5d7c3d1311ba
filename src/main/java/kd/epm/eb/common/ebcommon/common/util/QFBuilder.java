package kd.epm.eb.common.ebcommon.common.util;

/**
 * 过滤条件的构造器，与 kd.epm.eb.common.utils.QFBuilder 相同（旧包名的用户用此名）
 */
public class QFBuilder extends kd.epm.eb.common.utils.QFBuilder {
}
