/*
 * Edit-form plugin for an execute scheme node. For a new record, it copies the model, business
 * model, parent, type and parent display name from the custom form parameters into the data model
 * and sets the node type to OTHER. On load, it only refreshes the parent display name. Before a
 * Save runs, it checks the number format, then asks DataIntegrationExeSchemeService whether the
 * number and then the localized name already exist for the same model and integration type. The
 * first failed check cancels the save with a tip. The model id and type used for these checks come
 * from the form parameters, not from the record's fields.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.epm.eb.business.dataintegration.service.DataIntegrationExeSchemeService;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang.StringUtils;

public class DataIntegrationExecuteSchemePlugin extends AbstractBasePlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener must pass these custom parameters. model, bizmodel and parent are converted
        // with IDUtils.toLong before being stored, while type and parentName are stored as given.
        Object model = getCustomFormParam("model");
        Object bizModel = getCustomFormParam("bizmodel");
        Object parent = getCustomFormParam("parent");
        Object type = getCustomFormParam("type");
        Object parentName = getCustomFormParam("parentName");
        getModel().setValue("model", IDUtils.toLong(model));
        getModel().setValue("bizModel", IDUtils.toLong(bizModel));
        getModel().setValue("parent", IDUtils.toLong(parent));
        getModel().setValue("type", type);
        // Nodes created through this form get node type OTHER whatever the type parameter says.
        getModel().setValue("nodetype", ExecuteSchemeNodeType.OTHER.getVal());
        getModel().setValue("parentshow", parentName);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // parentshow is display-only and is not restored with the loaded record, so it is set
        // again from the form parameter on every load.
        getModel().setValue("parentshow", getCustomFormParam("parentName"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Save operations are validated; other operations get only the base class handling.
        if (source instanceof Save) {
            beforeDoSave(args);
        }
    }

    private void beforeDoSave(BeforeDoOperationEventArgs args) {
        // The record id is passed with both existence checks below, together with the model id and
        // integration type.
        Long id = (Long) getModel().getValue("id");


        // 编码
        String number = (String) getModel().getValue("number");
        // 校验编码规则
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        // A non-blank message from checkNumberRule means the number breaks the rule. The save is
        // cancelled and neither existence check runs.
        if (StringUtils.isNotBlank(checkNumber)) {
            getView().showTipNotification(checkNumber);
            args.setCancel(true);
            return;
        }

        // 名称
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");

        Long modelId = getModelId();
        DataIntegrationType type = getDataIntegrationType();
        // 同一体系下编码、名称不能重复
        boolean existNumber = DataIntegrationExeSchemeService.getInstance().existExecuteScheme(modelId, type, number, false, id);
        if (existNumber) {
            getView().showTipNotification(ResManager.loadKDString("该体系下已存在此编码，请修改后重试。", "DataIntegrationExecuteSchemePlugin_1", "epm-eb-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The fourth argument picks the check: false checks the number above, true checks the name
        // here. Only the current locale's text of the name is compared.
        boolean existName = DataIntegrationExeSchemeService.getInstance().existExecuteScheme(modelId, type, name.getLocaleValue(), true, id);
        if (existName) {
            getView().showTipNotification(ResManager.loadKDString("该体系下已存在此名称，请修改后重试。", "DataIntegrationExecuteSchemePlugin_2", "epm-eb-formplugin", new Object[0]));
            // This is the last check, so cancelling is enough without a return.
            args.setCancel(true);
        }
    }

    private DataIntegrationType getDataIntegrationType() {
        return DataIntegrationType.getTypeByVal((String) getCustomFormParam("type"));
    }


    @Override
    public Long getModelId() {
        return IDUtils.toLong(getCustomFormParam("model"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With the data-change check off, the form closes without prompting about unsaved edits.
        e.setCheckDataChange(false);
    }

}
