package kd.epm.eb.formplugin.analyze.command;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 刷新取值单元格：按行成员、列成员、分析列的成员与页面维度成员，从多维库取数，按数据单位换算后填入表格。
 * 已取过数的行记在页面缓存中，不再重取；插入、删除行后随之移动。
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand {

    private static final String CACHE_REFRESHED_ROWS = "diff_refreshed_rows";
    private static final String CACHE_LAST_VIEW_AREA = "diff_last_view_area";

    private int startRow;
    private int endRow;
    private DiffAnalyzeScheme scheme;
    private IDiffAnalyzeSpreadManager spreadManager;
    /** 是否把本次的区域记为最近查看的区域 */
    private boolean recordViewArea = true;

    /** 只用于已取数行的记录 */
    public RefreshCellDataCommand(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getPageCache();
    }

    /** 刷新 startRow 到 endRow（不含）行 */
    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme scheme,
                                  IDiffAnalyzeSpreadManager spreadManager) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.scheme = scheme;
        this.spreadManager = spreadManager;
    }

    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme scheme,
                                  IDiffAnalyzeSpreadManager spreadManager, boolean recordViewArea) {
        this(startRow, endRow, scheme, spreadManager);
        this.recordViewArea = recordViewArea;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        Set<Integer> refreshed = getRefreshedRows();
        List<ECell> cells = new ArrayList<>(16);
        int end = Math.min(endRow, sheet.getRealMaxRows());
        int cnt = scheme.getAnalyzeColumns().size();
        BigDecimal divisor = BigDecimal.TEN.pow(unitPower(spreadManager.getDataUnit()));
        for (int r = Math.max(startRow, spreadManager.getValueRowStart()); r < end; r++) {
            if (refreshed.contains(r) || r >= spreadManager.getRowCellDimMembers().size()
                    || spreadManager.getRowCellDimMembers().get(r) == null) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, Collection<String>> members = new HashMap<>(16);
                scheme.getPageMembers().forEach((dim, mem) -> members.put(dim, Collections.singleton(mem)));
                scheme.getAnalyzeColumns().get((c - 1) % cnt).getMembers()
                        .forEach((dim, mem) -> members.put(dim, Collections.singleton(mem)));
                putMembers(members, spreadManager.getColpartitionDimMemsByCol(c));
                putMembers(members, spreadManager.getRowpartitionDimMemsByRow(r));
                BigDecimal sum = null;
                for (BGCell cell : ShrekOlapServiceHelper.queryData(spreadManager.getModelid(),
                        spreadManager.getDatasetid(), members)) {
                    if (cell.getValue() instanceof Number) {
                        sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(cell.getValue().toString()));
                    }
                }
                ECell cell = sheet.getECell(r, c);
                cell.setValue(sum == null ? null : sum.divide(divisor, 2, RoundingMode.HALF_UP));
                cells.add(cell);
            }
            refreshed.add(r);
        }
        pageCache.put(CACHE_REFRESHED_ROWS, JSON.toJSONString(refreshed));
        if (recordViewArea) {
            pageCache.put(CACHE_LAST_VIEW_AREA, JSON.toJSONString(new int[]{startRow, endRow, 0, sheet.getRealMaxCols()}));
        }
        if (!cells.isEmpty()) {
            formPlugin.getspreadContainer().updateCellValue2(cells);
        }
    }

    private static void putMembers(Map<String, Collection<String>> members, Map<String, CellDimMember> dimMembers) {
        dimMembers.forEach((dim, member) -> members.put(dim, Collections.singleton(member.getMemNumber())));
    }

    /** 数据单位 0 元、1 千元、2 万元、3 百万元、4 亿元 对应的 10 的幂 */
    private static int unitPower(String dataUnit) {
        int[] powers = {0, 3, 4, 6, 8};
        int unit = dataUnit == null || dataUnit.isEmpty() ? 0 : Integer.parseInt(dataUnit);
        return powers[unit];
    }

    private Set<Integer> getRefreshedRows() {
        String rows = pageCache.get(CACHE_REFRESHED_ROWS);
        return rows == null ? new TreeSet<>() : new TreeSet<>(JSON.parseArray(rows, Integer.class));
    }

    /**
     * 在 row 行后插入（insert）或删除了 row+1 到 endRow 行：其后已取数的行随之移动，删除的行不再记录
     */
    public void renewRefreshedRows(int row, int endRow, boolean insert) {
        int shift = endRow - row;
        Set<Integer> renewed = new TreeSet<>();
        for (Integer r : getRefreshedRows()) {
            if (r <= row) {
                renewed.add(r);
            } else if (insert) {
                renewed.add(r + shift);
            } else if (r > endRow) {
                renewed.add(r - shift);
            }
        }
        pageCache.put(CACHE_REFRESHED_ROWS, JSON.toJSONString(renewed));
    }

    /** 清除已取数行的记录（整表重新取数） */
    public void removeRefreshRows() {
        pageCache.remove(CACHE_REFRESHED_ROWS);
    }

    /** 最近查看（刷新）的区域，没有时为 null */
    public OlapQuerySync.ViewArea getLastViewArea() {
        String area = pageCache.get(CACHE_LAST_VIEW_AREA);
        if (area == null) {
            return null;
        }
        List<Integer> a = JSON.parseArray(area, Integer.class);
        return new OlapQuerySync.ViewArea(a.get(0), a.get(1), a.get(2), a.get(3));
    }
}
