/*
 * Backs the list of control version records (entity eb_controlversion): toolbar clicks and row
 * hyperlinks open a modal edit form through showAddForm, and closing that form returns through
 * closedCallBack to refresh the list and report overlaps. Deletion runs in two steps: itemClick
 * asks for confirmation, then confirmCallBack calls deteControlVersion. That method first drops
 * rows blocked by existing control records and then deletes the rest in one transaction. setFilter
 * limits the list to the model ids returned by ModelUtil. The page cache entry CACHE_ITEM_KEY is
 * shared state that lets getModelId tell an add from an edit while the base class handles a click.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ControlVersionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    public static final String BTN_ADD = "baritem_add";
    public static final String BTN_ALTER = "baritem_alter";
    public static final String BTN_DEL = "baritem_delete";
    public static final String BTN_REFRESH = "baritem_refresh";
    /**
     * Action id of the edit form's close callback; closedCallBack checks it before showing the
     * overlap message.
     */
    public static final String CLOSEREFRESHKEY = "closerefreshkey";
    public static final String BUSSMODEL = "bussmodel";
    public static final String DELETE = "delete";
    /**
     * Page cache key that holds the clicked toolbar item only while super.beforeItemClick runs;
     * getModelId reads it.
     */
    public static final String CACHE_ITEM_KEY = "cache_itemKey";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks from the toolbar named toolbarap into itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clears any selection and reloads rows once the list's data is created.
        reFreshBillList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is written before and removed after the base handler, so any getModelId call
        // made inside that handler sees the clicked item. Later calls fall back to the focused
        // row.
        this.getPageCache().put(CACHE_ITEM_KEY, evt.getItemKey());
        super.beforeItemClick(evt);
        this.getPageCache().remove(CACHE_ITEM_KEY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
                // A primary key of 0 makes showAddForm open a blank new record rather than load an
                // existing one.
                showAddForm(0L, BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_versioncontrollist", getView()));
                break;
            case BTN_ALTER:
                BillList billList_alter = this.getControl("billlistap");
                ListSelectedRowCollection rows_alter = billList_alter.getSelectedRows();
                // Editing needs exactly one selected row; zero rows and more than one row each get
                // their own tip.
                if (rows_alter.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录。", "ControlVersionListPlugin_17", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                if (rows_alter.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行修改。", "ControlVersionListPlugin_13", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                // The record id comes from the selected row, while the model id comes from
                // getModelId, which reads the focused row.
                showAddForm((Long) rows_alter.get(0).getPrimaryKeyValue(), getModelId());
                break;
            case BTN_DEL:
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                if (rows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "ControlVersionListPlugin_2", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                // Nothing is deleted here; the confirm dialog's DELETE callback id routes the
                // answer to confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("是否删除选择的记录", "ControlVersionListPlugin_14", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE, this));
                break;
            case BTN_REFRESH:
                reFreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action keeps the platform from opening its own view, so
        // showAddForm opens the form instead.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion", "model.id", new QFilter[]{new QFilter("id", "=", focusRowPkId)});
        // 升级拦截代码
        upgradeIntercept(getView(), "");
        String entityId = this.getView().getEntityId();
        // Checks the fixed permission item for the row's model. A result of 0 is refused unless
        // the user also has root permission on that model, in which case the edit form still
        // opens.
        int permission = this.checkItemPermission(
                getUserId(),
                doc.getLong("model.id"),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),
                entityId,
                "4715a0df000000ac"
        );
        if (permission == 0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), doc.getLong("model.id"))) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
        showAddForm((Long) focusRowPkId, getModelId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any non-null return data from a closed form triggers a reload, whatever the action id.
        if (closedCallBackEvent.getReturnData() != null) {
            reFreshBillList();
        }
        // For the edit form's callback, a non-empty list of strings is joined with "、" and shown
        // as the overlap warning. Other return types only cause the reload above.
        if (closedCallBackEvent.getActionId().equals(CLOSEREFRESHKEY) && closedCallBackEvent.getReturnData() instanceof List && CollectionUtils.isNotEmpty((List<String>) closedCallBackEvent.getReturnData())) {
            List<String> returnData = (List<String>) closedCallBackEvent.getReturnData();
            String message = BgControlUtils.handleMessageList("、", returnData);
            getView().showMessage(ResManager.loadKDString("已存在别的业务模型的预算版本的生效时间段重合，请检查！",
                    "ControlVersionListPlugin_22", "epm-eb-formplugin", new Object[0]), message, MessageTypes.Default);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        // Deletes only when the callback id is DELETE and the dialog result equals Yes.
        if (DELETE.equals(confirmId)
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            deteControlVersion();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        e.getKey();
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Hands fuzzy-search result rewriting to the shared ControlModelFuzzySearchCommon
        // instance.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 体系范围控制
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            // Only the main list control gets the model restriction; other BillList sources pass
            // through unfiltered.
            if ("billlistap".equals(billList.getKey())) {
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                e.getQFilters().add(new QFilter("model", "in", modelIds));
            }
        }
    }

    /**
     * Resolves the model for the current action from the focused row's eb_controlversion record.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        BillList billList = this.getControl("billlistap");
        Long id = (Long) billList.getFocusRowPkId();
        DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion", "model.id,bussmodel.id", new QFilter[]{new QFilter("id", "=", id)});
        // 区分新增和修改操作
        if (BTN_ADD.equals(this.getPageCache().get(CACHE_ITEM_KEY))
                || IDUtils.isEmptyLong(id) || doc == null) {
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_versioncontrollist", getView());
        } else {
            modelId = doc.getLong("model.id");
        }
        return modelId;
    }

    /**
     * 删除对应的版本
     */
    public void deteControlVersion() {
        // The check below removes blocked rows from this same collection, so allNum records the
        // count before removal and rows.size() afterwards is the number deleted.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        int allNum = rows.size();
        List<String> errorInfos = checkDelBillListByControlRecordExist(rows);

        // When every selected row was blocked, no transaction is opened.
        if (rows.size() > 0) {
            // 开启事务
            try (TXHandle th = TX.required()) {
                try {
                    QFilter idqfilter = new QFilter("id", "in", rows.getPrimaryKeyValues());
                    DeleteServiceHelper.delete("eb_controlversion", new QFilter[]{idqfilter});
                    writeSuccessLog(ResManager.loadKDString("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin", new Object[0]), StringUtils.join(rows.getPrimaryKeyValues(), ","));
                    // Clears the scenario/version cache after the delete inside the transaction.
                    CacheServiceHelper.clearCacheByScenVer();
                } catch (Exception ex) {
                    // 标记当前事务回滚
                    th.markRollback();
                    writeFailLog(ResManager.loadKDString("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin", new Object[0]), "");
                    throw new KDBizException(ResManager.loadResFormat("删除失败%1", "ControlVersionListPlugin_5", "epm-eb-formplugin", new Object[]{ex.getMessage()}));
                }
            }  // 提交事务
        }

        // Identical messages are collapsed before display.
        errorInfos = errorInfos.stream().distinct().collect(Collectors.toList());
        // The summary only appears when something was blocked. For example, 5 selected rows with 2
        // blocked gives "5 total, 3 succeeded, 2 failed". A fully successful delete shows no
        // dialog.
        if (errorInfos.size() > 0) {
            int sussNum = rows.size();
            int failNum = allNum - sussNum;
            String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条", "ControlVersionListPlugin_20",
                    "epm-eb-formplugin", allNum, sussNum, failNum);
            CommonServiceHelper.showErrorInfoFormWithTitle(getView(), errorInfos,
                    ResManager.loadKDString("删除结果", "ControlVersionListPlugin_21",
                            "epm-eb-formplugin", new Object[0]), title);
        }
        // Reloads the list and clears the selection, including after a partial delete.
        reFreshBillList();
    }

    /**
     * 校验删除对应的版本
     *
     * @param rows 列表选择的数据
     * @return List<String> 错误提示信息
     */
    @NotNull
    private List<String> checkDelBillListByControlRecordExist(ListSelectedRowCollection rows) {
        // Loads the model and business model of each selected record and removes from rows every
        // record whose model (and business model, if the model uses them) already has control
        // records. It returns one message per blocked group.
        List<String> errorInfos = new ArrayList<>(16);
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_controlversion",
                "id," + "model.id"
                + ",model.shownumber,model.name,bussmodel.id,bussmodel.number,bussmodel.name",
                new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())});
        if (docs != null && !docs.isEmpty()) {
            Map<String, Boolean> hasErrorMap = new HashMap<>(docs.size());
            for (DynamicObject doc : docs) {
                // Groups records by model show number and business model number joined with "!",
                // for example "M01!BM1", so the control-record check and its message happen once
                // per blocked group.
                String key = doc.getString("model.shownumber") + "!" + doc.getString("bussmodel.number");
                // A new key starts as false. It becomes true only when a check fails, so groups
                // that pass are checked again for each of their records.
                boolean isError = hasErrorMap.computeIfAbsent(key, f -> false);
                if (isError) {
                    // A later record in an already blocked group is removed silently, with no
                    // second message.
                    rows.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                } else {
                    long modelId = doc.getLong("model.id");
                    // Models with business models are checked per model and business model pair;
                    // other models are checked by model alone.
                    Boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
                    if (hasBusinessModel) {
                        // 判断是否存在控制记录
                        long bussModelId = doc.getLong("bussmodel.id");
                        isError = BgControlUtils.hasBgControlRecord(modelId, bussModelId);
                    } else {
                        isError = BgControlUtils.hasEbBgControlRecord(modelId);
                    }
                    if (isError) {
                        hasErrorMap.put(key, true);
                        // Matches the row by comparing string forms of the ids, because the record
                        // id and the row's primary key value may be of different types.
                        rows.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                        String modelName = doc.getString("model.name");
                        String bussModelName = doc.getString("bussmodel.name");
                        if (hasBusinessModel) {
                            errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已存在控制记录，无法删除",
                                    "ControlVersionListPlugin_18", "epm-eb-formplugin", modelName, bussModelName));
                        } else {
                            errorInfos.add(ResManager.loadResFormat("体系“%1”已存在控制记录，无法删除",
                                    "ControlVersionListPlugin_19", "epm-eb-formplugin", modelName));
                        }
                    }
                }
            }
        }
        return errorInfos;
    }

    private void reFreshBillList() {
        BillList billList = this.getControl("billlistap");
        // Clearing first keeps a stale selection from surviving into the reloaded rows.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 弹出新增/修改的页面
     *
     * @param fpkid   记录id
     * @param modelId 模型id
     */
    private void showAddForm(Long fpkid, Long modelId) {
        // 体系id为空时提示选择体系
        if (IDUtils.isEmptyLong(modelId)) {
            // Without a model no form opens, so the add and edit paths both depend on a resolved
            // model id.
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ControlVersionListPlugin_6", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        BaseShowParameter base = new BaseShowParameter();
        // A non-zero id opens the stored record in edit mode. Its parameters pass the model both
        // as KEY_MODEL_ID and as the custom parameter "model". The zero id branch opens a blank
        // ADDNEW form with only KEY_MODEL_ID.
        if (fpkid != 0) {
            // 修改的页面
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_controlversion");
            openParameter.put("pkId", String.valueOf(fpkid));
            openParameter.put("KEY_MODEL_ID", modelId);
            // The map-based factory must yield a BaseShowParameter for this cast and the later
            // setters to work.
            base = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
            base.setPkId(fpkid);
            base.setBillStatus(BillOperationStatus.EDIT);
            base.setCustomParam("model", modelId);
        } else {
            base.setBillStatus(BillOperationStatus.ADDNEW);
            base.setFormId("eb_controlversion");
            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", modelId);
            base.setCustomParams(params);
        }
        // Opens as a modal dialog in the _submaintab_ target. The CLOSEREFRESHKEY callback lets
        // closedCallBack refresh the list when the form closes.
        base.getOpenStyle().setShowType(ShowType.Modal);
        base.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSEREFRESHKEY);
        base.setCloseCallBack(closeCallBack);
        this.getView().showForm(base);
    }

    /**
     * Returns the same "model" key that setFilter restricts and registerListener adds as a custom
     * control.
     */
    public String getModelFieldKey() {
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
    }
}
