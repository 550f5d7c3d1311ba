// Stand-in for the Cosmic platform's kd.bos.list.MobileTreeList: a mobile list shown as a tree (an F7 on a phone); its
// options come from the form's ListShowParameter; it pages by PAGE_ROW rows.
package kd.bos.list;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.MobileTreeListPlugin;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;

public class MobileTreeList extends Control {

    private static final int PAGE_ROW = 20;

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) view.getFormShowParameter();
    }

    public boolean isMulti() {
        return getListShowParameter().isMultiSelect();
    }

    /** The stand-in's mobile list has no leaf-only option: any node can be picked. */
    public boolean isOnlySelectLeaf() {
        return false;
    }

    /** The stand-in's mobile list keeps no frequently used values. */
    public boolean isShowFrequent() {
        return false;
    }

    public int getPageRow() {
        return PAGE_ROW;
    }

    /** Page-cache key (after the page id) of the row count of the first page. */
    public String getFirstPageKey() {
        return key + "_firstpagerow";
    }

    /** The client opens the node (0 = the root): each tree-list plug-in gives the node's children and packs them. */
    public void fireNodeLoad(String currentId) {
        for (IFormPlugin plugin : ((FormView) view).getPlugins()) {
            if (plugin instanceof MobileTreeListPlugin) {
                MobileTreeListPlugin treePlugin = (MobileTreeListPlugin) plugin;
                Map<String, Object> children = treePlugin.getChildrenTreeNode(null, 0, PAGE_ROW, currentId,
                        isOnlySelectLeaf());
                Map<String, Object> data = treePlugin.packageData(children, "0".equals(currentId), true);
                HostLog.print("list", key + " node " + currentId + ": " + JSON.toJSONString(data));
            }
        }
    }
}
