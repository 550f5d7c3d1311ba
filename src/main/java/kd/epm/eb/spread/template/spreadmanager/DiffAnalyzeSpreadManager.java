package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.DrillTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 差异分析表格：第 0 行为列维度成员（每个成员占方案分析列数个列，合并），第 1 行为分析列名，第 0 列为行维度成员，其余为取值。
 * 没有列维度时只有分析列名一行表头。
 */
public class DiffAnalyzeSpreadManager implements IDiffAnalyzeSpreadManager {

    private static final long serialVersionUID = 1L;

    private final Long modelid;
    private final Long datasetid;
    private final EBook ebook;
    private final List<DiffCellDimMember> rowCellDimMembers = new ArrayList<>(16);
    private final List<DiffCellDimMember> colCellDimMembers = new ArrayList<>(16);
    private final Map<String, Long> dimemsionViews = new HashMap<>(8);
    private final Dimension colDimension;
    private DiffAnalyzeScheme diffAnalyzeScheme;
    private String dataUnit;
    private boolean hideEmptyRows;
    private final int memberDisplayType = MemberDisplayTypeEnum.NAME.getIndex();
    private transient IModelCacheHelper modelCacheHelper;
    private transient IMemberPermCache memberPerm;

    public DiffAnalyzeSpreadManager(Long modelid, Long datasetid, Dimension colDimension, DiffAnalyzeScheme scheme) {
        this.modelid = modelid;
        this.datasetid = datasetid;
        this.colDimension = colDimension;
        this.diffAnalyzeScheme = scheme;
        this.ebook = new EBook("Sheet1", getValueRowStart());
        for (int r = 0; r < getValueRowStart(); r++) {
            rowCellDimMembers.add(null);
        }
        buildReportColPartition();
    }

    @Override
    public void buildReportColPartition() {
        ISheet sheet = ebook.getSheet(0);
        int cnt = diffAnalyzeScheme.getAnalyzeColumns().size();
        List<Member> members = colDimension == null ? Collections.singletonList(null) : colDimension.getMembers();
        colCellDimMembers.clear();
        colCellDimMembers.add(null);
        int col = 1;
        for (Member member : members) {
            DiffCellDimMember cellDimMember = member == null ? null : new DiffCellDimMember(colDimension.getNumber(),
                    member.getNumber(), member.isLeaf(), DrillTypeEnum.NONE.getIndex(), 0, null, null);
            if (member != null) {
                setMemberCell(sheet.getECell(0, col), colDimension.getNumber(), member.getNumber(), member.getName(), 0);
                sheet.getECell(0, col).setSpanInfo(new ESpanInfo(0, col, 1, cnt));
            }
            for (DiffAnalyzeScheme.DiffAnalyzeColumn column : diffAnalyzeScheme.getAnalyzeColumns()) {
                sheet.getECell(getValueRowStart() - 1, col++).setValue(column.getName());
                colCellDimMembers.add(cellDimMember);
            }
        }
    }

    /** 成员单元格：显示名称，带维度、成员编码、名称，缩进为层次 */
    public static void setMemberCell(ECell cell, String dimNumber, String memNumber, String name, int indent) {
        cell.setValue(name);
        cell.setUserObject("dimnumber", dimNumber);
        cell.setUserObject("memnumber", memNumber);
        cell.setUserObject("name", name);
        cell.setTextIndent(indent);
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        return null;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return dimMembers(row < rowCellDimMembers.size() ? rowCellDimMembers.get(row) : null);
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return dimMembers(col < colCellDimMembers.size() ? colCellDimMembers.get(col) : null);
    }

    /** 成员及其钻取来源的各维度成员 */
    private static Map<String, CellDimMember> dimMembers(DiffCellDimMember member) {
        Map<String, CellDimMember> map = new HashMap<>(4);
        for (DiffCellDimMember m = member; m != null; m = m.getUpperDimParent()) {
            map.putIfAbsent(m.getDimNumber(), m);
        }
        return map;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public EBook getEbook() {
        return ebook;
    }

    @Override
    public List<DiffCellDimMember> getRowCellDimMembers() {
        return rowCellDimMembers;
    }

    @Override
    public List<DiffCellDimMember> getColCellDimMembers() {
        return colCellDimMembers;
    }

    @Override
    public DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return diffAnalyzeScheme;
    }

    @Override
    public void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme) {
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    public Dimension getColDimension() {
        return colDimension;
    }

    @Override
    public String getDataUnit() {
        return dataUnit;
    }

    @Override
    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    @Override
    public boolean isHideEmptyRows() {
        return hideEmptyRows;
    }

    @Override
    public void setHideEmptyRows(boolean hideEmptyRows) {
        this.hideEmptyRows = hideEmptyRows;
    }

    @Override
    public int getValueRowStart() {
        return colDimension == null ? 1 : 2;
    }

    @Override
    public int getValueRowEnd() {
        return ebook.getSheet(0).getRealMaxRows();
    }

    @Override
    public int getMemberDisplayType() {
        return memberDisplayType;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }
}
