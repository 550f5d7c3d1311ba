package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;

/**
 * 集中审批单的拆分：在流程的拆单节点，按归口方案（eb_centralrelscheme）的归口组织为主单生成分解单
 */
public class CentralAppBillService {

    private static final Log log = LogFactory.getLog(CentralAppBillService.class);

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个归口方案的归口组织一张分解单（编号为主单编号-序号，parentid 为主单，当前节点为拆单节点）；
     * 主单已有的分解单不再重复生成
     */
    public void splitBillHandle(ApproveBill mainBill, Set<Long> centralSchemaIds, String auditNode) {
        if (centralSchemaIds.isEmpty()) {
            log.info("splitBillHandle: no central scheme for " + mainBill.getBillNo());
            return;
        }
        int seq = QueryServiceHelper.query(ApproveBillUtil.ENTITY, "id",
                new QFilter("parentid", "=", mainBill.getId()).toArray()).size();
        List<ApproveBill> subBills = new ArrayList<>(centralSchemaIds.size());
        for (DynamicObject scheme : QueryServiceHelper.query("eb_centralrelscheme", "entity", new QFilter("id", "in",
                centralSchemaIds).toArray(), "id")) {
            Long centralOrg = scheme.getLong("entity");
            QFilter existing = new QFilter("parentid", "=", mainBill.getId()).and("centralorg", "=", centralOrg);
            if (QueryServiceHelper.exists(ApproveBillUtil.ENTITY, existing.toArray())) {
                continue;
            }
            ApproveBill sub = new ApproveBill();
            sub.setBillNo(mainBill.getBillNo() + "-" + (++seq));
            sub.setModel(mainBill.getModel());
            sub.setReportEntity(mainBill.getReportEntity());
            sub.setReportScheme(mainBill.getReportScheme());
            sub.setParentId(mainBill.getId());
            sub.setCentralOrg(centralOrg);
            sub.setCurNode(auditNode);
            subBills.add(sub);
        }
        if (!subBills.isEmpty()) {
            ApproveBillUtil.getInstance().save(subBills);
        }
    }
}
