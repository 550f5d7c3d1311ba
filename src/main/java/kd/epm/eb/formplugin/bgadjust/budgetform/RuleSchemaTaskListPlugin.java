/*
 * A list dialog for picking adjust schema tasks and returning them to the calling form, which can
 * also pre-select rows from identifiers the caller passes in. When the OK button is clicked, it
 * loads the chosen rows' bgm_adjust_schematask records and allows at most one per business model.
 * It then builds AssignSchemaTaskDto objects, sends them back Base64-serialized and closes.
 * selectEntryRows reads a Base64-serialized set of unique ids from the "selectSourceIds" custom
 * parameter, rebuilds the same id for each listed record and selects the rows that match. Both
 * paths work on the list control "billlistap".
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleSchemaTaskListPlugin extends BaseSchemaTaskListPlugin {

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the "btnok" key is handled here; other clicks get just the base class handling.
        if ("btnok".equals(key)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // An empty selection shows a tip and returns without closing, so the parent receives
            // nothing.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少1条记录。", "RuleSchemaTaskListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Set<Long> bizModelIds = new HashSet<>(selectedRows.size());
            Set<Long> ids = new HashSet<>(selectedRows.size());
            List<AssignSchemaTaskDto> assignSchemaTaskList = new ArrayList<>(selectedRows.size());

            // Primary keys go into a set, so each record id is loaded once.
            for (ListSelectedRow selectedRow : selectedRows) {
                ids.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            }
            Map<Object, DynamicObject> schemaTaskMap =
                BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bgm_adjust_schematask");
            // DTO order follows the iteration of the map returned by the cache load.
            for (DynamicObject schemaTaskObj : schemaTaskMap.values()) {
                Long sourceId = schemaTaskObj.getLong("sourceid");
                Long bizModelId = schemaTaskObj.getLong("bizmodel.id");
                // Set.add returns false for a repeated model. For example, two selected tasks on
                // the same business model raise the error on the second one, and nothing is
                // returned to the parent.
                if (!bizModelIds.add(bizModelId)) {
                    throw new KDBizException(ResManager.loadKDString("同一个业务模型只能选择1条下达方案/任务。", "RuleSchemaTaskListPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
                Long orgViewId = schemaTaskObj.getLong("orgviewid");
                String schemaType = schemaTaskObj.getString("sourcetype");
                String assignName = schemaTaskObj.getString("assignname");
                Long periodId = schemaTaskObj.getLong("budgetperiod.id");
                Long dataTypeId = schemaTaskObj.getLong("datatype.id");
                Long versionId = schemaTaskObj.getLong("version.id");
                AssignSchemaTaskDto assignSchemaTaskDto = new AssignSchemaTaskDto();
                // The DTO id is the record's sourceid, not the list row's own primary key.
                assignSchemaTaskDto.setId(sourceId);
                assignSchemaTaskDto.setOrgViewId(orgViewId);
                assignSchemaTaskDto.setBizModelId(bizModelId);
                assignSchemaTaskDto.setAssignName(assignName);
                assignSchemaTaskDto.setType(schemaType);
                assignSchemaTaskDto.setPeriodId(periodId);
                assignSchemaTaskDto.setDataTypeId(dataTypeId);
                assignSchemaTaskDto.setVersionId(versionId);
                assignSchemaTaskList.add(assignSchemaTaskDto);
            }
            // The parent receives a Base64 string and must deserialize it back into a List of
            // AssignSchemaTaskDto.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(assignSchemaTaskList));
            this.getView().close();
        }
    }

    protected void selectEntryRows() {
        // When present, the parameter is a Base64-serialized Set of strings built by
        // BudgetFormHelper.getUniqueId.
        String selectedSourceIdStr = (String)this.getView().getFormShowParameter().getCustomParam("selectSourceIds");
        if (StringUtils.isEmpty(selectedSourceIdStr)) {
            return;
        }
        Set<String> uIds = (Set<String>)SerializationUtils.deSerializeFromBase64(selectedSourceIdStr);
        if (CollectionUtils.isEmpty(uIds)) {
            return;
        }
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection allRow = billList.getCurrentListAllRowCollection();
        // Maps each row's primary key to its position in the current list, keeping row order.
        Map<Long, Integer> idRowMap = new LinkedHashMap<>(allRow.size());
        for (int i = 0; i < allRow.size(); i++) {
            ListSelectedRow row = allRow.get(i);
            idRowMap.put(IDUtils.toLong(row.getPrimaryKeyValue()), i);
        }
        List<Integer> rowNums = new ArrayList<>(allRow.size());
        Map<Object, DynamicObject> schemaTaskMap =
            BusinessDataServiceHelper.loadFromCache(idRowMap.keySet().toArray(), "bgm_adjust_schematask");
        for (DynamicObject schemaTaskObj : schemaTaskMap.values()) {
            Long id = schemaTaskObj.getLong("id");
            Long sourceId = schemaTaskObj.getLong("sourceid");
            Long periodId = schemaTaskObj.getLong("budgetperiod.id");
            Long dataTypeId = schemaTaskObj.getLong("datatype.id");
            Long versionId = schemaTaskObj.getLong("version.id");
            // The match key combines sourceid, budget period, data type and version, so the same
            // source task under another period or version is not selected.
            String uId = BudgetFormHelper.getUniqueId(sourceId, periodId, dataTypeId, versionId);
            if (uIds.contains(uId)) {
                rowNums.add(idRowMap.get(id));
            }
        }
        // Nothing is selected when no row matches, which also keeps rowIndexs[0] from being read
        // on an empty array.
        if (rowNums.size() > 0) {
            int[] rowIndexs = new int[rowNums.size()];
            for (int i = 0; i < rowNums.size(); i++) {
                rowIndexs[i] = rowNums.get(i);
            }
            // The first matched index is passed as the focused row; indexes follow map iteration
            // order and need not be ascending.
            billList.selectRows(rowIndexs, rowIndexs[0]);
        }
    }

}
