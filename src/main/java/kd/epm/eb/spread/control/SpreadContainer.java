package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 页面上的表格控件：把对表格的操作（锁定工作表、右键菜单等）作为控件方法调用发给前端。
 */
public class SpreadContainer {

    private final IFormView view;

    private final String spreadKey;

    public SpreadContainer(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /** 锁定工作表（只读） */
    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", sheetNames);
    }

    /** 隐藏右键菜单项 hideItems，显示 showItems（可为空） */
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
        invoke("hideContextMenuItems", keys(hideItems, ContextMenuItemsEnum::getKey), keys(showItems, ContextMenuItemsEnum::getKey));
    }

    /** 用整表内容（base64 + gzip 后的 JSON）重建表格 */
    public void rebuildSpread(String data) {
        invokeJson("rebuildSpread", data);
    }

    /** 删除行、列（下标从大到小，可为 null） */
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        invokeJson("deleteRowCol", rows, cols);
    }

    /** 在 row 下插入 count 行；copyStyle 时沿用 row 的样式 */
    public void insertRowsBelow(int row, int count, boolean copyStyle) {
        invokeJson("insertRowsBelow", row, count, copyStyle);
    }

    /** 在 col 后插入 count 列；copyStyle 时沿用 col 的样式 */
    public void insertColsAfter(int col, int count, boolean copyStyle) {
        invokeJson("insertColsAfter", col, count, copyStyle);
    }

    /** 隐藏（hidden）或显示行 */
    public void setRowsHidden(List<Integer> rows, boolean hidden) {
        invokeJson("setRowsHidden", rows, hidden);
    }

    /** 更新单元格的值与缩进 */
    public void updateCellValue2(List<ECell> cells) {
        List<Map<String, Object>> data = new ArrayList<>(cells.size());
        cells.forEach(cell -> data.add(cell.toClient()));
        invokeJson("updateCellValue2", data);
    }

    /** 清除行 row 起 count 行、列 colStart 到 colEnd（不含）的单元格标记 */
    public void clearRowCellTags3(int row, int count, int colStart, int colEnd) {
        invokeJson("clearRowCellTags3", row, count, colStart, colEnd);
    }

    public void setCellStyle(List<AreasStyle> styles) {
        invokeJson("setCellStyle", styles);
    }

    public void setSpan(List<CellArea> areas) {
        invokeJson("setSpan", areas);
    }

    public void setGroupColNode(List<CellGroupNodeInfo> nodes) {
        invokeJson("setGroupColNode", nodes);
    }

    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        invokeJson("frozenSheet", frozenInfo);
    }

    public void setColumnsWidth(List<Integer> cols, int width) {
        invokeJson("setColumnsWidth", cols, width);
    }

    public void closeToolbar() {
        invokeJson("closeToolbar");
    }

    /** 锁定（不可用）工具栏按钮 lockItems，解锁 unlockItems */
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
        invokeJson("lockToolbarItems", keys(lockItems, ToolBarItemsEnum::getKey), keys(unlockItems, ToolBarItemsEnum::getKey));
    }

    /** 加右键菜单项 name（显示 text），可有子菜单项（name、text） */
    public void addContextMenuItems(String name, String text, List<Map<String, Object>> subMenus,
                                    ContextMenuWorkArea workArea) {
        invokeJson("addContextMenuItems", name, text, subMenus, workArea);
    }

    public void addContextMenuItems(String name, String text, ContextMenuWorkArea workArea) {
        addContextMenuItems(name, text, null, workArea);
    }

    public void deleteContextMenuItems(String name) {
        invokeJson("deleteContextMenuItems", name);
    }

    /** 隐藏 hideItems、显示 showItems（自定义菜单项及其子项） */
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
        invokeJson("hideShowContextMenuItems", hideItems, showItems);
    }

    private void invokeJson(String method, Object... args) {
        Object[] json = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            json[i] = JSON.toJSONString(args[i]);
        }
        invoke(method, json);
    }

    private static <T> List<String> keys(List<T> items, Function<T, String> key) {
        List<String> keys = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (T item : items) {
                keys.add(key.apply(item));
            }
        }
        return keys;
    }

    private void invoke(String method, Object... args) {
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.preInvokeControlMethod(spreadKey, method, args);
    }
}
