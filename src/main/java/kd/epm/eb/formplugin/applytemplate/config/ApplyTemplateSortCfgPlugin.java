/*
 * Lets the user reorder the columns of an apply template as a two-level tree. The column list
 * comes from the page cache, or on first use from the "columnList" show parameter. It is filtered
 * by the "type" parameter, sorted, and laid out in "treeentryentity": one root row per group
 * title, with that group's columns as child rows pointing to the root through pid. The settop and
 * setbottom operations are turned into repeated single-row moves that stay inside the row's group.
 * After each move the row positions are written back as sort numbers into the cached list, and
 * confirm returns that list to the parent view.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateSortCfgPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Button keys. Both are registered for clicks, but click only acts on the confirm key.
     */
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_CONFIRM = "btnconfirm";

    /**
     * Without these registrations click never fires for the buttons; the row-click listener on the
     * tree grid leads to entryRowClick, which is empty.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM);
        EntryGrid entryGrid=this.getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<BaseColumn> baseColumns = getBaseColumns();
        sortColumnList(baseColumns);
        // With no columns for this type or tab, the tree is left as created and nothing is written
        // to the cache.
        if (CollectionUtils.isEmpty(baseColumns)) {
            return;
        }
        setEntityTreeData(baseColumns);
        // Needed after building the tree: the sort numbers set in setEntityTreeData land on a
        // freshly deserialized copy, so only this call stores the on-screen order in the page
        // cache.
        updateColumnListSort();
    }

    /**
     * Rebuilds the tree entry from scratch, so the rows always mirror the given list. Columns of
     * one group are pulled together right after the first member met, so each root row is followed
     * by all of its children.
     */
    private void setEntityTreeData(List<BaseColumn> baseColumns) {
        this.getModel().deleteEntryData("treeentryentity");

        Map<String, BaseColumn>baseColumnMapBase =
                new HashMap<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            baseColumnMapBase.put(baseColumn.getKey(),baseColumn);
        }
        Map<String, Set<String>> groupTitleMap = getGroupTitleMap();
        Map<String, BaseColumn>baseColumnMap =
                new HashMap<>(16);
        List<BaseColumn> newBaseColumns = new ArrayList<>(16);
        // Example: sorted input A(g1), B(no group), C(g1) gives A, C, B. When A is met, the rest
        // of g1 (C) is appended at once, and the later C is skipped as already placed. Duplicate
        // keys are kept once.
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumnMap.get(baseColumn.getKey()) != null) {
                continue;
            }
            baseColumnMap.put(baseColumn.getKey(), baseColumn);
            newBaseColumns.add(baseColumn);
            // Members follow the group map's order, which is built from the unsorted filtered
            // list. Within a group, that order can differ from the sort order.
            Set<String> colKeys = groupTitleMap.get(baseColumn.getGrouptitle());
            if (CollectionUtils.isEmpty(colKeys)) {
                continue;
            }

            for (String colKey : colKeys) {
                if (baseColumnMap.get(colKey) != null) {
                    continue;
                }
                baseColumnMap.put(colKey, baseColumnMapBase.get(colKey));
                newBaseColumns.add(baseColumnMapBase.get(colKey));
            }
        }
        // Group title to root row id, shared across all rows. A group gets its root row only the
        // first time it is seen.
        Map<String,Long> Sites = new HashMap<>(16);

        for (int i = 0; i < newBaseColumns.size(); i++) {
            BaseColumn baseColumn = newBaseColumns.get(i);
            // Sort numbers count column rows only, 1..n. Root rows take no number here, unlike the
            // seq-based numbers later written by updateColumnListSort.
            int sortNum = i + 1;
            baseColumn.setSort(sortNum);
            String grouptitle = baseColumn.getGrouptitle();
            setentitydata(Sites, grouptitle, baseColumn, sortNum);
        }
    }

    /**
     * Appends one child or top-level row for a column. When the column has a group title, the
     * group's root row is created first if missing, so the child lands directly under it.
     */
    private void setentitydata(Map<String, Long> sites, String grouptitle, BaseColumn baseColumn, int sortNum) {

        if ( grouptitle != null && !grouptitle.equals("")) {
            setrootdata(sites, grouptitle);
        }
        int treeentryentity = this.getModel().createNewEntryRow("treeentryentity");
        // A pid of 0 marks a top-level row. A column with no group keeps it, and the other methods
        // treat it as a root.
        Long id = 0L;
        this.getModel().setValue("newfieldname", baseColumn.getTitle(), treeentryentity);
        this.getModel().setValue("newfieldkey", baseColumn.getKey(), treeentryentity);
        this.getModel().setValue("newsortnumber", sortNum, treeentryentity);
        this.getModel().setValue("newgrouptitle", baseColumn.getGrouptitle(), treeentryentity);
        if (sites.get(baseColumn.getGrouptitle())!= null){
        id = sites.get(baseColumn.getGrouptitle());
//        属性显示title
            this.getModel().setValue("newfieldname", baseColumn.getTitle(), treeentryentity);
        }
        this.getModel().setValue("pid", id, treeentryentity);
        // Every row gets a new globally unique id, so ids differ between builds and are never
        // stored in the column list.
        Long random = DB.genGlobalLongId();
        this.getModel().setValue("id", random, treeentryentity);
    }

    /**
     * Creates the root row for a group once, showing the group title as its name. It has no field
     * key or sort number, and its id is remembered in sites for the children.
     */
    private void setrootdata(Map<String, Long> sites, String grouptitle) {
        Set<String> keySet = sites.keySet();
        if (!keySet.contains(grouptitle)) {
            Long random = DB.genGlobalLongId();
            int treeentryentity = this.getModel().createNewEntryRow("treeentryentity");
            // title
            this.getModel().setValue("newfieldname", grouptitle, treeentryentity);
            this.getModel().setValue("id", random, treeentryentity);
            this.getModel().setValue("pid", 0);
            sites.put(grouptitle, random);
        }

    }

    /**
     * Maps each non-empty group title to its column keys. LinkedHashSet keeps first-seen order and
     * drops repeated keys.
     */
    private Map<String, Set<String>> getGroupTitleMap() {
        List<BaseColumn> baseColumns = getBaseColumns();
        // 维护分组集合
        Map<String, Set<String>> result = new HashMap<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.isEmpty(baseColumn.getGrouptitle())) {
                continue;
            }
            Set<String> colKeys = result.computeIfAbsent(baseColumn.getGrouptitle(), t -> new LinkedHashSet<>(16));
            colKeys.add(baseColumn.getKey());
        }
        return result;
    }

    /**
     * Does the same grouping as setEntityTreeData, but writes a flat list into "entryentity". All
     * rows are created up front, so index i addresses row i directly.
     */
    private void renderColumnList(List<BaseColumn> baseColumns) {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", baseColumns.size());

        Map<String, BaseColumn>baseColumnMapBase =
                new HashMap<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            baseColumnMapBase.put(baseColumn.getKey(),baseColumn);
        }
        Map<String, Set<String>> groupTitleMap = getGroupTitleMap();
        Map<String, BaseColumn>baseColumnMap =
                new HashMap<>(16);
        List<BaseColumn> newBaseColumns = new ArrayList<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumnMap.get(baseColumn.getKey()) != null) {
                continue;
            }
            baseColumnMap.put(baseColumn.getKey(), baseColumn);
            newBaseColumns.add(baseColumn);
            Set<String> colKeys = groupTitleMap.get(baseColumn.getGrouptitle());
            if (CollectionUtils.isEmpty(colKeys)) {
                continue;
            }

            for (String colKey : colKeys) {
                if (baseColumnMap.get(colKey) != null) {
                    continue;
                }
                baseColumnMap.put(colKey, baseColumnMapBase.get(colKey));
                newBaseColumns.add(baseColumnMapBase.get(colKey));
            }
        }
        
        for (int i = 0; i < newBaseColumns.size(); i++) {
            BaseColumn baseColumn = newBaseColumns.get(i);
            int sortNum = i + 1;
            baseColumn.setSort(sortNum);
            this.getModel().setValue("fieldname", baseColumn.getTitle(), i);
            this.getModel().setValue("fieldkey", baseColumn.getKey(), i);
            this.getModel().setValue("sortnumber", sortNum, i);
            this.getModel().setValue("grouptitle", baseColumn.getGrouptitle(), i);
        }

    }

    /**
     * Sorts ascending by sort number, in place. List.sort is stable, so columns with equal numbers
     * keep their relative order.
     */
    private void sortColumnList(List<BaseColumn> columns) {
        columns.sort(Comparator.comparingInt(BaseColumn::getSort));
    }

    /**
     * Returns a new list each call, filtered by panel type. Its elements come from a fresh
     * deserialization, so changing them does not touch the cache.
     */
    private List<BaseColumn> getBaseColumns() {
        String type = getTypeFromParam();
        ColumnList columnList = getColumnListFromParam();
        // A missing column list, in both cache and parameter, fails here with a
        // NullPointerException.
        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());
        // Only the MAIN type number selects main columns. Any other value, including the "" for a
        // missing type, takes the biz branch, which also requires the column's plan tab key to
        // equal curBizTabKey.
        if (StringUtils.equals(type, ApplyDimAreaPanelEnum.MAIN.getNumber())) {
            String category = ApplyDimAreaPanelEnum.MAIN.getColumnCategory();
            return baseColumns.stream().filter(t -> category.equals(t.getCategory())).collect(Collectors.toList());
        }else {
            String curBizTabKey = getCurBizTabKey();
            String category = ApplyDimAreaPanelEnum.BIZ.getColumnCategory();
            return baseColumns.stream().filter(t -> category.equals(t.getCategory()) && StringUtils.equals(curBizTabKey, t.getBizPlanTabKey())).collect(Collectors.toList());
        }
    }

    private String getCurBizTabKey() {
        return  (String) this.getView().getFormShowParameter().getCustomParam("curBizTabKey");
    }

    private String getTypeFromParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        // Gives "" rather than null, so the equals check against the MAIN number needs no null
        // handling.
        return type == null ? "" :type.toString();
    }

    /**
     * The page cache wins over the show parameter, so orders saved by updateColumnListSort survive
     * later requests. It returns null when neither source has a list.
     */
    private ColumnList getColumnListFromParam() {
        String columnListStr = this.getPageCache().get("columnList");
        if(StringUtils.isNotEmpty(columnListStr)){
            return SerializationUtils.fromJsonString(columnListStr, ColumnList.class);
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object columnListObj  = customParams.get("columnList");
        if(columnListObj  !=null){
            ColumnList columnList= SerializationUtils.fromJsonString(columnListObj .toString(), ColumnList.class);
            // The parameter is parsed once and then cached as JSON; every later call reads the
            // cache.
            this.getPageCache().put("columnList",SerializationUtils.toJsonString(columnList));
            return columnList;
        }
        return null;
    }

    /**
     * Top and bottom are handled here by stepping the selected rows. A move up is vetoed when
     * checkIsMove says it would leave the row's group.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "settop")) {
            setRootTop();
        }
//      选择节点到底部
        else if (StringUtils.equals(operateKey, "setbottom")) {
            setRootBottom();
        }
//          选择节点上移到同级节点之下,不生效的
        else if (StringUtils.equals(operateKey, "moveentryup")) {
            // Cancels the move when nothing is selected, or when the row is the first child
            // directly under its root.
            if (checkIsMove()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns true to block a move up. Only the first selected row is checked, and a top-level row
     * (pid 0) is never blocked. Example: root at index 3 and child at index 4 gives 3 + 1 == 4, so
     * the move is blocked.
     */
    private boolean checkIsMove() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
        int[] selectRow = entryGrid.getSelectRows();
        if (selectRow == null || selectRow.length == 0) {
            return true;
        }
        DynamicObject object = dataentity[selectRow[0]];
        Object pid = object.get("pid");
        if (Long.parseLong(pid.toString()) != 0l) {
            int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
            if (parentIndex + 1 == selectRow[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each selected row, it counts how many single steps down reach the end of its range, then
     * moves that many times. The row snapshot is read once, before any move.
     */
    private void setRootBottom() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject object = dataentity[selectRow];
            Object pid = object.get("pid");
            Object id = object.get("id");
            int size = 0;
            int dataentitysize = dataentity.length;
            if (Long.parseLong(pid.toString()) == 0l) {
                // Root case: size = rows - children - index - 1. With 10 rows and a root at index
                // 2 with 3 children, that is 10 - 3 - 2 - 1 = 4 steps.
                int groupSize = getsize(dataentity, Long.parseLong(id.toString()));
//                所有数据量减去groupsize量，剩下的减去自己的坐标值，剩下的，就是数据的条数了
                size = dataentity.length - groupSize - selectRow - 1;
            } else {
                // Child case: size = children + parentIndex - index. With a parent at 2, children
                // at 3..5 and the selected row at 3, that is 3 + 2 - 3 = 2 steps, ending at index
                // 5, the last child.
                int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
                int groupSize = getsize(dataentity, Long.parseLong(pid.toString()));
                size = groupSize + parentIndex - selectRow;
            }

            // The current selection is re-read on every step, and the loop stops once it sits on
            // the last row. That last-row index comes from the snapshot taken before the moves.
            for (int x = 0; x < size; x++) {
                int[] selectRows1 = entryGrid.getSelectRows();
//                对于最大值，已经下移不动了，就不走就行了
                if (selectRows1[0] == dataentitysize - 1) {
                    break;
                }
                moveEntryDown();
            }
        }

    }

    /**
     * Mirrors setRootBottom upward. A top-level row takes as many steps as its index; a child
     * stops right below its parent.
     */
    private void setRootTop() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
        for (int selectRow : selectRows) {
            Object pid = dataentity[selectRow].get("pid");
            int size = 0;
            if (Long.parseLong(pid.toString()) == 0l) {
                size = selectRow;
            } else {
                int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
                // Example: a parent at 2 and a child at 5 give 5 - 2 - 1 = 2 steps, so the child
                // ends at 3, first under its root.
                size = selectRow - parentIndex - 1;
            }
            for (int x = 0; x < size; x++) {
                int[] selectRows1 = entryGrid.getSelectRows();
//                对于最小值，已经上移不动了，就不上移了
                if (selectRows1[0] == 0) {
                    break;
                }
                moveEntryUp();
            }
        }
    }

    /**
     * Linear search for the row whose id equals pid. It returns the array length when no row
     * matches.
     */
    private int getparentindex(DynamicObject[] dataentity, Long pid) {
        int i = 0;
        for (DynamicObject dynamicObject : dataentity) {
            Object parent = dynamicObject.get("id");
            if (Long.parseLong(parent.toString()) == pid) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Counts the rows whose pid matches the given id, which is the number of children of that
     * root.
     */
    private int getsize(DynamicObject[] dataentity, Long pid) {
        int i = 0;

        for (DynamicObject dynamicObject : dataentity) {
            Object parent = dynamicObject.get("pid");
            long rowPid = Long.parseLong(parent.toString());
            if (IDUtils.isNotEmptyLong(rowPid) && IDUtils.equals(rowPid, pid)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Runs the platform's set-top operation on the tree entry.
     */
    private void setTop() {
        SetEntryTop setEntryTop = new SetEntryTop("treeentryentity", this.getView());
        setEntryTop.invokeOperation();
    }

    /**
     * Runs the platform's set-bottom operation on the tree entry.
     */
    private void setBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom("treeentryentity", this.getView());
        setEntryBottom.invokeOperation();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Each completed move re-saves the order, so the cached list always matches the grid.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }

    /**
     * Runs the platform's move-up operation on the tree entry. The entryId parameter names the
     * entry to act on.
     */
    private void moveEntryUp() {
        MoveEntryUp moveEntryUp = new MoveEntryUp();
        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId", "treeentryentity");
        moveEntryUp.setParameter(parameter);
        moveEntryUp.setView(this.getView());
        moveEntryUp.invokeOperation();
    }

    /**
     * Move-down counterpart of moveEntryUp, for the same entry.
     */
    private void moveEntryDown() {
        MoveEntryDown moveEntryDown = new MoveEntryDown();
        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId", "treeentryentity");
        moveEntryDown.setParameter(parameter);
        moveEntryDown.setView(this.getView());
        moveEntryDown.invokeOperation();
    }

    /**
     * Bottom and top moves re-save the order the same way as single moves.
     */
    public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }

    public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        updateColumnListSort();
    }

    /**
     * Copies each tree row's seq into its sort number and into every column with the same key. The
     * result goes to the page cache; columns outside this tree keep their old numbers.
     */
    private void updateColumnListSort() {
        ColumnList columnList = getColumnListFromParam();
        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            Object seq = dynamicObject.get("seq");
            // seq counts root rows as well. Example: a root at seq 1 is followed by its first
            // child at seq 2, so that column's sort becomes 2.
            int sortNum = Integer.parseInt(seq.toString());
            this.getModel().setValue("newsortnumber", sortNum, i);

            Object fieldKey = dynamicObject.get("newfieldkey");
            for (BaseColumn baseColumn: baseColumns) {
                String key = baseColumn.getKey();
                if(StringUtils.equals(key, fieldKey.toString())){
                    baseColumn.setSort(sortNum);
                }
            }
        }
        // An empty column list is not written back, so the cache keeps its previous content.
        if(CollectionUtils.isNotEmpty(baseColumns)){
            columnList.setColumns(baseColumns);
            this.getPageCache().put("columnList",SerializationUtils.toJsonString(columnList));
        }
    }

    /**
     * Confirm hands the cached list, with its saved order, back to the parent view as an object
     * and closes the dialog.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, KEY_BUTTON_CONFIRM)) {
            this.getView().returnDataToParent(getColumnListFromParam());
            this.getView().close();
        }
    }
}
