package kd.epm.eb.formplugin.memberf7.newf7.face;

/**
 * 列表 F7 已选数据的缓存（选中的行在翻页、切换树节点后保留）。
 */
public interface ISelectedF7Cache {
}
