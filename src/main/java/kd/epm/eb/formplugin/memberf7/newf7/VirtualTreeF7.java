/*
 * Shows a member tree in the "lefttree" control through VirtualTreeBuilder, loads child nodes on
 * demand when the F7 parameter asks for step loading, and searches node text with up/down
 * navigation through the matches. The parameter is kept in a field and resolved lazily: first the
 * field, then the page cache, then a default instance. Search state lives in the page cache as the
 * serialized list of matching node ids, the current position in that list and the search text. The
 * first search builds the match list from the builder's cached nodes, and later calls walk that
 * list from the stored position. Each target is revealed by expanding its ancestors, which are
 * read from the builder's cached parent map.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VirtualTreeBuilder;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractVirtualTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IVirtualF7Param;

import org.jetbrains.annotations.NotNull;

public class VirtualTreeF7 extends AbstractVirtualTreeF7 implements IVirtualF7Param {

    public static final Log log = LogFactory.getLog(VirtualTreeF7.class);
    /**
     * Resolved parameter for the current request; null until registerListener or getF7Parameter
     * fills it.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Keeps the field if it is already set, otherwise reads the parameter from the page cache, and
     * falls back to a new MemberF7Parameter, so callers never receive null.
     */
    protected MemberF7Parameter getF7Parameter() {

        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Reloads the parameter on every request so the step-load check below uses current
        // settings; if this yields null, getF7Parameter later falls back to the cache.
        f7Parameter = loadF7Parameter(getView(), getPageCache());

        // The query listener is attached only in step-load mode, so children are fetched when a
        // node expands instead of being built up front.
        if (f7Parameter != null && f7Parameter.stepLoad()) {
            TreeView treeView = getControl("lefttree");
            if (treeView != null) {
                MemberTreeBuilder.registerQueryListener(treeView, this);
            }
        }
    }

    @Override
    protected void init_base() {

    }

    @Override
    protected void init_leftTree(MemberF7Parameter f7Param) {
        // A null argument is replaced by the lazily resolved parameter, so the tree is always
        // built with one.
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }

        buildLeafTree(f7Param);
    }

    protected void buildLeafTree(MemberF7Parameter f7Param) {
        VirtualTreeBuilder.get(f7Param)
                .buildTree(this.<TreeView>getControl("lefttree"), getPageCache());
    }

    @Override
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();

        try {
            // A null node id is ignored, and any failure while loading children is shown to the
            // user as an error notification instead of propagating.
            if (nodeId != null) {
                treeStepLoad(treeView, nodeId);
            }

        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {

        // Only the left tree is step-loaded, and events from other trees are ignored. The expanded
        // node is passed as a one-element expand list with no node to focus.
        if ("lefttree".equals(treeView.getKey())) {

            VirtualTreeBuilder builder = VirtualTreeBuilder.get(getF7Parameter());
            builder.stepLoadTree(treeView, Collections.singletonList(nodeId), builder.getCacheTreeKey(), null, null, getPageCache());
        }
    }

    @Override
    protected void searchTree(String searchText, boolean hasDown) {

        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchTree");

        List<String> expandIds = Lists.newLinkedList();
        String nextNodeId = null;//目标节点id
        int index = 0; // 上一下定位Index  缓存记录。

        TreeView view = (TreeView) getControl("lefttree");
        String focusNodeId = view.getTreeState().getFocusNodeId();//当前选中节点。
        // Position in the cached match list where the last up/down lookup stopped; when it is
        // absent, navigation starts from 0.
        String _indexStr = getPageCache().get("CACHE_LIST_ROW_INDEX");

        if (_indexStr != null) {
            index = Integer.parseInt(_indexStr);
        }

        String searchData = F7TreeUtils.getCacheData(getPageCache(), "CACHE_SEARCH_DATA");
        // Cached match ids mean a search already ran, so this call moves among them instead of
        // filtering again.
        if (StringUtils.isNotEmpty(searchData)) {
            List<String> _searchData = (List<String>) SerializationUtils.deSerializeFromBase64(searchData);

            // Navigation needs a focused node and a non-empty match list; without them nextNodeId
            // stays null and the tree is left unchanged.
            if (focusNodeId != null && _searchData != null && !_searchData.isEmpty()) {//检索之后的ID集合

                if (hasDown) {
                    // 调动缓存数据，查询节点下一个节点。
                    for (int i = index, size = _searchData.size(); i < size; i++) {
                        if (StringUtils.equals(_searchData.get(i), focusNodeId)) {
                            // 最后一个位置，定位到0
                            if (i < size - 1) {
                                index = i + 1;
                            } else {
                                index = 0;
                            }
                            nextNodeId = _searchData.get(index);
                            getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(index));
                            break;
                        }
                    }

                } else {

                    // Scans backward from the stored index, steps one before the focused node and
                    // wraps to the last match. For example, with matches [A,B,C], index 0 and
                    // focus on A, A is found at i=0, so index becomes 2 and C is selected.
                    for (int i = index; i >= 0; i--) {
                        if (StringUtils.equals(_searchData.get(i), focusNodeId)) {

                            // 第一个位置，定位到最后。
                            if (i > 0) {
                                index = i - 1;
                            } else {
                                index = _searchData.size() - 1;
                            }
                            nextNodeId = _searchData.get(index);
                            getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(index));
                            break;
                        }
                    }
                }
            }

        } else {

            // On the first search, the full node list cached by the builder is filtered; if that
            // cache is absent, the call ends with nothing selected.
            VirtualTreeBuilder builder = VirtualTreeBuilder.get(getF7Parameter());

            // 检索数据
            List<TreeNode> allNodes = (List<TreeNode>) F7TreeUtils.getCacheObjectData(getPageCache(), builder.getCacheTreeDataKey());

            if (allNodes != null) {

                List<String> filterNodeIds = Lists.newLinkedList();
                allNodes.forEach(n -> {

                    // Matching is a plain substring test on node text, kept in cached node order;
                    // null nodes and null texts are skipped.
                    if (n != null && n.getText() != null && n.getText().contains(searchText)) {
                        filterNodeIds.add(n.getId());
                    }
                });

                if (filterNodeIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin", new Object[0]), 1000);
                    return;
                }

                // Selects the first match, then caches the text, the current index and the match
                // ids so that later calls navigate instead of filtering.
                nextNodeId = filterNodeIds.get(0);
                getPageCache().put("CACHE_SEARCH_TEXT", searchText);
                getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(index));
                F7TreeUtils.cacheData(getPageCache(), "CACHE_SEARCH_DATA", filterNodeIds);
            }
        }

        // Reveals the target by expanding every ancestor and focusing the target; the
        // end-of-search log entry is written only on this path.
        if (StringUtils.isNotEmpty(nextNodeId)) {
            try {
                MemberF7Parameter _f7Param = getF7Parameter();
                TreeView treeView = (TreeView) getControl("lefttree");

                VirtualTreeBuilder builder = VirtualTreeBuilder.get(_f7Param);

                Map<String, String> treeParentMap = (Map<String, String>) F7TreeUtils.getCacheObjectData(getPageCache(), builder.getCacheTreeParentDataKey());
                // 查询指定节点所有父级节点。
                queryParent(nextNodeId, expandIds, treeParentMap);
                // queryParent collects ancestors nearest first, and reversing gives root-first
                // order so each parent is loaded before its child. For example, parents {C→B, B→A}
                // and target C give [B, A], which reverses to [A, B].
                Collections.reverse(expandIds);//NOSONAR
                // 刷新树形
                builder.stepLoadTree(treeView, expandIds, builder.getCacheTreeKey(), nextNodeId, null, getPageCache());
            } catch (Exception ex) {
                // A missing parent map or a builder failure ends up here; the error is logged and
                // shown as an error notification.
                log.error("", ex);
                getView().showErrorNotification(ex.getMessage());
            } finally {
                stats.addInfo("end-searchTree");
                log.info(stats.toString());
            }

        }
    }

    /**
     * Recursively appends each ancestor of selectNodeId taken from treeParentMap; recursion ends
     * only at a node whose parent entry is missing or empty.
     */
    private void queryParent(String selectNodeId, List<String> expandIds, Map<String, String> treeParentMap) {
        if (StringUtils.isEmpty(selectNodeId)) {
            return;
        }
        String parentId = treeParentMap.get(selectNodeId);
        if (StringUtils.isNotEmpty(parentId)) {
            expandIds.add(parentId);
            queryParent(parentId, expandIds, treeParentMap);
        }
    }

}
