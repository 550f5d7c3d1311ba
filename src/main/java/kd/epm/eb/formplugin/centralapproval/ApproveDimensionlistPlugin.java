/*
 * Drives a list page of adjustment dimension records scoped to one budget model. The current model
 * id lives in the page cache under "modelId": afterCreateNewData seeds it, a change to the model
 * field replaces it, and getQfilter reads it each time the list is filtered or refreshed. Rows
 * shown therefore belong to that model, and rows flagged as default are left out. Toolbar items
 * open a new-record tab or a modal default-preset form, run a confirm-then-delete flow, or refresh
 * the list. Closing an opened form with the matching action id refreshes the list, and clicking a
 * row's number opens that record for editing.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

public class ApproveDimensionlistPlugin extends AbstractListPlugin  implements HyperLinkClickListener, SetFilterListener,CreateListDataProviderListener,
        BeforeF7SelectListener, SearchEnterListener {
    private static final Log log = LogFactory.getLog(ApproveDimensionlistPlugin.class);
    private static final String SYSTEM_MODEL = "model";// 所属系统
    private static final String BILLLIST = "billlistap";
    private static final String NEW_ADD = "newadd";
    private static final String DELETE = "delete";
    private static final String DEFAULT = "default";
    private static final String REFRESH = "refresh";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ENTITY_MODEL = "eb_adjustdimension";
    private static final String ENTITY_DEFAULT = "eb_fltadjustmentdimens";
    private static final String ADD_RETURN = "add_retuen";
    /**
     * Same action id string as ADD_RETURN, so closing the default-preset form also takes the
     * refresh branch in closedCallBack.
     */
    private static final String DEFAULT_RETURN = "add_retuen";
    /**
     * Field on the list entity; getQfilter leaves out rows whose value is "1".
     */
    private static final String IS_DEFAULT = "isdefaulte";

    /**
     * Writes the resolved model into the model field and the page cache, then refreshes the list;
     * getModelId throws here if no budget model can be resolved, so the list never loads without
     * one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getModelId();
        this.getModel().setValue(SYSTEM_MODEL,modelId);
        this.modelChanged(modelId);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Reads the page cache first and resolves the model from the view only on a miss, then caches
     * it as a string. Example: with nothing cached and a resolved id of 100, "100" is stored and
     * 100 returned; later calls parse "100" without resolving again.
     */
    @Override
    public Long getModelId(){
        String modelIdCache = this.getPageCache().get("modelId");
        if(StringUtils.isEmpty(modelIdCache)){
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),SYSTEM_MODEL,false);
            // When IDUtils reports no id, this aborts with a business error asking the user to
            // pick a budget system, and nothing is cached.
            if(IDUtils.isNull(modelId)){
                throw new KDBizException(ResManager.loadKDString("请先选择预算体系！",
                        "ApproveDimensionlistPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put("modelId",modelId.toString());
            return modelId;
        }
        return IDUtils.toLong(modelIdCache);
    }

    @Override
    public void initialize() {
        super.initialize();
        super.initialize();
        // Hooks the list's data-provider, filter and hyperlink events and the model field's F7
        // selection to this plugin; the search and beforeF7Select handlers are empty.
        BillList billList = this.getControl(BILLLIST);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);

        BasedataEdit modelBaseDate = this.getView().getControl(SYSTEM_MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks to itemClick.
        this.addItemClickListeners(new String[]{TOOLBARAP});

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String key = closedCallBackEvent.getActionId();
        if (ADD_RETURN.equals(key)) {
            this.refreshList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the delete confirmation closed with a Yes result deletes; any other button or
        // callback id leaves the data untouched.
        if("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            this.extracted();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case NEW_ADD:
               // Passing null opens a blank form rather than an existing record.
               this.openAddPage(null);
                break;
            case DELETE:
                BillList  list = this.getControl(BILLLIST);
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Delete needs at least one selected row, and the delete itself waits for the
                // confirm box, whose callback id "delete_comfirm" is checked in confirmCallBack.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "ApproveDimensionlistPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("将会删除所选调整维度，是否继续删除？",
                                "ApproveDimensionlistPlugin_6", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delete_comfirm",this));
                break;
            case DEFAULT:
                // getModelId may throw here if no model is cached or resolvable.
                this.defaultPreset(this.getModelId());
                break;
            case REFRESH:
                this.refreshList();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the selection when the user confirms, not when Delete was clicked, then deletes those
     * ids and refreshes so the removed rows and the stale selection disappear. Primary keys are
     * cast to Long, so the list must use Long keys.
     */
    private void extracted() {
        BillList  list = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        ArrayList<Long> pkids = new ArrayList();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long)selectedRow.getPrimaryKeyValue();
            pkids.add(primaryKeyValue);
        }
        this.deldetes(pkids);
        this.refreshList();
    }



    /**
     * 删除
     * @param pkids
     */
    private void deldetes(ArrayList<Long> pkids) {
        // Numbers are looked up for every id before any delete runs, so the success or failure log
        // can name the records even after they are gone.
        ArrayList<String> numbers = new ArrayList();
        try {
            for (Long pkid : pkids) {
                String string = QueryServiceHelper.queryOne(ENTITY_MODEL,"number", new QFilter[]{new QFilter("id", "=", pkid)}).getString("number");
                numbers.add(string);
            }
            for (Long pkid : pkids) {
                // Each id is deleted in its own call; any exception is logged along with the
                // numbers collected so far and rethrown as a business exception carrying the
                // original message.
                DeleteServiceHelper.delete(ENTITY_MODEL,new QFilter[]{new QFilter("id", "=", pkid)});
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                    "ApproveDimensionlistPlugin_7", "epm-eb-formplugin", new Object[0]));
            writeSuccessLog(ResManager.loadKDString("删除", "ApproveDimensionlistPlugin_4", "epm-eb-formplugin", new Object[0]),
                    numbers.toString());
        } catch (Exception e) {
            log.error("delete-error",e);
            writeFailLog(ResManager.loadKDString("删除", "ApproveDimensionlistPlugin_4", "epm-eb-formplugin", new Object[0]),
                    numbers.toString());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 打开默认调整维度预设页面
     * @param modelid
     */
    private void defaultPreset(long modelid) {
        // Opens the preset form modally and passes the model id to it as the "model" custom
        // parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENTITY_DEFAULT);
        showParameter.setCustomParam(SYSTEM_MODEL,modelid);
        CloseCallBack closeCallBack = new CloseCallBack(this, DEFAULT_RETURN);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }


    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList  list = this.getControl(BILLLIST);
        // Lists the newest records first and applies the same model filter as refreshList, so
        // initial loads and paging stay scoped to the current model.
        list.setFilterParameter(new FilterParameter(getQfilter(),"createdate DESC"));
    }

    /**
     * Overwrites the cached model id, so every later getModelId call returns it, then reloads the
     * list; a null modelId throws NullPointerException at toString.
     */
    public void  modelChanged(Long modelId){
        this.getPageCache().put("modelId",modelId.toString());
        this.refreshList();
    }

    private void refreshList(){
        BillList  list = this.getControl(BILLLIST);
        list.setFilter(getQfilter());
        // Clears both the selected-row collection and the control's selection, so a later Delete
        // cannot act on rows picked under the previous filter.
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }
    /**
     * Example: a cached model id of 100 gives the filter model = 100 AND isdefaulte != "1".
     */
    private QFilter getQfilter(){
        long modelIde2 = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelIde2);
        qFilter.and(IS_DEFAULT, "!=", "1");
        return qFilter;
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        // Only the first change in the set is read, and it is cast to DynamicObject.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (SYSTEM_MODEL.equals(key)) {
            // Clearing the model field is rejected with a business error.
            if (newValue == null) {
                throw new KDBizException(ResManager.loadKDString("体系不能为空！",
                        "ApproveDimensionlistPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            // The cache is updated before getModelId is called, so the saved user selection
            // receives the new id rather than the old one.
            this.getPageCache().put("modelId",newValue.getString("id"));
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),this.getModelId());
            this.refreshList();
        }
        this.refreshList();
    }

    /**
     * 打开编辑页面
     * @param id
     */
    private void openAddPage(String id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_MODEL);
        showParameter.setCustomParam(SYSTEM_MODEL, getPageCache().get("model"));
        // The model id sent to the edit form is taken from the model field's current value.
        DynamicObject model =  ((DynamicObject)this.getModel().getValue(SYSTEM_MODEL));
        showParameter.setCustomParam(SYSTEM_MODEL, model.get("id"));
        // Only a non-empty id adds the "id" parameter.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(id)) {
            showParameter.setCustomParam("id", id);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_RETURN);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }
    /**
     * 列表超链接单击事件
     * 
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // rowIndex indexes into the rows currently loaded in the list, which is how the clicked
        // row's primary key is found.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        final String key = hyperLinkClickEvent.getFieldName();
        // Only the number column opens the record, in a new main tab in edit status.
        if ("number".equals(key) ) {
            BillList bl = this.getControl(BILLLIST);
            BillShowParameter showParameter = new BillShowParameter();
            ListSelectedRowCollection currentListAllRowCollection = bl.getCurrentListAllRowCollection();
            ListSelectedRow listSelectedRow = currentListAllRowCollection.get(rowIndex);
            Object  primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            showParameter.setFormId(ENTITY_MODEL);
            showParameter.setPkId(primaryKeyValue);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

}
