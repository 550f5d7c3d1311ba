// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeQueryListener: asked for a node's children on expand.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
