// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.PackageDataEvent: a list row is packed for
// display; a plug-in may say which fields show no link.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
