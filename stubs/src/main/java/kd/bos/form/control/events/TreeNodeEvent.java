// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeEvent: a tree node was clicked or expanded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private final Object nodeId;
    private boolean cancel;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Cancelling a node click keeps the focus on the node that had it. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
