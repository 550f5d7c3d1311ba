/*
 * Edits an analysis report template in a dialog and returns it to the opener instead of saving it.
 * On new data it copies the model from the custom parameter and limits the bizmodel choices to
 * that model. In edit status it also fills the fields from the JSON data parameter. Pressing
 * btn_ok runs validator, which checks the number format and that the number and name are unique
 * within the model. It then returns an AnalyseReportTemplate to the parent and closes.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class AnalyseReportTemplateEditPlugin extends AbstractFormPlugin {


    private static final String MODEL = "model";
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getModel().setValue(MODEL, modelid);
        this.setValueWhenEdit();
        BasedataEdit bizmodel = (BasedataEdit) this.getControl("bizmodel");
        // The filter uses the model from the custom parameter, so only business models of that
        // same model can be picked.
        bizmodel.setQFilter(new QFilter(MODEL, "=", modelid));


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
          case BTN_OK: confirm();
            break;
        default:break;
        }
    }

    private void confirm() {
        if (!this.validator()) {
            return;
        }
        this.getView().returnDataToParent(this.getReportData());
        // The changed flag is cleared before closing, so the close does not treat the returned
        // values as unsaved edits.
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    private boolean validator() {
        //编码不能重复
        String number = (String)this.getModel().getValue("number");
        if (!AnalyseRptCommonService.numberFormatCheck(number, getView())) {
            return false;
        }
        // In edit status the id was copied from the data parameter, so the id filter stops the
        // template from clashing with its own number.
        Long id = (Long) this.getModel().getValue("id");
        QFBuilder qf1 = new QFBuilder(MODEL, "=", this.getModelId());
        qf1.add("number", "=", number);
        qf1.add("id", "!=", id);
        if (QueryServiceHelper.exists("eb_analysereporttemplate", qf1.toArrays())) {
            this.getView().showTipNotification(ResManager.loadKDString("编码在该体系下已经存在", "AnalyseReportTemplateEditPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            // In edit status the number may have been disabled because the template is shared; it
            // is enabled again so the duplicate can be corrected.
            if (isEdit()) {
                // 编辑页面才会禁用
                this.getView().setEnable(Boolean.TRUE, new String[] {"number"});
            }
            return false;
        }
        //名称不能重复
        QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
        String name = this.getModel().getValue("name").toString();
        qf.add("name", "=", name);
        
        // Matches are keyed by id, and the edited template is removed from them. Editing template
        // 7 named A, where only it matches, leaves an empty map and passes; another template named
        // A fails.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_analysereporttemplate", "id,number", qf.toArray());
        objectMap.remove(id);
        if (objectMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("名称在该体系下已经存在", "AnalyseReportTemplateEditPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public Long getModelId() {
        return (Long) getValue("model","id");
    }

    private AnalyseReportTemplate getReportData() {
        IDataModel iDataModel = this.getModel();
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setNumber(iDataModel.getValue("number").toString());
        template.setName(iDataModel.getValue("name").toString());
        template.setDescription(iDataModel.getValue("description").toString());
        template.setModelid(this.getModelId());
        // status holds the enabled flag. bizmodel is optional, and its id is copied only when one
        // is chosen.
        template.setEnable((Boolean) iDataModel.getValue("status"));
        DynamicObject bizModel = (DynamicObject) iDataModel.getValue("bizmodel");
        if (bizModel != null) {
            template.setBizModelid(bizModel.getLong("id"));
        }
        return template;
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    private void setValueWhenEdit() {
        if (isEdit()) {
            // The data parameter is an AnalyseReportTemplate serialized as JSON.
            AnalyseReportTemplate temp = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("data"), AnalyseReportTemplate.class);
            IDataModel iDataModel = this.getModel();
            iDataModel.setValue("number", temp.getNumber());
            iDataModel.setValue("name", temp.getName());
            iDataModel.setValue("description", temp.getDescription());
            iDataModel.setValue("status", temp.isEnable());

            iDataModel.setValue("bizmodel", temp.getBizModelid());

            Long id = temp.getId();
            if (id != null) {
                iDataModel.setValue("id", id);
                // A template with any share user keeps its number locked.
                if (QueryServiceHelper.exists("eb_analysereporttemplate", new QFilter("id", "=", id).and("shareusers.fbasedataid_id", "is not null", "").toArray())) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"number"});
                }
            }

            // In edit status the business model cannot be changed.
            this.getView().setEnable(Boolean.FALSE, new String[] {"bizmodel"});
        }
    }
}
