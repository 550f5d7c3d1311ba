package kd.epm.eb.business.rpa.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * RPA 任务日志（eb_rpa_tasklog：tasktype、status、entity、template 为逗号分隔的编码、createtime）
 */
public class RpaTaskLogDao {

    private static final RpaTaskLogDao INSTANCE = new RpaTaskLogDao();

    public static RpaTaskLogDao getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection queryByTime(Date startTime, Date endTime) {
        QFilter filter = new QFilter("createtime", ">=", startTime).and("createtime", "<=", endTime);
        return QueryServiceHelper.query("eb_rpa_tasklog", "id,tasktype,status,entity,template", filter.toArray());
    }
}
