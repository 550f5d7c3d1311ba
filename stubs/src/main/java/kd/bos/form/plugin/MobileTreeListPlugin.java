// Stand-in for the Cosmic platform's kd.bos.form.plugin.MobileTreeListPlugin: the plug-in of a mobile tree list (F7);
// getChildrenTreeNode gives a node's children, packageData packs a page of them for the client (none by default).
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class MobileTreeListPlugin extends AbstractFormPlugin {

    public Map<String, Object> getChildrenTreeNode(QFilter qFilter, int start, int limit, String currentid,
            boolean isOnlySelectLeaf) {
        return new HashMap<>();
    }

    public Map<String, Object> packageData(Map<String, Object> map, boolean isContainConfig, boolean isNeedParent) {
        return new HashMap<>();
    }
}
