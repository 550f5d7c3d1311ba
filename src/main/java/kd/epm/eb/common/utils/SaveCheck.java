package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存前的校验：编码、名称（在体系及 getExtraFilter 范围内不重复），再按 getAllCheckTypes 依次调用 validate
 */
public interface SaveCheck {

    String NUMBER_CHECK = "numberCheck";
    String NAME_CHECK = "nameCheck";

    IDataModel getModel();

    Long getModelId();

    /** 正在编辑的对象 id，新增时为 0 */
    Long getPkId();

    String getEntityId();

    QFilter getExtraFilter();

    /** 全部校验类型，基础校验（getBaseCheckTypes）之外的由 validate 校验 */
    List<String> getAllCheckTypes();

    /** 一种校验，通过时为 null，否则为不通过的原因 */
    String validate(String checkType);

    default List<String> getBaseCheckTypes() {
        List<String> types = new ArrayList<>(4);
        types.add(NUMBER_CHECK);
        types.add(NAME_CHECK);
        return types;
    }

    /** 依次校验，返回第一个不通过的原因，都通过时为 null */
    default String saveValidate() {
        for (String type : getAllCheckTypes()) {
            String msg;
            if (NUMBER_CHECK.equals(type)) {
                Object number = getModel().getValue("number");
                msg = NumberCheckUtils.checkNumberRule(number == null ? null : number.toString());
                if (msg.isEmpty()) {
                    msg = exists("number", number) ? ResManager.loadKDString("编码已存在。", "SaveCheck_0", "epm-eb-common") : null;
                }
            } else if (NAME_CHECK.equals(type)) {
                Object name = getModel().getValue("name");
                if (name == null || name.toString().trim().isEmpty()) {
                    msg = ResManager.loadKDString("名称不能为空。", "SaveCheck_1", "epm-eb-common");
                } else {
                    msg = exists("name", name.toString()) ? ResManager.loadKDString("名称已存在。", "SaveCheck_2", "epm-eb-common") : null;
                }
            } else {
                msg = validate(type);
            }
            if (msg != null && !msg.isEmpty()) {
                return msg;
            }
        }
        return null;
    }

    /** 体系中（getExtraFilter 范围内）除自身外是否已有该值 */
    default boolean exists(String field, Object value) {
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter(field, "=", value));
        if (getExtraFilter() != null) {
            filter.and(getExtraFilter());
        }
        Long pkId = getPkId();
        if (pkId != null && pkId != 0L) {
            filter.and(new QFilter("id", "!=", pkId));
        }
        return QueryServiceHelper.exists(getEntityId(), new QFilter[] {filter});
    }
}
