// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeCheckEvent: a tree node was checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
    }
}
