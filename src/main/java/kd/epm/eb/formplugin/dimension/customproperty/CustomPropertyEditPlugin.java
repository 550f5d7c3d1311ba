/*
 * Drives the form for creating or editing a custom property that belongs to one dimension of one
 * model. When a new record is made, it takes the dimension and model ids passed by the opening
 * form, stores them in the page cache and on the record, and sets the display order one past the
 * current highest. Before a save it checks the record in a fixed order and stamps the modifier,
 * the time and a new version id. After a successful save it hands the saved id back to the parent
 * form and closes.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class CustomPropertyEditPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        String dimensionId = (String)view.getFormShowParameter().getCustomParam("dimensionId");
        String modelId = (String)view.getFormShowParameter().getCustomParam("model");
        // If either parameter is missing, the defaults below are never set. The save check on
        // model and dimension then blocks any save.
        if (StringUtils.isEmpty(dimensionId) || StringUtils.isEmpty(modelId)) {
            view.showTipNotification(ResManager.loadKDString("体系或维度不存在请返回后重试", "CustomPropertyEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            view.setEnable(false, new String[]{"number", "name"});
            return;
        }
        getPageCache().put("dimensionId", dimensionId);
        getPageCache().put("modelId", modelId);
        getModel().setValue("dimension", dimensionId);
        getModel().setValue("model", modelId);
        // Both ids must be numeric strings, or Long.parseLong throws NumberFormatException. If the
        // highest sequence in this dimension is 4, the new property gets 5.
        int maxdseq = DimensionPropertyServiceHelper.getInstance().getMaxSeq(Long.parseLong(modelId), Long.parseLong(dimensionId));
        getModel().setValue("dseq", maxdseq + 1);
        getModel().setValue("source", "0");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // The checks run in order, and the first one that fails cancels the save and shows only
        // its own message.
        if ("save".equals(opType)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            if (model == null || dimension == null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("读取体系和维度失败，请返回后重试", "CustomPropertyEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String number = (String) getModel().getValue("number");
            // This format check runs before the duplicate query, so a badly formed code never
            // reaches the database.
            if (!CheckStringsUtil.checkAllowNumStart(number)) {
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试", "CustomPropertyEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // Uniqueness is filtered by model only, not by dimension. A clash can therefore come
            // from another dimension, and the message names that dimension.
            String msgNumber = check("number", model);
            if (StringUtils.isNotEmpty(msgNumber)) {
                getView().showTipNotification(msgNumber);
                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String msgName = check("name", model);
            if (StringUtils.isNotEmpty(msgName)) {
                getView().showTipNotification(msgName);
                args.setCancel(true);
                return;
            }
            // These stamps are set only after every check has passed. Each successful save also
            // replaces the version with a new global id.
            getModel().setValue("modifier", UserUtils.getUserId());
            getModel().setValue("modifydate", TimeServiceHelper.now());
            getModel().setValue("version", DBServiceHelper.genGlobalLongId());
        }
        if ("close".equals(opType)) {
            // Marks the data as unchanged before the close goes ahead.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Looks for another custom property in the same model whose number, or trimmed localized name,
     * equals the form's value. It returns a formatted message if one is found and an empty string
     * if not. The number is compared as entered, without trimming. Any other field name adds no
     * value filter, so any property in the model would count as a clash.
     */
    private String check(String field, DynamicObject model) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.get("id"));
        if ("number".equals(field)) {
            String number = (String) getModel().getValue("number");
            builder.add("number", "=", number);
        } else if ("name".equals(field)) {
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            builder.add("name", "=", name.getLocaleValue().trim());
        }
        Object id = getModel().getValue("id");
        // Only a Long id excludes the record itself, so editing a stored property does not clash
        // with its own row.
        if (id instanceof Long) {
            builder.add(new QFilter("id", "!=", id));
        }
        // queryOne returns one matching row at most, and only its dimension name is used in the
        // message.
        DynamicObject cusProperty = QueryServiceHelper.queryOne("eb_customproperty", "id, dimension.number, dimension.name", builder.toArray());
        if (cusProperty != null) {
            if ("number".equals(field)) {
                return ResManager.loadResFormat("%1维度下已存在相同编码的自定义属性", "CustomPropertyEditPlugin_5", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});
            } else {
                return ResManager.loadResFormat("%1维度下已存在相同名称的自定义属性", "CustomPropertyEditPlugin_6", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});
            }
        }
        return "";
    }

    /**
     * 操作成功后，将id关闭弹窗传给父页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only a Save whose validation passed and that returned at least one primary key sends
        // anything back. The first key is sent as a string.
        if (e.getSource() instanceof Save) {
            if (issuccess && ids.size() > 0) {
                this.getView().returnDataToParent(String.valueOf(ids.get(0)));
                this.getView().close();
            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the model id from the record and expects the model field to be filled, as
        // afterCreateNewData does when the parameters are present.
        return IDUtils.toLong(((DynamicObject) getModel().getValue("model")).get("id"));
    }
}
