package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.sheet.EBook;

/**
 * 差异分析表格的管理者：工作簿，每行、每列上的维度成员，列维度，分析方案，数据单位与空行隐藏
 */
public interface IDiffAnalyzeSpreadManager extends IEbSpreadManager {

    Long getModelid();

    Long getDatasetid();

    EBook getEbook();

    /** 按表格行（列）下标的维度成员，表头行（取值列）为 null */
    List<DiffCellDimMember> getRowCellDimMembers();

    List<DiffCellDimMember> getColCellDimMembers();

    DiffAnalyzeScheme getDiffAnalyzeScheme();

    void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme);

    /** 列维度，没有列维度时为 null */
    Dimension getColDimension();

    /** 按列维度的成员与方案的分析列重建表头列 */
    void buildReportColPartition();

    String getDataUnit();

    void setDataUnit(String dataUnit);

    boolean isHideEmptyRows();

    void setHideEmptyRows(boolean hideEmptyRows);

    int getValueRowStart();

    int getValueRowEnd();

    int getMemberDisplayType();

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    void setMemberPerm(IMemberPermCache memberPerm);
}
