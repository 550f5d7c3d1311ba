package kd.epm.eb.business.memberf7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员 F7：按体系与维度生成参数，打开成员选择界面（单选树、多选列表、外部系统虚拟成员）。
 * 界面的自定义参数 f7Parameter 为参数对象的序列化串（SerializationUtils.serializeToBase64），另有 modelId、dimension、viewId 便于查看。
 */
public class NewF7Utils {

    private static final Log log = LogFactory.getLog(NewF7Utils.class);

    /** 成员单选 F7 */
    private static final String FORM_SINGLE = "eb_singlememberf7";
    /** 成员多选 F7 */
    private static final String FORM_MULTIPLE = "eb_multiplememberf7";
    /** 外部系统虚拟成员 F7 */
    private static final String FORM_VIRTUAL = "eb_virtualmemberf7";
    /** 自定义参数：F7 参数 */
    private static final String PARAM_F7 = "f7Parameter";

    /** 体系下编码为 dimNumber 的维度（epm_dimension），不存在时为 null */
    public static DynamicObject getDimension(Long modelId, String dimNumber) {
        if (IDUtils.isNull(modelId) || dimNumber == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name,shortnumber,membermodel,model",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
    }

    public static MemberF7Parameter singleF7(Long modelId, DynamicObject dimension) {
        return createF7(modelId, dimension, null, false);
    }

    /** 单选 F7 参数，返回 returnClassName 类型的数据（默认 ListSelectedRowCollection） */
    public static MemberF7Parameter singleF7(Long modelId, DynamicObject dimension, String returnClassName) {
        return createF7(modelId, dimension, returnClassName, false);
    }

    /** 多选 F7 参数 */
    public static MemberF7Parameter multipleF7(Long modelId, DynamicObject dimension, String returnClassName) {
        return createF7(modelId, dimension, returnClassName, true);
    }

    private static MemberF7Parameter createF7(Long modelId, DynamicObject dimension, String returnClassName, boolean multiSelect) {
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(modelId);
        DynamicObject model = IDUtils.isNull(modelId) ? null
                : QueryServiceHelper.queryOne("epm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model != null) {
            param.setModelNumber(model.getString("number"));
        }
        if (dimension != null) {
            param.setDimensionId(dimension.getLong("id"));
            param.setDimensionNumber(dimension.getString("number"));
            param.setDimensionName(dimension.getString("name"));
            param.setEntityNumber(dimension.getString("membermodel"));
        }
        param.setMultiSelect(multiSelect);
        param.setReturnClassName(returnClassName == null ? kd.bos.entity.datamodel.ListSelectedRowCollection.class.getName() : returnClassName);
        return param;
    }

    public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /** 在基础资料字段的 F7 事件中改为打开成员 F7，选中的成员回填该字段 */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param) {
        openF7(evt, param, null);
    }

    /** 在基础资料字段的 F7 事件中改为打开成员 F7；closeCallBack 为空时选中的成员回填该字段 */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param, CloseCallBack closeCallBack) {
        FormShowParameter shown = evt.getFormShowParameter();
        if (shown instanceof ListShowParameter) {
            fill((ListShowParameter) shown, param, formId(param));
            if (closeCallBack != null) {
                shown.setCloseCallBack(closeCallBack);
            }
            return;
        }
        evt.setCancel(true);
        Object source = evt.getSource();
        IFormView view = source instanceof Control ? ((Control) source).getView() : null;
        if (view != null) {
            openF7(view, param, closeCallBack);
        }
    }

    /** 打开成员 F7 */
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
        show(view, param, closeCallBack, formId(param));
    }

    /** 打开外部系统（如合并报表）的虚拟成员 F7 */
    public static void openVirtualF74JC(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
        show(view, param, closeCallBack, FORM_VIRTUAL);
    }

    /** 体系等基础资料的 F7 列表中选中字段当前的值 */
    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent e) {
        Object source = e.getSource();
        if (!(source instanceof FieldEdit)) {
            return;
        }
        FieldEdit edit = (FieldEdit) source;
        IDataModel model = edit.getModel();
        if (model == null) {
            return;
        }
        Object value = e.getRow() >= 0 ? model.getValue(edit.getFieldKey(), e.getRow()) : model.getValue(edit.getFieldKey());
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (pk != null && IDUtils.isNotNull(IDUtils.toLong(pk))) {
            showParameter.setSelectedRow(pk);
        }
    }

    private static String formId(MemberF7Parameter param) {
        return param.isMultiSelect() ? FORM_MULTIPLE : FORM_SINGLE;
    }

    private static void show(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack, String formId) {
        ListShowParameter showParameter = new ListShowParameter();
        fill(showParameter, param, formId);
        showParameter.setLookUp(Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    private static void fill(ListShowParameter showParameter, MemberF7Parameter param, String formId) {
        showParameter.setFormId(formId);
        if (param.getEntityNumber() != null) {
            showParameter.setBillFormId(param.getEntityNumber());
        }
        showParameter.setMultiSelect(param.isMultiSelect());
        if (param.getDimensionName() != null) {
            showParameter.setCaption(param.getDimensionName());
        }
        showParameter.setCustomParam("modelId", param.getModelId());
        showParameter.setCustomParam("dimension", param.getDimensionNumber());
        showParameter.setCustomParam("viewId", param.getViewId());
        showParameter.setCustomParam(PARAM_F7, SerializationUtils.serializeToBase64(param));
        log.info("open member F7 " + formId + ": model " + param.getModelId() + ", dimension " + param.getDimensionNumber());
    }
}
