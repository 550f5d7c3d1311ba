// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeCheckListener: listens to tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
