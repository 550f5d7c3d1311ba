package kd.epm.eb.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 右键菜单项及其子菜单项
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<MenuItem> subMenuItems = new ArrayList<>(4);

    public MenuItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<MenuItem> getSubMenuItems() {
        return subMenuItems;
    }

    public void addSubMenuItem(MenuItem item) {
        subMenuItems.add(item);
    }
}
