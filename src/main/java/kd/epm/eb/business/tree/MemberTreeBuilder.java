package kd.epm.eb.business.tree;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * 成员树：成员 F7 的树控件注册节点事件（单击、勾选、展开时逐级加载下级）。
 */
public class MemberTreeBuilder {

    private MemberTreeBuilder() {
    }

    public static void registerNodeListener(TreeView treeView, TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(TreeView treeView, TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public static void registerQueryListener(TreeView treeView, TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }
}
