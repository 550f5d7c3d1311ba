/*
 * List page for input-type integration schemes stored in the eb_integration form. After creation,
 * it gets the model through UserSelectUtil, lets a modelId custom parameter passed from a
 * data-source page override it, stores the model and refreshes the execute-scheme tree. A
 * hyperlink click in the bill list cancels the default handling, reads the row's schemeType and
 * opens that scheme in a new main tab in edit mode. Before the form is shown,
 * showParameterSpecialDeal forwards the EAS-related custom parameters of this page and replaces
 * the form's configured plugins with the plugin of the scheme type.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

public class DataIntegrationListPlugin extends DataIntegrationListBasePlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", Boolean.FALSE);
        // Without a model, setup stops with a tip, and the model field and tree stay unset.
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //由数据来源点击来的
        Object modelId1 = getView().getFormShowParameter().getCustomParam("modelId");
        // The override applies only when the value is a real Long that IDUtils treats as not null.
        // It is checked only after a user-selected model exists, so it cannot stand in for a
        // missing one.
        if (modelId1 instanceof Long && IDUtils.isNotNull((Long) modelId1)) {
            modelId = (Long) modelId1;
        }

        getModel().setValue("model", modelId);
        this.refreshExecuteSchemeTree(modelId);
    }

    @Override
    public void executeTrigger() {
        super.executeTrigger();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling suppresses the default list hyperlink behaviour, so only the custom form
        // opening below takes place.
        args.setCancel(true);

        BillList billList = this.getView().getControl("billlistap");
        // 点击行Id
        Long focusId = (Long) billList.getFocusRowPkId();
        //-------------------------------------------------------------- 集成方案类型
        DynamicObject query = QueryServiceHelper.queryOne(this.getBillFormId(), "schemeType", new QFilter("id", "=", focusId).toArray());
        // Only schemeType is queried. A null result means the clicked row no longer exists, and
        // nothing is opened.
        if (query == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案不存在，可能已经被删除。", "DataIntegrationListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //-------------------------------------------------------------- 打开的表单参数
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins this page id, the form id and the row id. For example, page P, form
        // eb_integration and row 42 give "Peb_integration42", so the same row opened again from
        // this list yields the same page id.
        showParameter.setPageId(this.getView().getPageId() + this.getBillFormId() + focusId);
        showParameter.setFormId(this.getBillFormId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(focusId);
        //-------------------------------------------------------------- 特殊处理
        IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(query.getString("schemeType"));
        this.showParameterSpecialDeal(showParameter, schemeType);
        //-------------------------------------------------------------- 打开表单
        this.getView().showForm(showParameter);
    }

    @Override
    protected void showParameterSpecialDeal(BaseShowParameter showParameter, IntegrationSchemeType schemeType) {
        super.showParameterSpecialDeal(showParameter, schemeType);
        //-------------------------------------------------------------- 数据来源带过来的
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These values come from whatever page opened this list, such as a data source page, and
        // are copied onto the new form as they are.
        showParameter.setCustomParam("easdbId", formShowParameter.getCustomParam("easdbId"));
        showParameter.setCustomParam("srcDsId", formShowParameter.getCustomParam("srcDsId"));
        showParameter.setCustomParam("easModelID", formShowParameter.getCustomParam("easModelID"));
        showParameter.setCustomParam("easModelNumber", formShowParameter.getCustomParam("easModelNumber"));
        showParameter.setCustomParam("easModelName", formShowParameter.getCustomParam("easModelName"));
        // 清除表单原有插件，改用方案类型对应的插件
        FormConfig formConfig = FormMetadataCache.getFormConfig(this.getBillFormId());
        // Clearing the configured plugin list leaves the scheme-type plugin added below as the
        // custom plugin on the opened form.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(schemeType.getPlugin());
    }

    @Override
    protected String getBillFormId() {
        // Form id used for the row query, the page id and the form config above.
        return "eb_integration";
    }

    @Override
    protected DataIntegrationType getDataIntegrationType() {
        // Tells the shared list base class that this page serves input-type integration.
        return DataIntegrationType.INPUT;
    }
}
