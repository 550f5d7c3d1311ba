package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ShowTypeEnum;

public class CommonServiceHelper {

    private static final String SEARCH_IDS = "_searchids";
    private static final String SEARCH_INDEX = "_searchindex";

    public static String getStackTraceStr(Throwable e) {
        return ThrowableHelper.toString(e);
    }

    public static void handleLog(Log log, String key, String info) {
        log.info(key + info);
    }

    /** The row indexes 0 .. count-1. */
    public static List<Integer> buildIntArrays(int count) {
        List<Integer> list = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            list.add(i);
        }
        return list;
    }

    public static String buildShowText(String number, String name, ShowTypeEnum showType) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NAME) {
            return name;
        }
        return name + "(" + number + ")";
    }

    /**
     * Walks the cartesian product of the lists, one pick per list in the lists' order; the handler gets each
     * combination and returns true to stop.
     */
    public static void buildDescartes(List<List<Object>> lists, Function<List<Object>, Boolean> handler) {
        if (lists == null || lists.isEmpty()) {
            return;
        }
        descartes(lists, 0, new ArrayList<>(lists.size()), handler);
    }

    /**
     * Each combination of one member per dimension (the cartesian product, in the map's order), as dimension -> member.
     */
    public static List<Map<String, String>> buildDescartes(Map<String, ? extends Collection<String>> members) {
        List<String> dims = new ArrayList<>(members.keySet());
        List<List<Object>> lists = new ArrayList<>(dims.size());
        members.values().forEach(numbers -> lists.add(new ArrayList<>(numbers)));
        List<Map<String, String>> combinations = new ArrayList<>(16);
        buildDescartes(lists, combination -> {
            Map<String, String> cell = new LinkedHashMap<>(dims.size());
            for (int i = 0; i < dims.size(); i++) {
                cell.put(dims.get(i), (String) combination.get(i));
            }
            combinations.add(cell);
            return false;
        });
        return combinations;
    }

    private static boolean descartes(List<List<Object>> lists, int depth, List<Object> current, Function<List<Object>, Boolean> handler) {
        if (depth == lists.size()) {
            return Boolean.TRUE.equals(handler.apply(new ArrayList<>(current)));
        }
        List<Object> items = lists.get(depth);
        if (items == null) {
            return false;
        }
        for (Object item : items) {
            current.add(item);
            boolean stop = descartes(lists, depth + 1, current, handler);
            current.remove(current.size() - 1);
            if (stop) {
                return true;
            }
        }
        return false;
    }

    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (ds == null) {
            return rows;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            rows.add(map);
        }
        return rows;
    }

    private static QFilter[] buildFilters(String filterFields, Object... values) {
        String[] fields = filterFields.split(",");
        QFilter[] filters = new QFilter[fields.length];
        for (int i = 0; i < fields.length; i++) {
            filters[i] = new QFilter(fields[i].trim(), "=", values != null && i < values.length ? values[i] : null);
        }
        return filters;
    }

    /** The row of the entity whose filter fields (comma separated) equal the values, with the select fields. */
    public static DynamicObject getDynamicObject(String entityName, String selectFields, String filterFields, Object... values) {
        return QueryServiceHelper.queryOne(entityName, selectFields, buildFilters(filterFields, values));
    }

    /** The value of one field of the row whose filter fields (comma separated) equal the values; null when none. */
    public static Object getValueFromDB(String entityName, String selectField, String filterFields, Object... values) {
        DynamicObject row = getDynamicObject(entityName, selectField, filterFields, values);
        return row == null ? null : row.get(selectField);
    }

    /** The greatest dseq among the rows of the entity that pass the filters (0 when there are none). */
    public static int getMaxDseq(String entityName, QFilter... filters) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "dseq", filters)) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /** The greatest dseq among the children of the parent (0 when it has none). */
    public static int getMaxDseqOfSameLevel(String entityName, Long parentId, QFilter filter) {
        QFilter qf = new QFilter("parent", "=", parentId);
        if (filter != null) {
            qf.and(filter);
        }
        return getMaxDseq(entityName, qf.toArray());
    }

    /** Sets the parent's isleaf from whether it still has children. */
    public static void updateParentIsLeaf(String entityName, Long parentId) {
        if (parentId == null || parentId == 0L) {
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName, "isleaf");
        if (parent == null) {
            return;
        }
        boolean leaf = !QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("parent", "=", parentId)});
        parent.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[]{parent});
    }

    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errorInfos, String operateName, String title) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(title);
        for (String info : errorInfos) {
            result.addErrorInfo(new OperateErrorInfo(operateName, info, null));
        }
        view.showOperationResult(result);
    }

    /**
     * Finds the nodes of the tree cached (as JSON) under the tree key whose text contains the text and focuses the
     * first: 0 found, 1 no text, 2 nothing found.
     */
    public static int searchTreeNode(IPageCache pageCache, TreeView treeView, String treeKey, String text) {
        pageCache.remove(treeKey + SEARCH_IDS);
        pageCache.remove(treeKey + SEARCH_INDEX);
        if (StringUtils.isEmpty(text)) {
            return 1;
        }
        String json = pageCache.get(treeKey);
        if (StringUtils.isEmpty(json)) {
            return 2;
        }
        TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
        List<TreeNode> matched = new ArrayList<>(16);
        root.getTreeNodeListByText(matched, text.trim(), Integer.MAX_VALUE);
        if (matched.isEmpty()) {
            return 2;
        }
        List<String> ids = new ArrayList<>(matched.size());
        for (TreeNode node : matched) {
            ids.add(node.getId());
        }
        pageCache.put(treeKey + SEARCH_IDS, SerializationUtils.toJsonString(ids));
        pageCache.put(treeKey + SEARCH_INDEX, "0");
        focus(treeView, root, ids.get(0));
        return 0;
    }

    /** Moves to the next (or, with before, the previous) match of the last search: 0 moved, 1 no search, 2 no more. */
    public static int nextOrBeforeMatchNode(IPageCache pageCache, TreeView treeView, String treeKey, boolean before) {
        String idsJson = pageCache.get(treeKey + SEARCH_IDS);
        if (StringUtils.isEmpty(idsJson)) {
            return 1;
        }
        List<String> ids = SerializationUtils.fromJsonStringToList(idsJson, String.class);
        int index = Integer.parseInt(pageCache.get(treeKey + SEARCH_INDEX)) + (before ? -1 : 1);
        if (index < 0 || index >= ids.size()) {
            return 2;
        }
        pageCache.put(treeKey + SEARCH_INDEX, String.valueOf(index));
        String json = pageCache.get(treeKey);
        focus(treeView, json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class), ids.get(index));
        return 0;
    }

    private static void focus(TreeView treeView, TreeNode root, String id) {
        TreeNode node = root == null ? null : root.getTreeNode(id);
        if (node == null) {
            node = new TreeNode(null, id, null);
        }
        if (node.getParentid() != null) {
            treeView.expand(node.getParentid());
        }
        treeView.focusNode(node);
    }
}
