/*
 * Backs the list of data integration query conditions. Toolbar items update t_eb_integration_query
 * directly with SQL: they mark one condition as the default display, or switch the scheduled
 * status of the selected conditions on or off. After that they refresh the list and write an
 * operation log. A replacement list data provider adds two display values to each loaded page:
 * readable sync-range text and a comma-joined list of linked integration names. Clicking the range
 * column reloads the stored query JSON and shows the full range in a dialog.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 数据集成查询条件列表
 */
public class DataIntegrationQueryListPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so its bar_* item keys reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String integrationType = (String) getCustomFormParam("integrationType");
        // The isdeletedata field is hidden only for the OUTPUT integration type; any other value,
        // including a missing parameter, leaves it visible.
        if (DataIntegrationType.OUTPUT.getVal().equals(integrationType)) {
            getView().setVisible(false, "isdeletedata");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_defaultshow": {
                setDefaultShow();
                break;
            }
            case "bar_scheduleenable": {
                setScheduleEnable();
                break;
            }
            case "bar_scheduleunable": {
                BillList billList = getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // At least one row must be selected; with none, an error notification is shown and
                // no SQL runs.
                if (selectedRows.size() < 1) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                Object[] ids = selectedRows.getPrimaryKeyValues();
                // Parameter order must match the placeholders: the timestamp fills
                // fmodifydatefield first, then the ids fill the IN list, which is sized by
                // ids.length. For example, with three rows the params are [now, id1, id2, id3].
                List<Object> params = new ArrayList<>(ids.length + 1);
                params.add(new Date());
                params.addAll(Arrays.asList(ids));
                // Writes status '0', the counterpart of the '1' written by setScheduleEnable.
                String sql1 = "update t_eb_integration_query set fschedulestatus='0',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
                DB.execute(BgBaseConstant.epm, sql1, params.toArray());
                writeLog(ResManager.loadKDString("禁用定时任务", "AbstractMultiReportPlugin_145", "epm-eb-budget"),
                    ResManager.loadKDString("数据集成查询条件禁用定时任务成功", "AbstractMultiReportPlugin_146", "epm-eb-budget"));

                // The refresh is needed because the status was changed by raw SQL, not through the
                // list model.
                billList.refreshData();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Makes the selected condition the only default among all conditions that share a scheme with
     * it. It finds the schemes linked to the condition, then every condition linked to those
     * schemes. Exactly one row must be selected.
     */
    private void setDefaultShow() {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "DataIntegrationQueryListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        Long pk = (Long) selectedRows.getPrimaryKeyValues()[0];
        List<Long> schemeIdsByCondition = EASDataIntegrationUtil.getSchemeIdsByCondition(pk);
        List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(schemeIdsByCondition);
        // If no related conditions are found, nothing is updated, refreshed or logged.
        if (conditionIdsBySchemes.size() == 0) {
            return;
        }
        List<Object[]> upValues = new ArrayList<>(conditionIdsBySchemes.size());
        // One timestamp is shared, so every row in the batch gets the same modify time.
        Date now = TimeServiceHelper.now();
        for (Long conditionId : conditionIdsBySchemes) {
            // Each related condition gets one batch row whose flag is true only for the selected
            // id. For example, with pk 5 and siblings [5, 7, 9], the rows are (true, now, 5),
            // (false, now, 7) and (false, now, 9).
            upValues.add(new Object[] {conditionId.equals(pk), now, conditionId});
        }
        String sql = "update t_eb_integration_query set fdefaultshowstatus= ?,fmodifydatefield=? where fid=?";
        DB.executeBatch(BgBaseConstant.epm, sql, upValues);
        billList.refreshData();
        writeLogWithEntityNumber("eb_integration_query", ResManager.loadKDString("设置默认", "AbstractMultiReportPlugin_147", "epm-eb-budget"),
            ResManager.loadKDString("数据集成查询条件设置为默认条件成功", "AbstractMultiReportPlugin_148", "epm-eb-budget"));
    }

    /**
     * Marks every selected condition as scheduled ('1') in a single IN-list update. It builds the
     * parameters the same way as the disable branch in itemClick.
     */
    private void setScheduleEnable() {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        List<Object> params = new ArrayList<>(ids.length + 1);
        params.add(new Date());
        params.addAll(Arrays.asList(ids));
        String sql1 = "update t_eb_integration_query set fschedulestatus='1',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
        DB.execute(BgBaseConstant.epm, sql1, params.toArray());
        writeLogWithEntityNumber("eb_integration_query", ResManager.loadKDString("启用定时任务", "AbstractMultiReportPlugin_149", "epm-eb-budget"),
            ResManager.loadKDString("数据集成查询条件设置为定时任务成功", "AbstractMultiReportPlugin_150", "epm-eb-budget"));
        billList.refreshData();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The model cache helper is fetched once, outside the provider, and is reused by every
        // later getData call.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The page is fetched as usual, then indexed by id so the computed display fields
                // can be written back onto the same row objects.
                DynamicObjectCollection rows = super.getData(start, limit);
                Map<Long, DynamicObject> rowMap = new HashMap<>(rows.size());
                rows.forEach(row -> rowMap.put(row.getLong("id"), row));
                // An empty page skips the extra load.
                if (notEmpty(rowMap)) {
                    // A single bulk load per page reads the integration references and the query
                    // JSON for all ids on the page.
                    DynamicObject[] objects =
                            BusinessDataServiceHelper.load("eb_integration_query", "id,integrationids,queryjson",
                                    new QFilter("id", "in", rowMap.keySet()).toArray());
                    // One builder is reused for all objects. It is cleared after each row that
                    // used it, so names from one condition never carry into the next.
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject obj : objects) {
                        DynamicObjectCollection integrations = obj.getDynamicObjectCollection("integrationids");
                        integrations.forEach(op -> {
                            // Each multi-basedata entry holds the referenced integration under
                            // fbasedataid; null references add nothing.
                            DynamicObject intObj = op.getDynamicObject("fbasedataid");
                            if (intObj != null) {
                                sb.append(intObj.getString("name")).append(',');
                            }
                        });
                        // 同步范围
                        String queryJsonString = obj.getString("queryjson");
                        List<DataIntegrationQuery> queryList = JSON.parseArray(queryJsonString, DataIntegrationQuery.class);
                        DynamicObject cRow = rowMap.get(obj.getLong("id"));
                        // The parsed query list is turned into display text for the execjsonshow
                        // column.
                        cRow.set("execjsonshow", EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper));
                        // Drops the trailing comma, so "A,B," becomes "A,B". A row with no named
                        // integration keeps its insshowstr value unchanged.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                            cRow.set("insshowstr", sb.toString());
                            sb.setLength(0);
                        }
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public Long getModelId() {
        // The model comes from the modelId custom parameter the list was opened with.
        return IDUtils.toLong(getCustomFormParam("modelId"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();

        // Only the execjsonshow column is handled. The query JSON is read fresh from the database
        // for the focused row rather than taken from the cell text.
        if ("execjsonshow".equals(fieldName)) {
            LambdaUtils.run(() -> {
                BillList billList = this.getView().getControl("billlistap");
                Long conditionId = ObjUtils.getLong(billList.getFocusRowPkId());
                String queryJson = (String) CommonServiceHelper.getValueFromDB("eb_integration_query", "queryjson", "id", conditionId);
                // With no stored JSON, no dialog is shown, but the click is still cancelled below.
                if (queryJson == null) {
                    return;
                }
                List<DataIntegrationQuery> queryList = JSON.parseArray(queryJson, DataIntegrationQuery.class);

                String scopeString = EASDataIntegrationUtil.parserRange2Show(queryList, getIModelCacheHelper());
                EASDataIntegrationUtil.showExecuteRangeInfo(scopeString, this.getView());
            });
            // Cancels the default hyperlink handling for this column.
            args.setCancel(true);
        }
    }
}
