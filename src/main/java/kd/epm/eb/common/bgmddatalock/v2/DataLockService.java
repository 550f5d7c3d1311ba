package kd.epm.eb.common.bgmddatalock.v2;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 数据锁定（eb_datalock：体系 model、业务模型 bizmodel 下按组织 entity 与期间 period 的成员编码锁定数据）
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /** 业务模型的校验器：单元格的组织与期间被锁定时为锁定 */
    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("bizmodel", "=", bizModelId));
        Set<String> locks = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_datalock", "entity,period", filter.toArray())) {
            locks.add(row.getString("entity") + "|" + row.getString("period"));
        }
        return cell -> locks.contains(cell.get(SysDimensionEnum.Entity.getNumber()) + "|"
                + cell.get(SysDimensionEnum.BudgetPeriod.getNumber()));
    }
}
