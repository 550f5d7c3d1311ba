// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.util.PermTreeUtil: an app's menu is the store's
// "bos_devportal_appmenu" rows (bizappid, formnumber, seq), in seq order.
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.store.EntityStore;

public class PermTreeUtil {

    public static List<AppMenuElement> getSortedMenuList(String appId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("bos_devportal_appmenu")) {
            if (appId.equals(row.getString("bizappid"))) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        List<AppMenuElement> menus = new ArrayList<>();
        for (DynamicObject row : rows) {
            menus.add(new AppMenuElement(row.getString("formnumber")));
        }
        return menus;
    }
}
