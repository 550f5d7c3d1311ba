/*
 * A dialog for picking one adjustment schema task. When OK is clicked, it reads the first selected
 * list row's task record and returns seven of its values to the parent view, then closes. For
 * preselection, the row is chosen whose unique id, built from source, period, data type and
 * version, equals the "selectSourceId" custom parameter passed by the opener.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.utils.IDUtils;

public class AdjustSchemaTaskListPlugin extends BaseSchemaTaskListPlugin {

    @Override
    public void click(EventObject evt) {
        // The base class's click handling runs first; the OK logic below reacts only to the
        // "btnok" key.
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, a tip is shown and the dialog stays open. With several rows
            // selected, only the first is used.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择1条记录。",
                        "AdjustSchemaTaskListPlugin_1", "epm-eb-formplugin"));
                return;
            }

            // The task is loaded by primary key from "bgm_adjust_schematask", so every field read
            // below comes from the stored record rather than from list columns.
            DynamicObject selectRow = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "bgm_adjust_schematask");
            Long sourceId = selectRow.getLong("sourceid");
            Long orgViewId = selectRow.getLong("orgviewid");
            Long periodId = selectRow.getLong("budgetperiod.id");
            Long dataTypeId = selectRow.getLong("datatype.id");
            Long versionId = selectRow.getLong("version.id");

            String schemaType = selectRow.getString("sourcetype");
            String assignName = selectRow.getString("assignname");

            // The parent receives this map as the returned data, so renaming a key changes what
            // the parent gets back.
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("sourceId", sourceId);
            dataMap.put("orgViewId", orgViewId);
            dataMap.put("schemaType", schemaType);
            dataMap.put("assignName", assignName);
            dataMap.put("periodId", periodId);
            dataMap.put("dataTypeId", dataTypeId);
            dataMap.put("versionId", versionId);

            // The data is handed back before the view closes.
            this.getView().returnDataToParent(dataMap);
            this.getView().close();
        }
    }

    @Override
    protected void selectEntryRows() {
        // The parameter holds a composite unique id, not a bare source id. It is compared against
        // BudgetFormHelper.getUniqueId further down.
        String selectedSourceIdStr = (String)this.getView().getFormShowParameter().getCustomParam("selectSourceId");
        if (StringUtils.isEmpty(selectedSourceIdStr)) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection allRow = billList.getCurrentListAllRowCollection();
        // This maps each visible row's primary key to its position in the current list, so a
        // matched task id can be turned into a row index.
        Map<Long, Integer> idRowMap = new LinkedHashMap<>(allRow.size());
        for (int i = 0; i < allRow.size(); i++) {
            ListSelectedRow row = allRow.get(i);
            idRowMap.put(IDUtils.toLong(row.getPrimaryKeyValue()), i);
        }

        // The index stays -1 when no task on the current list matches.
        int rowIndex = -1;
        // Tasks come back keyed by id, in no order tied to the rows. The first task whose unique
        // id matches wins.
        Map<Object, DynamicObject> schemaTaskMap = BusinessDataServiceHelper.loadFromCache(idRowMap.keySet().toArray(), "bgm_adjust_schematask");
        for (DynamicObject schemaTaskObj : schemaTaskMap.values()) {
            Long id = schemaTaskObj.getLong("id");
            Long sourceId = schemaTaskObj.getLong("sourceid");
            Long periodId = schemaTaskObj.getLong("budgetperiod.id");
            Long dataTypeId = schemaTaskObj.getLong("datatype.id");
            Long versionId = schemaTaskObj.getLong("version.id");
            // The org view id is not part of this key, so two tasks that differ only by org view
            // produce the same unique id.
            String uId = BudgetFormHelper.getUniqueId(sourceId, periodId, dataTypeId, versionId);
            if (selectedSourceIdStr.equals(uId)) {
                rowIndex = idRowMap.get(id);
                break;
            }
        }

        billList.selectRows(rowIndex);
    }
}
