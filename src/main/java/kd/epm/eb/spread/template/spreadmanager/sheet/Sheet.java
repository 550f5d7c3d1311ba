package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作表：行的列表，每行为列到单元格；取值区域从 valueAreaRowStart 行、第 1 列起
 */
public class Sheet implements ISheet {

    private static final long serialVersionUID = 1L;

    private final String sheetName;
    private final List<Map<Integer, ECell>> rows = new ArrayList<>(16);
    private final int valueAreaRowStart;
    private int realMaxCols;

    public Sheet(String sheetName, int valueAreaRowStart) {
        this.sheetName = sheetName;
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public ECell getECell(int row, int col) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>(8));
        }
        realMaxCols = Math.max(realMaxCols, col + 1);
        return rows.get(row).computeIfAbsent(col, c -> new ECell(row, c));
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(col);
    }

    @Override
    public void insertRows(int row, int count) {
        for (int i = 0; i < count; i++) {
            rows.add(Math.min(row, rows.size()), new LinkedHashMap<>(8));
        }
        renumber();
    }

    @Override
    public void insertColumns(int col, int count) {
        for (int r = 0; r < rows.size(); r++) {
            Map<Integer, ECell> shifted = new LinkedHashMap<>(8);
            for (Map.Entry<Integer, ECell> e : rows.get(r).entrySet()) {
                shifted.put(e.getKey() < col ? e.getKey() : e.getKey() + count, e.getValue());
            }
            rows.set(r, shifted);
        }
        realMaxCols += count;
        renumber();
    }

    @Override
    public void delRow(int row) {
        if (row < rows.size()) {
            rows.remove(row);
            renumber();
        }
    }

    @Override
    public void delColumn(int col) {
        for (int r = 0; r < rows.size(); r++) {
            Map<Integer, ECell> shifted = new LinkedHashMap<>(8);
            for (Map.Entry<Integer, ECell> e : rows.get(r).entrySet()) {
                if (e.getKey() != col) {
                    shifted.put(e.getKey() < col ? e.getKey() : e.getKey() - 1, e.getValue());
                }
            }
            rows.set(r, shifted);
        }
        realMaxCols = Math.max(0, realMaxCols - 1);
        renumber();
    }

    private void renumber() {
        for (int r = 0; r < rows.size(); r++) {
            for (Map.Entry<Integer, ECell> e : rows.get(r).entrySet()) {
                e.getValue().moveTo(r, e.getKey());
            }
        }
    }

    @Override
    public int getRealMaxRows() {
        return rows.size();
    }

    @Override
    public int getRealMaxCols() {
        return realMaxCols;
    }

    @Override
    public void resetRealMaxCols() {
        realMaxCols = 0;
        for (Map<Integer, ECell> row : rows) {
            for (Integer col : row.keySet()) {
                realMaxCols = Math.max(realMaxCols, col + 1);
            }
        }
    }

    @Override
    public int getMaxColumnCount() {
        return realMaxCols;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return 1;
    }

    /** 各行的单元格（发给前端） */
    List<List<Map<String, Object>>> toClient() {
        List<List<Map<String, Object>>> data = new ArrayList<>(rows.size());
        for (Map<Integer, ECell> row : rows) {
            List<Map<String, Object>> cells = new ArrayList<>(row.size());
            row.values().forEach(cell -> cells.add(cell.toClient()));
            data.add(cells);
        }
        return data;
    }
}
