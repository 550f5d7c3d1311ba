/*
 * Feeds a mobile tree-list F7 from a tree passed as JSON in the "tree" show parameter.
 * getChildrenTreeNode picks the nodes to show, which are the root's children, the children of a
 * given node id, or nodes matching a search text, and returns them as one page with a parent node.
 * packageData turns such a map into client rows and, when asked, adds a config block with list
 * settings and the rows already selected. Each row is a map with id, mt, hp, hc and ca keys.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.MobileTreeListPlugin;
import kd.bos.list.MobileTreeList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class MobReportSingleF7Plugin extends MobileTreeListPlugin {

    public static final String FORM_ID = "mob_report_singlef7";


    @Override
    public Map<String, Object> packageData(Map<String, Object> map, boolean isContainConfig, boolean isNeedParent) {
        MobileTreeList mobiletreeList = (MobileTreeList) getControl("mobiletreelistap");
        List<TreeNode> children = (List) map.get("children");
        TreeNode parentNode = (TreeNode) map.get("parentNode");
        Map<String, Object> listData = new HashMap();
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), mobiletreeList.getKey());
        // A map without "children", such as the empty one getChildrenTreeNode returns when no tree
        // is passed, yields an empty response.
        if (children == null) {
            return new HashMap<>();
        } else {
            List<Map<String, Object>> childrenDatas = this.getRowDatas(children, (List) null);
            // With a parent node and isNeedParent, the rows are nested under a row for the parent,
            // whose hp is true when its parent id is not an empty string and whose hc and ca come
            // from the node. Otherwise the rows are sent flat.
            if (parentNode != null && isNeedParent) {
                Map<String, Object> data = new HashMap<>();

                data.put("id", parentNode.getId());
                data.put("mt", parentNode.getText());
                data.put("hp", !"".equals(parentNode.getParentid()));
                data.put("hc", !parentNode.isLeaf());
                data.put("ca", parentNode.isCheckable());
                data.put("children", childrenDatas);
                listData.put("data", data);
            } else {
                listData.put("data", childrenDatas);
            }

            // pageIndex and total must be present, because their string forms are parsed and a
            // missing key throws NullPointerException.
            int pageIndex = Integer.parseInt(map.get("pageIndex").toString());
            int dataCount = Integer.parseInt(map.get("total").toString());
            IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
            int first_pagerow = 0;
            // The first page size is read from the view's page cache under the page id plus the
            // list's first-page key; when absent it counts as 0.
            if (cache.get(this.getView().getPageId() + mobiletreeList.getFirstPageKey()) != null) {
                first_pagerow = Integer.parseInt(cache.get(this.getView().getPageId() + mobiletreeList.getFirstPageKey()));
            }
            // hasMore compares the rows counted so far with total, e.g. a first page of 20,
            // pageIndex 2 and a page size of 20 give 40, which is below a total of 45, so hasMore
            // is true.
            listData.put("hasMore", first_pagerow + (pageIndex - 1) * mobiletreeList.getPageRow() < dataCount);
            listData.put("pageIndex", pageIndex);
            if (isContainConfig) {
                Map<String, Object> configMap = new HashMap();
                List<Object> pkIds = new ArrayList<>();
                // Primary keys of the rows already selected in the list show parameter, kept in
                // their order.
                Iterator selectedRowIterator = mobiletreeList.getListShowParameter().getListSelectedRowCollection().iterator();

                while (selectedRowIterator.hasNext()) {
                    ListSelectedRow listSelectedRow = (ListSelectedRow) selectedRowIterator.next();
                    pkIds.add(listSelectedRow.getPrimaryKeyValue());
                }

                configMap.put("isMust", mobiletreeList.getListShowParameter().isMustInput());
                configMap.put("isMulti", mobiletreeList.isMulti());
                configMap.put("title", new LocaleString(this.getView().getFormShowParameter().getCaption()));
                // Selected ids are looked up under parentNode. When none resolve, "selected" is
                // sent as an empty list; when there are no ids or no parent, it is left out.
                Map<String, Object> selectData = this.getSelectData(pkIds, parentNode);
                if (selectData.size() > 0) {
                    configMap.put("selected", this.getRowDatas((List) selectData.get("children"), pkIds));
                }

                configMap.put("onlyEndNode", mobiletreeList.isOnlySelectLeaf());
                configMap.put("sft", mobiletreeList.isShowFrequent());
                listData.put("config", configMap);
                return listData;
            } else {
                return listData;
            }
        }
    }

    /**
     * Looks each id up in the subtree of treeNode with getTreeNode. Ids that are not found add
     * null entries, which getRowDatas removes later, and without ids or node the map returned is
     * empty.
     */
    private Map<String, Object> getSelectData(List<Object> pkIds, TreeNode treeNode) {
        Map<String, Object> map = new HashMap();
        List<TreeNode> children = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(pkIds) && treeNode != null) {
            Iterator pkIdIterator = pkIds.iterator();

            while (pkIdIterator.hasNext()) {
                Object pkId = pkIdIterator.next();
                TreeNode treeNode1 = treeNode.getTreeNode(String.valueOf(pkId));
                children.add(treeNode1);
            }

            map.put("children", children);
            return map;
        } else {
            return map;
        }
    }

    /**
     * Removes null nodes from the given list in place. With ids, rows follow the id order and ids
     * without a matching node are skipped, while duplicate node ids make Collectors.toMap throw
     * IllegalStateException. Without ids, rows follow the node order.
     */
    private List<Map<String, Object>> getRowDatas(List<TreeNode> children, List<Object> pkIds) {
        List<Map<String, Object>> rowdatas = new ArrayList<>(10);
        children.removeAll(Collections.singleton(null));
        if (CollectionUtils.isEmpty(children)) {
            return rowdatas;
        } else {
            if (pkIds != null && !pkIds.isEmpty()) {
                Map<String, TreeNode> treeNodeMap = children.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity()));
                Iterator pkIdIterator = pkIds.iterator();

                while (pkIdIterator.hasNext()) {
                    Object pkId = pkIdIterator.next();
                    this.addRowData(rowdatas, treeNodeMap.get(pkId.toString()));
                }
            } else {
                Iterator nodeIterator = children.iterator();

                while (nodeIterator.hasNext()) {
                    TreeNode node = (TreeNode) nodeIterator.next();
                    this.addRowData(rowdatas, node);
                }
            }

            return rowdatas;
        }
    }

    /**
     * A null node adds no row. ca is always true, and hc is true only when the node has children,
     * so a leaf gives false.
     */
    private void addRowData(List<Map<String, Object>> rowdatas, TreeNode node) {
        if (node != null) {
            Map<String, Object> data = new HashMap<>();

            data.put("id", node.getId());
            data.put("mt", node.getText());
            data.put("hp", !"".equals(node.getParentid()));
            List<TreeNode> children = node.getChildren();
            data.put("hc", CollectionUtils.isNotEmpty(children));
            data.put("ca", true);
            rowdatas.add(data);
        }
    }

    /**
     * Parses the whole tree from the "tree" show parameter on every call, so each call works on a
     * fresh copy. The result is always page 0 with total equal to the node count, so all matches
     * arrive in one page.
     */
    public Map<String, Object> getChildrenTreeNode(QFilter qFilter, int start, int limit, String currentid, boolean isOnlySelectLeaf) {
        Map<String, Object> map = new HashMap();
        Object tree = this.getView().getFormShowParameter().getCustomParam("tree");
        TreeNode parentNode = null;
        if (tree != null) {
            TreeNode treeNode = (TreeNode) SerializationUtils.fromJsonString(tree.toString(), TreeNode.class);
            List<TreeNode> childrenList = new ArrayList<>();
            if (qFilter != null) {
                List<TreeNode> hitNode = new ArrayList<>(16);
                Object value = qFilter.getValue();
                if (value != null) {
                    String valueStr = value.toString();
                    // The filter value is split at "#" and only the second part is searched, e.g.
                    // "name#cash" searches "cash". A value without "#" finds nothing, so no
                    // children and no parent are returned.
                    String[] split = valueStr.split("#");
                    if (split.length > 1) {
                        treeNode.getTreeNodeListByText(hitNode, split[1], 999);
                    }

                    if (hitNode.size() > 0) {
                        childrenList.addAll(hitNode);
                        // On a hit, a copy of the root stands as the parent of the matched nodes.
                        parentNode = this.buildTreeNode(treeNode);
                    }
                }
            } else if ("0".equals(currentid)) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null) {
                    for (TreeNode child : children) {
                        TreeNode node = this.buildTreeNode(child);
                        childrenList.add(node);
                    }

                    parentNode = this.buildTreeNode(treeNode);
                    parentNode.setChildren(treeNode.getChildren());
                }
            } else {
                // Any other id shows that node's children with the node itself as parent. An
                // unknown id, or a node with null children, leaves the list empty and the parent
                // null.
                Map<String, Object> childById = getChildById(currentid, treeNode);
                if (childById != null && childById.size() > 0) {
                    if (childById.get("children") != null) {
                        childrenList.addAll((List) childById.get("children"));
                        parentNode = (TreeNode) childById.get("parentNode");
                    }
                }
            }

            map.put("children", childrenList);
            map.put("pageIndex", 0);
            map.put("total", childrenList.size());
            map.put("parentNode", parentNode);
            return map;
        } else {
            return map;
        }
    }

    private Map<String, Object> getChildById(String id, TreeNode treeNode) {
        TreeNode temp = treeNode.getTreeNode(id);
        if (temp != null) {
            Map<String, Object> result = new HashMap<>(16);
            result.put("parentNode", temp);
            result.put("children", temp.getChildren());
            return result;
        }
        return null;
    }

    /**
     * Shallow copy that keeps the id, text, parent id, long number, leaf flag and the same
     * children list, and always marks the copy checkable.
     */
    @NotNull
    private TreeNode buildTreeNode(TreeNode child) {
        TreeNode node = new TreeNode();
        node.setId(child.getId());
        String name = child.getText();
        node.setText(name);
        node.setParentid(child.getParentid());
        node.setLongNumber(child.getLongNumber());
        node.setChildren(child.getChildren());
        node.setLeaf(child.isLeaf());
        node.setCheckable(true);
        return node;
    }
}
