/*
 * List of reject bills, scoped to the model chosen in the `model` field. On creation the model
 * comes from the user's saved choice; changing the model saves the new choice and reloads the
 * list. `setFilter` keeps only bills of that model, and a user who is not a model manager sees
 * only bills they proposed or created. Clicking a bill number opens the apply-bill form with a
 * caption and plugin chosen by bill type, in edit or view mode.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 申报驳回任务 列表
 **/
public class RejectBillListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final String MODEL_KEY = "model";
    private static final String BILLLIST_KEY = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        // When no model can be found, an error is shown and the field stays empty. `getModelId`
        // then returns 0, so the list filters on model 0.
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),MODEL_KEY, false);
        if (IDUtils.isNull(model)){
            getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "RejectUserEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        getModel().setValue(MODEL_KEY, model);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("btn_refresh".equals(itemKey)){
            this.refreshBillList();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MODEL_KEY.equals(key)){
            // Clearing the model skips saving the user's choice, but the list is still reloaded.
            DynamicObject model = (DynamicObject)getModel().getValue(MODEL_KEY);
            if(model!=null){
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),model.getLong("id"));
            }
            this.refreshBillList();
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if(billShowParameter instanceof BaseShowParameter){
            int statusVal = billShowParameter.getBillStatusValue();
            // The model id is passed only when the list opens a bill in add-new status; other
            // statuses get no extra parameter.
            if(statusVal == BillOperationStatus.ADDNEW.getValue()){
                billShowParameter.setCustomParam("modelId", getModelId());
            }
        }
    }

    private void refreshBillList(){
        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        // The selection is cleared before reloading so no row stays selected once the rows change.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();// 分录的fieldKey
        if(StringUtils.equals("billnumber", fieldName)) {
            // Cancelling the event stops the default hyperlink handling, so only the form built
            // below is opened.
            args.setCancel(true);
            // 这里这么判断,是因为如果是从控制台进去的(gotoform),那么是没有父视图的,关闭时也不需刷新父视图;
            //    而如果是从列表点进去的,反之
            IFormView parentView = this.getView().getParentView();

            // 当前单据ID
            Object objId = this.getFocusRowPkId();//申报单id
            // The bill is loaded by the focused row's primary key, which supplies the scheme, org,
            // type, number, status and proposer used below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_bgapplybill");//查询当前单据
            BaseShowParameter baseShowParameter = new BaseShowParameter();//创建显示参数
            baseShowParameter.setFormId("eb_bgapplybill");
            baseShowParameter.setCustomParam("pkId", objId);
            baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
            baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
            baseShowParameter.setCustomParam("modelId", getModelId());
            baseShowParameter.setCustomParam("bill_type", dynamicObject.getString("billtype"));
            baseShowParameter.setCustomParam("billnumber", dynamicObject.getString("billnumber"));
            String billtype = dynamicObject.getString("billtype");
            // The bill type picks the caption and extra plugin for one of three reject types. Any
            // other type throws, and no form opens.
            if(StringUtils.equals(billtype, ApplyBillType.APPLYREJECT.getNumber())) {//申报驳回
                baseShowParameter.setCaption(ApplyBillType.APPLYREJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.APPLYREJECT.getBillPlugin());
            }else if(StringUtils.equals(billtype, ApplyBillType.COLLECTREJECT.getNumber())) {//汇总驳回
                baseShowParameter.setCaption(ApplyBillType.COLLECTREJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.COLLECTREJECT.getBillPlugin());
            }else if(StringUtils.equals(billtype,ApplyBillType.REJECT.getNumber())){ //申报汇总驳回
                baseShowParameter.setCaption(ApplyBillType.REJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.REJECT.getBillPlugin());
            }else{
                throw new KDBizException(ResManager.loadResFormat("此驳回单类型为：%1 不是申报驳回单也不是汇总驳回单。","","epm-eb-formplugin",billtype));
            }
            baseShowParameter.setPkId(objId);
            // 以主页新标签页形式打开
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 处理状态控制权限
            String billStatus = dynamicObject.getString("billstatus");
            // 已经提交状态的,不允许再修改
            baseShowParameter.setStatus(OperationStatus.EDIT);
            Long proposer = dynamicObject.getLong("proposer.id");
            Long userId = getUserId();
            long modelId = getModelId();
            // Edit mode needs both conditions: the status is not "C", and the current user is the
            // proposer or a manager of the model. Example: a bill in status "C" opens read-only
            // even for its proposer.
            if(!"C".equals(billStatus) && (proposer.equals(userId) || MemberPermHelper.isModelManager(modelId))) {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
            // The page id joins this list's page id and the bill id, so each bill opened from this
            // list gets its own page id.
            baseShowParameter.setPageId(this.getView().getPageId() + objId.toString());
            // With no parent view the form is shown from this list. Otherwise the parent view
            // shows it, and `sendFormAction` pushes that command to the parent.
            if(parentView == null) {
                baseShowParameter.setParentPageId(this.getView().getPageId());
                baseShowParameter.setParentFormId(this.getView().getEntityId());
                this.getView().showForm(baseShowParameter);
            } else {
                baseShowParameter.setParentPageId(parentView.getPageId());
                baseShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(baseShowParameter);
                // 将指令推送到父视图
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        //filter model
        long modelId = getModelId();
        // The model filter is always added, even when `getModelId` returns 0.
        qFilters.add(new QFilter(MODEL_KEY,"=", modelId));
        Long userId = getUserId();
        // For users who are not model managers, the proposer-or-creator condition is added
        // alongside the model condition.
        if (!MemberPermHelper.isModelManager(modelId)){
            qFilters.add(new QFilter("proposer.id","=",userId).
                    or("creater.id", "=", userId));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public Long getModelId(){
        DynamicObject  modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj!=null){
            return modelObj.getLong("id");
        }
        return 0L;
    }
}
