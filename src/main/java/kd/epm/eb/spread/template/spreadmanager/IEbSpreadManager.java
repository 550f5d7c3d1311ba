package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;

/**
 * 报表表格的管理者：单元格所在的数据区域、行列切片上的维度成员、各维度的视图。
 */
public interface IEbSpreadManager extends Serializable {

    /** 单元格所在的数据区域，不在数据区域时为 null */
    AreaInfo getAreaInfoByRowCol(int row, int col);

    /** 维度编码（或 维度编码_区域标识）到维度视图 id */
    Map<String, Long> getDimemsionViews();

    /** 行的行切片维度成员：维度编码到成员 */
    Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row);

    /** 列的列切片维度成员：维度编码到成员 */
    Map<String, CellDimMember> getColpartitionDimMemsByCol(int col);
}
