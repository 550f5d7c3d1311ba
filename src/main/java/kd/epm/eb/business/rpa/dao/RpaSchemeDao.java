package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * RPA 机器人方案（eb_rpa_scheme：rpaintegration、status、entrytemplate.template、entryentity.entityref、exportpath、filetype）
 */
public class RpaSchemeDao {

    static final String ENTITY = "eb_rpa_scheme";
    private static final RpaSchemeDao INSTANCE = new RpaSchemeDao();

    public static RpaSchemeDao getInstance() {
        return INSTANCE;
    }

    /** 这些考察对象是否被 RPA 机器人方案引用 */
    public boolean checkEntityByRpaSchemeRef(DynamicObject[] entityRefs) {
        Object[] ids = Arrays.stream(entityRefs).map(DynamicObject::getPkValue).toArray();
        return QueryServiceHelper.exists(ENTITY, new QFilter("entryentity.entityref", "in", ids).toArray());
    }

    /** 这些集成方案是否被机器人方案引用；禁用时只看启用的机器人方案 */
    public boolean checkRpaIntegrationByRef(List<Long> integrationIds, RpaConstants.Status status) {
        QFilter filter = new QFilter("rpaintegration", "in", integrationIds);
        if (status == RpaConstants.Status.DISABLE) {
            filter.and("status", "=", RpaConstants.Status.ENABLE.getValue());
        }
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }
}
