package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据操作上的预算控制业务规则：启用的控制过程方案（eb_bgcontrolprocess，enable 为 1，分录 entryentity 的 bill
 * 为单据）中的单据才挂预算控制规则；登记在 eb_opbizrule（bill 为单据编码）。
 */
public class OpBizRuleUtils {

    private static final Log log = LogFactory.getLog(OpBizRuleUtils.class);

    private static final String OP_BIZ_RULE = "eb_opbizrule";

    /** 按当前启用的控制过程方案重建登记：新增方案中的单据，去掉不再有方案的单据 */
    public static void updateOpBizRule() {
        Set<String> bills = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolprocess", "entryentity.bill.number",
                new QFilter[]{new QFilter("enable", "=", 1)})) {
            String bill = row.getString("entryentity.bill.number");
            if (StringUtils.isNotEmpty(bill)) {
                bills.add(bill);
            }
        }
        List<Object> removed = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query(OP_BIZ_RULE, "id,bill", new QFilter[0])) {
            if (!bills.remove(row.getString("bill"))) {
                removed.add(row.getLong("id"));
            }
        }
        if (!removed.isEmpty()) {
            DeleteServiceHelper.delete(OP_BIZ_RULE, removed.toArray());
        }
        List<DynamicObject> added = new ArrayList<>(bills.size());
        for (String bill : bills) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(OP_BIZ_RULE);
            row.set("bill", bill);
            added.add(row);
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        log.info("updateOpBizRule: added " + bills + ", removed " + removed.size());
    }
}
