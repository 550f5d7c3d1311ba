package kd.epm.eb.business.applybill.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算分解单（eb_decomposebill）：分解路径 decppath 为自上而下各级分解单编号，以 ! 相连
 */
public class BgApplySplitUtil {

    private static final BgApplySplitUtil INSTANCE = new BgApplySplitUtil();

    public static BgApplySplitUtil getInstance() {
        return INSTANCE;
    }

    /** 由该路径上的分解单再分解出的各级分解单编号 */
    public Set<String> getAllChildBillNumbers(Long modelId, String stepPath) {
        Set<String> numbers = new HashSet<>(8);
        QFilter filter = new QFilter("model", "=", modelId).and("decppath", "like", stepPath + "!%");
        for (DynamicObject row : QueryServiceHelper.query("eb_decomposebill", "billnumber", filter.toArray())) {
            numbers.add(row.getString("billnumber"));
        }
        return numbers;
    }
}
