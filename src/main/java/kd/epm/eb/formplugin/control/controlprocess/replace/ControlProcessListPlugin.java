/*
 * Runs the list page for control process schemes (eb_bgcontrolprocess) and reacts to its toolbar,
 * rows and hyperlinks. itemClick dispatches toolbar keys: it opens the scheme form, enables
 * schemes, assigns organizations, refreshes, or opens control conditions. Disable and delete first
 * show a Yes/No confirm, and the real work runs in confirmCallBack. The list's data provider is
 * replaced so that each fetched page is sorted and its org column is filled from
 * eb_bgcontrolprocessorg assignment records. listRowClick caches the clicked primary key in the
 * page cache, and hyperLinkClick reads it to open that scheme's organization detail form.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制过程方案列表插件
 */
public class ControlProcessListPlugin extends AbstractListPlugin implements HyperLinkClickListener, CreateListDataProviderListener {

    /**
     * Mode tokens passed to openNewPage; they share their text with the toolbar keys handled in
     * itemClick.
     */
    private static String BAR_NEW = "barnew";
    private static String BAR_MODIFY = "barmodify";
    private final String BILLLIST = "billlistap";

    private static final Log log = LogFactory.getLog(ControlProcessListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Registering here makes createListDataProvider below supply the data provider this list
        // uses to load its rows.
        BillList billList = getControl(BILLLIST);
        billList.addCreateListDataProviderListener(this);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILLLIST);
        billList.addHyperClickListener(this);
        billList.addListRowClickListener(this);
        // Routes clicks on the toolbarap toolbar to itemClick.
        this.addItemClickListeners("toolbarap");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "barnew":
                openNewPage(BAR_NEW);
                break;
            case "barmodify":
                openNewPage(BAR_MODIFY);
                break;
            case "barenable":
                // Enabling needs at least one selected row and, unlike disabling, asks for no
                // confirmation.
                if (checkAtListOneSelect()) {
                    setStatus(true);
                }
                break;
            case "bardisable":
                bardisable();
                break;
            case "bardelete":
                bardelete();
                break;
            case "barrefresh":
                barrefresh();
                break;
            case "barallocation":
                barallocation();
                break;
            case "controlcondition":
                openControlCondition();
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean isCheckModel() {
    	// Always answers false to the model check that the base list plugin consults.
    	return false;
    }

    /**
     * BAR_NEW opens an empty add form. BAR_MODIFY needs exactly one selected scheme and passes its
     * primary key as settingid. Any other type opens the form with no caption or status set. Both
     * modes open in a new main tab, and closing it calls back with id "opennewpage".
     */
    private void openNewPage(String type) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_bgcontrolprocess");
        if (BAR_NEW.equals(type)) {
            showParameter.setCaption(ResManager.loadKDString("控制过程方案", "ControlProcessListPlugin_0", "epm-eb-formplugin", new Object[0]));
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else if (BAR_MODIFY.equals(type)) {
            BillList billlist = getControl(BILLLIST);
            // The row count catches an empty selection, and the primary-key count catches more
            // than one scheme.
            if (billlist.getSelectedRows().size()<1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "ControlProcessListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (billlist.getSelectedRows().getPrimaryKeyValues().length>1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录", "ControlProcessListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            showParameter.setCustomParam("settingid", billlist.getSelectedRows().get(0).getPrimaryKeyValue());
            showParameter.setCaption(ResManager.loadKDString("控制过程方案", "ControlProcessListPlugin_0", "epm-eb-formplugin", new Object[0]));
            showParameter.setStatus(OperationStatus.EDIT);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "opennewpage");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String actionId = cbe.getActionId();
        // Only "opennewpage" gets special handling. A "saveandnew" return value reopens a blank
        // add form, and any other value, null included, does nothing extra.
        switch (actionId) {
            case ("opennewpage"):
                String result = (String)cbe.getReturnData();
                if (StringUtils.equals(result, "saveandnew")) {
                    openNewPage(BAR_NEW);
                }
                break;
            default:
                break;
        }
        // Refreshes after every callback, including the ASSIGNORG one from barallocation, so edits
        // made in child forms appear in the list.
        barrefresh();
    }


    /**
     *
     * @param status  -- true-启用，false--禁用
     */
    public void setStatus(boolean status) {
        // Loads the full scheme objects for every selected primary key through the
        // eb_bgcontrolprocess entity type and sets enable to 1 or 0. It saves them in one call,
        // writes an operation log, refreshes the rules, notifies the user and refreshes the list.
        BillList billList = getControl(BILLLIST);
        DynamicObject rptadjust = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocess");
        DynamicObject[] alls = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), rptadjust.getDataEntityType());
        for (DynamicObject all : alls) {
                if (status) {
                    all.set("enable", 1);
                } else {
                    all.set("enable", 0);
                }
        }
        SaveServiceHelper.save(alls);
        writeLog(ResManager.loadKDString("修改", "ControlProcessListPlugin_4", "epm-eb-formplugin", new Object[0]),
                                            ResManager.loadKDString("控制过程方案修改成功", "ControlProcessListPlugin_5", "epm-eb-formplugin", new Object[0]) );
        // Runs after the save, just as doDelete runs it after deleting, so that the rules update
        // reflects the stored enable values.
        OpBizRuleUtils.updateOpBizRule();
       
