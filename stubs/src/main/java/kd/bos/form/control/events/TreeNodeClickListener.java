// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeClickListener: listens to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
