/*
 * Backs the list of sheet mappings for one RPA integration scheme, showing only rows whose rpainte
 * matches the integrationId show parameter, ordered by seqnum. Each toolbar click passes through
 * itemClick in a fixed order: a check that the scheme still exists and that rows are selected,
 * then a check of the scheme's status, then dispatch. Dispatch either opens the sheet-mapping
 * dialog or the cell-mapping tab, changes effect status, refreshes, or starts a delete. The actual
 * delete happens later, in confirmCallBack, once the user answers Yes. The model id arrives as
 * KEY_MODEL_ID, is kept in the page cache and is forwarded to both child forms.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.JoinCheerExcelService;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RpaSheetMappingListPlugin extends AbstractListPlugin {

    /**
     * These keys are matched against the toolbar item key in itemClick; BTN_CLOSE has no case in
     * the switch but is exempted from the existence, selection and status checks.
     */
    private static final String BTN_MAPPING = "btn_mapping";
    private static final String BTN_CELLMAPPING = "btn_cellmapping";
    private static final String BTN_BATCHMAPPING = "btn_batchmapping";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISENABLE = "btn_disenable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "close";
    private static final String BTN_DELETE = "btn_delete";

    private static final String SHEET_NAMES = "sheetNames";

    /**
     * Action ids for the child forms' close callbacks; closedCallBack refreshes the list only for
     * the sheet-mapping one.
     */
    private static final String CLOSE_SHEET_MAPPING_CALLBACK = "close_sheet_mapping_callback";
    private static final String CLOSE_CELL_MAPPING_CALLBACK = "close_cell_mapping_callback";


    /**
     * Copies KEY_MODEL_ID into the page cache as text so getModelId can read it on later requests;
     * a missing parameter caches the text "null".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId =  (Long)formShowParameter.getCustomParam("KEY_MODEL_ID");
        getPageCache().put("model", String.valueOf(modelId));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration on "toolbarap", itemClick would not be called for the buttons.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Clears the selection first so rows that were just deleted or changed are not left selected,
     * then reapplies the same filter and seqnum order used by setFilter so a manual refresh
     * matches the first load.
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.setFilter(getFilter());
        billList.setOrderBy("seqnum");
        billList.refresh();
    }

    private QFilter getFilter() {
        Long rpaIntegrationId = getRpaIntegrationId();
        QFilter ffilter = new QFilter("rpainte", "=", rpaIntegrationId);
        return ffilter;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the integration filter to the list's own filters on load, so rows of other schemes
        // never appear.
        super.setFilter(e);
        e.getQFilters().add(getFilter());
        e.setOrderBy("seqnum");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        // The selection is read before any check because checkIsSelectData needs it to reject
        // row-bound buttons with no rows selected.
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        // Throws a KDBizException, aborting the click, when the scheme is gone or a row-bound
        // button has no selection.
        checkIsSelectData(itemKey, selectedRows);

        // A null scheme status only refreshes the list and drops the action; an enabled scheme
        // lets only cell mapping, refresh and close through and throws for the rest.
        if (!checkRpaIntegrationStatus(itemKey)) {
            this.refreshBillList();
            return;
        }

        // Primary keys of the selected rows; this is empty only for the buttons that
        // checkIsSelectData lets pass without a selection.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        switch (itemKey) {
            case BTN_MAPPING: {
                openSheetMapping();
                break;
            }
            case BTN_CELLMAPPING: {
                // Cell mapping works on exactly one row; ids.get(0) cannot fail here because an
                // empty selection was already rejected for this key.
                if (ids.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "RpaSheetMappingListPlugin_4", "epm-eb-formplugin", new Object[]{}));
                } else {
                    openCellMapping(ids.get(0));
                }
                break;
            }
            case BTN_ENABLE:
            case BTN_DISENABLE: {
                // For example, btn_enable sets EFFECTIVE and btn_disenable sets NONEFFECTIVE; the
                // list is refreshed whatever the update returns.
                RpaConstants.EffectStatus status = BTN_ENABLE.equals(itemKey) ? RpaConstants.EffectStatus.EFFECTIVE : RpaConstants.EffectStatus.NONEFFECTIVE;
                changeEnable(ids, status);
                refreshBillList();
                break;
            }
            case BTN_REFRESH: {
                refreshBillList();
                break;
            }
            case BTN_DELETE: {
                // Deletion is refused if any selected row's effectstatus equals the enabled status
                // value, or if an RPA robot references the rows; only then is confirmation asked
                // for.
                DynamicObjectCollection dynamicObjects = RpaIntegrationSheetDao.getInstance().queryStatus(ids);
                if (dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.ENABLE.getValue().equals(dynamicObject.getString("effectstatus")))) {
                    throw new KDBizException(ResManager.loadKDString("存在已生效的映射，无法删除。", "RpaSheetMappingListPlugin_19", "epm-eb-formplugin", new Object[]{}));
                }
                if (RpaIntegrationSheetDao.getInstance().queryTemplateRef(getRpaIntegrationId(), ids)) {
                    throw new KDBizException(ResManager.loadKDString("存在数据被RPA机器人引用，无法删除。", "RpaSheetMappingListPlugin_18", "epm-eb-formplugin", new Object[]{}));
                }
                // Nothing is deleted here; the "confirm_del" id routes the Yes answer to
                // confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("确定删除所选记录？", "RpaSheetMappingListPlugin_9", "epm-eb-formplugin", new Object[]{}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));

                break;
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        // Closing the cell-mapping tab does not refresh, since only CLOSE_SHEET_MAPPING_CALLBACK
        // is checked.
        if (CLOSE_SHEET_MAPPING_CALLBACK.equals(ccbe.getActionId())) {
            refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        if (MessageBoxResult.Yes.getValue() == result) {
            // The selection is read again when the user answers instead of reusing the click's
            // ids; if it is empty, the method returns without deleting or refreshing.
            ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
            List<Long> selectedIds = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(selectedIds)) {
                return;
            }

            if ("confirm_del".equals(callBackId)) {
                deleteRpaIntegrationSheet(selectedIds);
            }
            // The refresh runs after any Yes with a non-empty selection, whatever the callback id.
            refreshBillList();
        }
    }

    private void openCellMapping(Long id) {

        // Reloads the mapping by id so a row deleted elsewhere after the list was shown is
        // reported instead of opened.
        DynamicObject sheetMapping = RpaIntegrationSheetDao.getInstance().loadSingle(id);
        if (sheetMapping == null) {
            throw new KDBizException(ResManager.loadKDString("该条记录已不存在，请刷新页面。", "RpaSheetMappingListPlugin_21", "epm-eb-formplugin", new Object[]{}));
        }
        long templateId = sheetMapping.getLong("template_id");

        // The cell-mapping form is opened only if the mapped report template can be resolved into
        // a model.
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null || pair.getLeft() == null) {
            throw new KDBizException(ResManager.loadKDString("映射的报表模板不存在，请检查。", "RpaSheetMappingListPlugin_22", "epm-eb-formplugin", new Object[]{}));
        }

        // The page id joins this list's page id and the mapping id, e.g. mapping 42 gives
        // "eb_rpa_cellmapping_<pageId>_42", so each mapping gets its own tab id per list page.
        String pageId = "eb_rpa_cellmapping" + "_" + this.getView().getPageId() + "_" + id;
        String sheetName = sheetMapping.getString("sheetname");

        String pageTitle = ResManager.loadResFormat("单元格映射-%1", "RpaSheetMappingListPlugin_25", "epm-eb-formplugin", new Object[]{sheetName});

        boolean isZipExport = RpaIntegrationDao.getInstance().queryIsZipExport(this.getRpaIntegrationId());
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CELL_MAPPING_CALLBACK);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("eb_rpa_cellmapping");
        formShowParameter.setCaption(pageTitle);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("integrationId", this.getRpaIntegrationId());
        formShowParameter.setCustomParam("sheetMappingId", id);
        // The zip-export flag is passed as the text "true" or "false", not as a boolean.
        formShowParameter.setCustomParam("isZipExport", String.valueOf(isZipExport));
        formShowParameter.setCustomParam("sheetName", sheetName);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    private void openSheetMapping() {
        Long integrationId = getRpaIntegrationId();
        // The sheet names come from the scheme's Excel attachment, so the modal dialog can offer
        // the workbook's sheets for mapping.
        String fileUrl = RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(integrationId);
        List<String> sheetNames = JoinCheerExcelService.getInstance().getSheetNameList(fileUrl);
        boolean isZipExport = RpaIntegrationDao.getInstance().queryIsZipExport(integrationId);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_SHEET_MAPPING_CALLBACK);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("eb_rpa_sheetmapping_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("integrationId", integrationId);
        formShowParameter.setCustomParam("sheetNames", sheetNames);
        formShowParameter.setCustomParam("isZipExport", String.valueOf(isZipExport));
        // The bizmodel parameter is forwarded unchanged from this list's own show parameters.
        formShowParameter.setCustomParam("bizmodel", this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);

    }

    private void deleteRpaIntegrationSheet(List<Long> ids) {

        // The rows are deleted first; the log entry then records the ids in list form, e.g. "[1,
        // 2]", under this view's entity name.
        RpaIntegrationSheetDao.getInstance().delete(ids);

        String opName = ResManager.loadKDString("删除", "RpaSheetMappingListPlugin_23", "epm-eb-formplugin", new Object[]{});
        String opDesc = ResManager.loadResFormat("RPA表格映射id:%1删除成功。", "RpaSheetMappingListPlugin_24", "epm-eb-formplugin", new Object[]{ids.toString()});
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaSheetMappingListPlugin_20", "epm-eb-formplugin", new Object[]{}));
    }

    private void changeEnable(List<Long> ids, RpaConstants.EffectStatus status) {
        // The DAO reports whether every row was updated; a false result is shown as a tip that
        // unmapped rows cannot be made effective.
        boolean isAllSuccess = RpaIntegrationSheetDao.getInstance().updateEffectStatus(ids, status);
        if (isAllSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("生效状态修改成功。", "RpaSheetMappingListPlugin_11", "epm-eb-formplugin", new Object[]{}));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未映射的数据不能修改为生效状态。", "RpaSheetMappingListPlugin_14", "epm-eb-formplugin", new Object[]{}));
        }
    }

    private void checkIsSelectData(String itemKey, ListSelectedRowCollection selectedRows) {
        //检查方案是否被删除
        if (!BTN_CLOSE.equals(itemKey) && !RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(getRpaIntegrationId())) {
            throw new KDBizException(ResManager.loadKDString("该表格映射的RPA集成方案已被删除，请退出。", "RpaSheetMappingListPlugin_5", "epm-eb-formplugin", new Object[]{}));
        }

        // Only the mapping, refresh and close buttons may run with no rows selected.
        if (selectedRows.isEmpty() && !BTN_MAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey) && !BTN_CLOSE.equals(itemKey)) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "RpaSheetMappingListPlugin_3", "epm-eb-formplugin", new Object[]{}));
        }
    }

    /**
     * Returns false only when the status is null; an enabled status throws for restricted buttons
     * rather than returning false.
     */
    private boolean checkRpaIntegrationStatus(String itemKey) {
        RpaConstants.Status status = RpaIntegrationDao.getInstance().queryRpaIntegrationStatus(getRpaIntegrationId());
        if (status == null) {
            return false;
        } else if (status == RpaConstants.Status.ENABLE) {
            if (!BTN_CELLMAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey) && !BTN_CLOSE.equals(itemKey)) {
                throw new KDBizException(ResManager.loadKDString("方案已经启用，可以禁用后重试。", "RpaSheetMappingListPlugin_2", "epm-eb-formplugin", new Object[]{}));
            }
        }
        return true;
    }

    private Long getRpaIntegrationId() {
        // Read from the show parameters on every call rather than cached, so all filters and
        // checks use the same scheme id.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("integrationId"));
    }

    @Override
    public Long getModelId() {
        // Parses the text stored in afterCreateNewData back into a Long.
        return IDUtils.toLong(this.getPageCache().get("model"));
    }
}
