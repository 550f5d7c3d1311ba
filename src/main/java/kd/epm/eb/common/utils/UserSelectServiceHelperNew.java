package kd.epm.eb.common.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;

/**
 * 用户上次的选择：eb_userselect，每个用户（modifier）每个应用（application，ApplicationTypeEnum 的 index）一行，
 * 记录体系（model）、业务模型（bizmodel）、组织、期间、币种、版本、表单（formid）与时间（date）。
 */
public class UserSelectServiceHelperNew {

    private static final String USER_SELECT = "eb_userselect";
    private static final String FIELDS = "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype";

    /** 当前用户在这些应用中最近的选择；没有时为 null */
    public static DynamicObject getUserSelect(IFormView view, List<String> appTypes) {
        QFilter filter = new QFilter("modifier", "=", UserUtils.getUserId());
        if (appTypes != null && !appTypes.isEmpty()) {
            filter.and(new QFilter("application", "in", appTypes));
        }
        List<DynamicObject> rows = QueryServiceHelper.query(USER_SELECT, FIELDS, filter.toArray(), "date desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 用户在应用中的选择；没有时为 null */
    public static UserSelectModel getUserSelect(Long userId, String selectFields, ApplicationTypeEnum application, IFormView view) {
        QFilter filter = new QFilter("modifier", "=", userId);
        if (application != null) {
            filter.and(new QFilter("application", "=", application.getIndex()));
        }
        List<DynamicObject> rows = QueryServiceHelper.query(USER_SELECT,
                StringUtils.isEmpty(selectFields) ? FIELDS : selectFields, filter.toArray(), "date desc", 1);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        UserSelectModel model = new UserSelectModel();
        model.setModel(getLong(row, "model"));
        model.setBizModelId(getLong(row, "bizmodel"));
        return model;
    }

    /** 保存当前用户在应用中选择的体系与业务模型 */
    public static void saveUserSelectBizModel(long modelId, Long bizModelId, String formId, String application) {
        saveUserSelect(UserUtils.getUserId(), application, modelId, bizModelId, formId);
    }

    /** 保存用户在应用中选择的体系与业务模型（bizModelId 为 null 时：体系未变则保留原业务模型，否则清空） */
    public static void saveUserSelect(Long userId, String application, Long modelId, Long bizModelId, String formId) {
        QFilter filter = new QFilter("modifier", "=", userId).and(new QFilter("application", "=", application == null ? "" : application));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(USER_SELECT, FIELDS, filter.toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            row.set("modifier", userId);
            row.set("application", application == null ? "" : application);
        }
        Long oldModel = getLong(row, "model");
        row.set("model", modelId == null ? 0L : modelId);
        if (bizModelId != null) {
            row.set("bizmodel", bizModelId);
        } else if (!IDUtils.equals(oldModel, modelId)) {
            row.set("bizmodel", 0L);
        }
        if (StringUtils.isNotEmpty(formId)) {
            row.set("formid", formId);
        }
        row.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static Long getLong(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return 0L;
        }
        Object value = row.get(field);
        return value instanceof DynamicObject ? IDUtils.toLong(((DynamicObject) value).getPkValue()) : IDUtils.toLong(value);
    }
}
