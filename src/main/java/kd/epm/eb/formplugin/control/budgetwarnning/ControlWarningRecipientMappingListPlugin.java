/*
 * List plugin for recipient mapping records (bgc_recipientmapping), filtered by the model and
 * business model chosen in the list header. setFilter replaces the incoming filters with one
 * filter: the default record OR the rows of the current model, plus any search conditions. Modify
 * and delete are blocked for the default record, and modify is blocked when more than one row is
 * selected. State is shared through the page cache under the keys defaultid, KEY_MODEL_ID,
 * isHyperLinkClick, noneModels and schemeQfilter. hyperLinkClick must run before beforeDoOperation
 * so a modify opened from a link skips the multi-row check.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.control.ModelFilterContainerPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预算预警收件人映射-列表显示插件
 */
public class ControlWarningRecipientMappingListPlugin extends ModelFilterContainerPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Compared with the operation type in beforeDoOperation.
     */
    private static final String OPER_MODIFY = "modify";
    /**
     * Set by hyperLinkClick and read, then removed, in beforeDoOperation, so it covers only the
     * operation that follows the click.
     */
    private static final String CACHE_IS_HYPERLINK_CLICK = "isHyperLinkClick";
    private static final String STR_TRUE = "true";

    @Override
    public void initialize() {
        // The model and business model header fields are custom controls; the model field gets its
        // control from onGetControl.
        super.initialize();
        //列表头加入自定义对象
        this.getView().addCustomControls(new String[]{"model", "businessmodel"});
        //为工具栏按钮添加监听事件
        this.addItemClickListeners(new String[]{"toolbarap","viewbailorg"});
    }

    /**
     * Queries the default record's id once and caches it in the page cache; a missing default is
     * cached too, so later calls do not query again.
     */
    private String getDefaultId(){
        String defaultId =(String) this.getPageCache().get("defaultid");
        if(defaultId==null){
            QFilter filter=new QFilter("isdefault","=",Boolean.TRUE);
            DynamicObject dynamicObject=QueryServiceHelper.queryOne("bgc_recipientmapping","id",filter.toArray());
            defaultId=dynamicObject==null?"":String.valueOf(dynamicObject.get("id"));
            getPageCache().put("defaultid",defaultId);
        }
        return defaultId;
    }

    @Override
    public void packageData(PackageDataEvent event) {
        String defid=getDefaultId();
        // The default row's number column is shown without a link, which keeps that row from being
        // opened for editing.
        if(defid!=null && defid.equals(event.getRowData().getString("id"))){
            event.getNoLinkKey().add("number");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Only forms of the eb app running in new EB mode get the newEbForm flag.
        if ("eb".equals(formShowParameter.getAppId()) && ModelUtil.isNewEb()) {
            formShowParameter.setCustomParam("newEbForm", STR_TRUE);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration hyperLinkClick is never called, and a modify opened from a
        // link would hit the multi-row check.
        BillList billList = this.getControl("billlistap");
        // 为列表添加列表超链接打开事件的监听
        billList.addHyperClickListener(this);
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Marks the coming modify operation as started from a single row's link.
        this.getPageCache().put(CACHE_IS_HYPERLINK_CLICK, STR_TRUE);
    }

    /**
     * 修改、删除时校验默认方案；查看保底组织时打开对应页面
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        // checkDefault throws KDBizException if any selected row is the default, which ends the
        // click handling.
        if ("bar_modify".equals(key)||"bar_delete".equals(key)){
            checkDefault(billList);
        }


        // Opens the bail org page in a new main tab, scoped to the current model id.
        if("viewbailorg".equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_bailorg_modify");
            // 传入模型参数
            showParameter.setCustomParam("model", getModelId());
            // 打开为新页签
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }
    }
    /**
     * 列表新增编辑预置参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Anonymous HashMap subclass filled in its initializer; the opened bill form receives the
        // current model and business model ids.
        Map<String, Object> customParams = new HashMap<String, Object>() {
            {
                put("KEY_MODEL_ID", getModelId());
                put("KEY_BUSMODEL_ID", getBusinessModelId());
            }
        };
        e.getParameter().setCustomParams(customParams);
        super.beforeShowBill(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Matched case-insensitively, so both "model" and "MODEL" trigger the refresh.
        if ("MODEL".equalsIgnoreCase(propName)) {
            //模型值被修改
            Object obj = getModel().getValue("model");
            if (obj == null) {
                // Clearing the key makes setFilter skip its model condition.
                getPageCache().put("KEY_MODEL_ID", null);
            }
            if (obj instanceof  DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                // Stored as a string; setFilter reads it back with IDUtils.toLong.
                getPageCache().put("KEY_MODEL_ID", modelId.toString());
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }
            //刷新列表
            refreshData();
            dealModelChanged4Bg(e);
        }
    }
    // 刷新列表
    protected void refreshData() {
        BillList list = (BillList) getControl("billlistap");
        if (list != null) {
            // Selection is cleared first so rows chosen under the old model are not carried into
            // later operations.
            list.clearSelection();
            list.refreshData();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if (OPER_MODIFY.equals(opType)) {
            // A link always opens one row, so the current multi-row selection is only checked when
            // the modify came from the toolbar.
            if (!StringUtils.equals(STR_TRUE, this.getPageCache().get(CACHE_IS_HYPERLINK_CLICK))){
                BillList bl = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = bl.getSelectedRows();
                // Example: three rows selected and modify clicked shows the tip and cancels the
                // operation.
                if(selectedRows!=null && selectedRows.getPrimaryKeyValues().length > 1){
                    getView().showTipNotification(ResManager.loadKDString("只能选择一条记录进行修改。","ControlWarningRecipientMappingListPlugin_1","epm-eb-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                checkDefault(bl);
            }
        }
        this.getPageCache().remove(CACHE_IS_HYPERLINK_CLICK);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // When the list is opened as an F7 selection list, its filters are left unchanged.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            return;
        } else {
            try {
                if (this.getPageCache().get("noneModels") != null) {
                    // "1 = -1" never holds, so the list shows no rows when the noneModels key is
                    // set.
                    e.getQFilters().add(new QFilter("1", "=", -1));
                    return;
                }
                if (this.getPageCache().get("schemeQfilter") != null) {
                    if (getPageCache().get("KEY_MODEL_ID") != null) {
                        e.getQFilters().add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
                    }
                    Long businessModel = getBusinessModelId();
                    if (IDUtils.isNotEmptyLong(businessModel)) {
                        e.getQFilters().add(new QFilter("businessmodel.id", "=", businessModel));
                    }
                }
                // Folds every filter that is not about model or business model into one AND chain;
                // model conditions are skipped because they are rebuilt below.
                QFilter qFilter = null;
                for (QFilter q : e.getQFilters()) {
                    if (q.getProperty().startsWith("businessmodel")) {
                        continue;
                    } else if (q.getProperty().startsWith("model")) {
                        continue;
                    } else {
                        // 将快速搜索条件转换为模糊匹配
                        if ("1".equals(q.getProperty())) {
                            String text = q.getValue().toString();
                            if (text.contains("#")) {
                                String[] parts = text.split("#");//[0]:待比较参数值,[1]:用户编辑的值
                                String[] fields = parts[0].split(",");//[0]:number或name,[1]：def0或def1
                                q.setProperty(fields[0]);
                                q.__setCP("like");
                                q.__setValue("%" + parts[1] + "%");
                                if (fields.length > 1) {
                                    q.or(new QFilter(fields[1], "like", "%" + parts[1] + "%"));
                                }
                            }
                        }
                        if (qFilter != null) {
                            qFilter.and(q);
                        } else {
                            qFilter = q;
                        }
                    }
                }
                // All incoming filters, including the main org filter, are dropped; only qf is
                // added back at the end.
                e.setMainOrgQFilter(null);
                e.getQFilters().clear();
                Long modelId = getModelId();
                // The default record is always listed. Example: model 100 with a number search
                // gives isDefault = 1 OR (model = 100 AND number like '%abc%').
                QFilter qf = new QFilter("isDefault", "=", "1");
                // A model id of 0 means no model is chosen, and "1 = 1" lists every row; the
                // search conditions collected above are then not applied.
                if(!modelId.equals(0L)) {
                    QFilter modelFilter = new QFilter("model", "=", modelId);
                    // Models of this kind are also narrowed to the business model chosen in the
                    // header.
                    if(CommonUtils.isBgmdModel(modelId)){
                        modelFilter.and(new QFilter("businessmodel", "=", getBusinessModelId()));
                    }
                    if (qFilter != null) {
                        modelFilter.and(qFilter);
                    }
                    qf.or(modelFilter);
                }else{
                    qf.or(new QFilter("1", "=", 1));
                }

                // Walks the nested filters of qf one and two levels deep and turns string
                // createdate or modifydate values into Date objects using the pattern yyyy-MM-dd
                // HH:mm:ss; a string that does not match throws, which the catch below handles.
                for (QFilter.QFilterNest nest : qf.getNests(true)) {
                    QFilter filter = nest.getFilter();

                    Date date = new Date();
                    if (("createdate".equals(filter.getProperty()) || "modifydate".equals(filter.getProperty())) && !(filter.getValue() instanceof Date)) {
                        filter.__setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) filter.getValue()));
                    }
                    if (filter.getNests(true) != null) {
                        for (QFilter.QFilterNest filterNest : filter.getNests(true)) {
                            QFilter filter1 = filterNest.getFilter();
                            if (("createdate".equals(filter1.getProperty()) || "modifydate".equals(filter1.getProperty())) && !(filter1.getValue() instanceof Date)) {
                                filter1.__setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) filter1.getValue()));
                            }
                        }

                    }
                }
                e.getQFilters().add(qf);
            } catch (Exception ex) {
                // On any failure the filters are replaced with a never-true condition before
                // rethrowing, so the list shows no rows instead of an unfiltered list.
                e.getQFilters().clear();
                e.getQFilters().add(new QFilter("1", "=", -1));
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("model".equals(key)) {
            // Replaces the model field with a fuzzy-search-enabled control and binds it to this
            // view and model. Registering this plugin routes the F7 and fuzzy search events to
            // beforeF7Select and handleData.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Lets the shared helper rewrite the fuzzy search results for the model field.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void checkDefault(BillList billList){
        // Loads each selected row by primary key and throws on the first default one; rows that
        // cannot be loaded are skipped, and an empty selection passes.
        for (Object primaryKeyValue : billList.getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle(primaryKeyValue,"bgc_recipientmapping");
            if(dynamicObject!=null && dynamicObject.getBoolean("isdefault")){
                throw new KDBizException(ResManager.loadKDString("默认方案不允许操作。","ControlWarningRecipientMappingListPlugin_2","epm-eb-formplugin",new Object[0]));
            }
        }
    }
}
