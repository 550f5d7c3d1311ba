package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 插件公共方法：体系 F7 的过滤、表单参数、复选框取值。
 */
public class PluginUtils {

    /** 体系 F7 不再加平台默认过滤的参数 */
    private static final String NO_DEFAULT_FILTER = "noNeedDefaultQFilter";

    private PluginUtils() {
    }

    /** 体系 F7：只列当前用户是管理员的体系，另加 filters */
    public static void setModelByManager(BeforeF7SelectEvent evt, List<QFilter> filters, IFormView view) {
        List<QFilter> qFilters = evt.getCustomQFilters();
        if (filters != null) {
            qFilters.addAll(filters);
        }
        qFilters.add(new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser()));
        evt.getFormShowParameter().setCustomParam(NO_DEFAULT_FILTER, "true");
    }

    /** 体系 F7：只列当前用户在界面所在应用下可用的体系 */
    public static void setModelFilter(BeforeF7SelectEvent evt, IFormView view) {
        evt.getCustomQFilters().addAll(ModelUtil.getModelFilter(view));
        evt.getFormShowParameter().setCustomParam(NO_DEFAULT_FILTER, "true");
    }

    public static Object getCustomParams(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /** 复选框字段是否勾选 */
    public static boolean getCheckBoxValue(IDataModel model, String key) {
        Object value = model.getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