        if (status) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功", "ControlProcessListPlugin_11", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "ControlProcessListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        barrefresh();
    }

    private void  barrefresh() {
        BillList billList = getControl(BILLLIST);
        // Clears the selection before the refresh, so the next toolbar action works only on rows
        // the user selects again.
        billList.clearSelection();
        billList.refresh();
        
    }

    private void bardisable() {
        if (checkAtListOneSelect()) {
            // The callback id "bardisable" is mapped to setStatus(false) in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("禁用控制过程方案可能会导致控制异常，确认禁用？", "ControlProcessListPlugin_9", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener("bardisable"));
            
        }
    }

    private void bardelete(){
        if (checkAtListOneSelect()) {
            this.getView().showConfirm(ResManager.loadKDString("删除控制过程方案可能会导致控制异常，是否继续删除？", "ControlProcessListPlugin_10", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("doDelete"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Any result other than Yes, such as No, ends here without touching data.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (actionId) {
            case "doDelete":
                doDelete();
                break;
            case "bardisable":
                setStatus(false);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the selected entry rows from each selected scheme. A scheme left with no entries is
     * deleted along with its organization assignments, unless a dimension matching rule refers to
     * it. A scheme that still has entries is saved with the rest. Example: scheme A has entries e1
     * and e2. Selecting only e1 saves A with e2, while selecting both deletes A.
     */
    private void doDelete() {
        BillList billList = getControl(BILLLIST);
        if (billList == null) {
            return;
        }
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] alls = BusinessDataServiceHelper.load(ids, billList.getEntityType());
        // Collects the IDs of selected schemes that appear in the controlprocess field of any
        // eb_adddimmaterule record. Those schemes are reported instead of being deleted.
        Set<Long> hasDimmateIds=new HashSet<>(10);
        
        //判断方案是否被维度匹配规则引用
        QFilter filter = new QFilter("controlprocess.fbasedataid", "in", Sets.newHashSet(ids));
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryrefprocess", "eb_adddimmaterule",
				"controlprocess.fbasedataid", filter.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
            	hasDimmateIds.add(ds.next().getLong("controlprocess.fbasedataid"));
            }
        }
        
        // Primary keys of the selected entry rows. Each key is compared with equals to an entry's
        // id boxed as a Long.
        Object[] allEntryIds = billList.getSelectedRows().getEntryPrimaryKeyValues();
        List<String> messages= new ArrayList<>(10);
        for (DynamicObject all : alls) {
            DynamicObjectCollection entryentity = all.getDynamicObjectCollection("entryentity");
            ListIterator<DynamicObject> iter = entryentity.listIterator();
            DynamicObjectCollection copy_beforeEntryentity=new DynamicObjectCollection();
            while (iter.hasNext()) {
                DynamicObject next = iter.next();
                copy_beforeEntryentity.add(next);
                for (Object allEntryId : allEntryIds) {
                    boolean status=true;
                    if (allEntryId.equals(next.getLong("id"))&&status) {
                        // Removing through the ListIterator changes the collection in place while
                        // iterating it, without invalidating the loop.
                        iter.remove();
                        status=false;
                    }
                }
            }
        }

        // Runs the save and the deletes in a new transaction. Any exception marks it for rollback,
        // so none of these writes is kept, and a failure log is written. The refresh and the
        // messages below still run.
        try (TXHandle tx = TX.requiresNew()) {
            log.info("开始删除控制过程方案");
            try{
                List<Long> deleteIds=new ArrayList<>(16);
                List<DynamicObject> savez=new ArrayList<>(16);
                for (DynamicObject all : alls) {
                    // An empty entry collection means every entry was selected, or the scheme had
                    // none, so the whole scheme is a candidate for deletion.
                    if(all.getDynamicObjectCollection("entryentity").size() ==0){                        
                        if(hasDimmateIds.contains(all.getLong("id"))){
                            messages.add(ResManager.loadResFormat("编码为【%1】的控制过程方案删除失败，原因:该控制过程方案已被维度匹配规则引用。", "ControlProcessListPlugin_13",
                        			"epm-eb-formplugin", new Object[] {all.getString("number")}));
                        }else{
                            deleteIds.add(all.getLong("id"));
                        }
                    }else{
                        savez.add(all);
                    }
                }
                SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
                if(deleteIds.size() >0){
                    DeleteServiceHelper.delete(billList.getEntityType(), deleteIds.toArray());
                    // Also deletes the organization assignment records that point to the deleted
                    // schemes.
                    DeleteServiceHelper.delete("eb_bgcontrolprocessorg", new QFilter("controlprocess.id", "in", deleteIds).toArray());
                    writeLog(ResManager.loadKDString("删除", "ControlProcessListPlugin_6", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("删除%1张单据成功", "ControlProcessListPlugin_7", "epm-eb-formplugin", new Object[] {deleteIds.size() }));               
                }
            } catch (Exception e){
                log.info("删除控制过程方案失败");
                writeFailLog(ResManager.loadKDString("删除", "ControlProcessListPlugin_6", "epm-eb-formplugin", new Object[0]), "");
                tx.markRollback();
            }
        }
        // Runs whether the transaction committed or was rolled back.
        OpBizRuleUtils.updateOpBizRule();
       
        barrefresh();
        if(!messages.isEmpty()){
            // Each refused scheme gets its own line in a single tip, listed by number.
            this.getView().showTipNotification(String.join("\r\n", messages));
        }
    }

    /**
     * Shared guard for enable, disable and delete. It shows a tip and returns false when nothing
     * is selected.
     */
    private boolean checkAtListOneSelect() {
        BillList billList = getControl(BILLLIST);
        if (billList.getSelectedRows().size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录", "ControlProcessListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * Uses the same exactly-one-scheme rule as modify, then opens the organization assignment form
     * as a modal with the scheme's primary key as settingid. closedCallBack has no case for the
     * ASSIGNORG callback, so closing it only refreshes the list.
     */
    private void barallocation() {
        BillList billlist = getControl(BILLLIST);
        if (billlist.getSelectedRows().size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "ControlProcessListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (billlist.getSelectedRows().getPrimaryKeyValues().length>1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录", "ControlProcessListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_import_bgorg");
        showParameter.setCustomParam("settingid", billlist.getSelectedRows().get(0).getPrimaryKeyValue());
        showParameter.setCaption(ResManager.loadKDString("分配组织", "ControlProcessListPlugin_8", "epm-eb-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String ASSIGNORG="ASSIGNORG";
        CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGNORG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider. Each page fetched by start and limit is sorted, and then its
        // org column is replaced with the names of the organizations assigned to each row's
        // scheme. Sorting applies only inside the fetched page, not across pages.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                //单元格没有排序功能，此处按编码，单据编码排序；
                if(allRows.size()>0 && ((DynamicObject) allRows.get(0)).containsProperty("entryentity")) {
                    // Sorts by scheme number, then by the entry's bill number, with a missing bill
                    // sorting as an empty string. Example: rows (B, x), (A, y), (A, null) become
                    // (A, null), (A, y), (B, x).
                    allRows.sort(Comparator.comparing(
                            (DynamicObject o) -> o.getString("number"))
                            .thenComparing(o -> {
                                DynamicObject dynamicObject = o.getDynamicObject("entryentity.bill");
                                return dynamicObject == null ? "" : dynamicObject.getString("number");
                            }));
                }
                // Only the schemes on the current page are queried for assignments, which keeps
                // the lookup to the page size.
                List<Long> rowIds = new ArrayList<>(16);
                allRows.forEach(row -> rowIds.add(row.getLong("id")));
                //查询当前分页方案的组织分配记录
                QFilter qEntryentityId = new QFilter("controlprocess", "in", rowIds);
                DynamicObjectCollection dy = QueryServiceHelper.query("eb_bgcontrolprocessorg", "org.id as orgId,org.name as orgName,controlprocess.id,id", new QFilter[]{qEntryentityId});
                Map<String, String> orgRanges = new HashMap<>(16);
                dy.forEach(allotRecord -> {
                    String entryentityId = allotRecord.getString("controlprocess.id");
                    String orgName = allotRecord.getString("orgName");
                    // Keys are scheme ids as strings. A scheme assigned to organizations X and
                    // then Y maps to "X,Y", in the order the query returns them.
                    if (orgRanges.containsKey(entryentityId)) {//同一方案的多个组织以逗号拼接
                         orgRanges.put(entryentityId, orgRanges.get(entryentityId) + "," + orgName);
                    } else {
                        orgRanges.put(entryentityId, orgName);
                    }
                });
                //用分配的组织覆盖当前页各行的组织列
                allRows.forEach((row) -> {
                    // The row id is read as a string to match the map keys. A row whose scheme has
                    // no assignment gets null in its org column.
                    String settingIds = row.getString("id");
                    String orgRange = orgRanges.get(settingIds);
                    row.set("org", orgRange);
                });
                return allRows;
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Reads the key cached by the latest listRowClick. If no key has been cached, the click
        // does nothing.
        String currentClickRowEntryKey = (String) getPageCache().get("currentClickRowEntryKey");
        if (currentClickRowEntryKey != null) {
            showOrgRangeInfoForm(currentClickRowEntryKey);
        }
    }

    /**
     * 跳转组织分配明细表单
     *
     * @param settingid
     */
    public void showOrgRangeInfoForm(String settingid){
        // Collects the org ids of every assignment for the scheme and passes them as orgIds to a
        // modal detail form. The list is empty when the scheme has no assignments.
        QFilter f1 = new QFilter("controlprocess", "=", settingid);
        DynamicObjectCollection orgRange = QueryServiceHelper.query("eb_bgcontrolprocessorg", "org.id as orgId,org.name as orgName,controlprocess.id,id", new QFilter[]{f1});
        List<String> orgIds = new ArrayList<>(16);
        orgRange.forEach(org->{
            String id = org.getString("orgId");
            orgIds.add(id);
        });
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("orgIds",orgIds);
        formShow.setFormId("eb_ruleallotorginfo");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        // Stores null when the event carries no current row. Otherwise it stores the primary key
        // as a string for hyperLinkClick.
        String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        getPageCache().put("currentClickRowEntryKey", value);
    }

    private void openControlCondition(){

        // Opens the control condition list in a new main tab with its title hidden.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_controlcondition");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setShowTitle(false);
        getView().showForm(formShowParameter);
    }

}
