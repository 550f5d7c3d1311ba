package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;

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
        invoke("hideContextMenuItems", keys(hideItems), keys(showItems));
    }

    private static List<String> keys(List<ContextMenuItemsEnum> items) {
        List<String> keys = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (ContextMenuItemsEnum item : items) {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    private void invoke(String method, Object... args) {
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.preInvokeControlMethod(spreadKey, method, args);
    }
}
