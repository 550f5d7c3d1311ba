package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * 审批提交前的勾稽检查
 */
public class CommitExaminCheck {

    /**
     * 集中审批单所审批的申报单都须存在，且不是驳回单；不通过的申报单编号提示在页面上
     */
    public boolean examineCheck2(List<DynamicObject> approveBills, IFormView view, String billType, CentralAppShowInfo showInfo) {
        Set<String> billNos = new HashSet<>(showInfo.getReportBillNos());
        List<String> failed = new ArrayList<>(4);
        Set<String> found = new HashSet<>(billNos.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_bgapplybill", "billnumber,billtype",
                new QFilter("billnumber", "in", billNos).toArray())) {
            found.add(row.getString("billnumber"));
            ApplyBillType type = ApplyBillType.getBillTypeByNumber(row.getString("billtype"));
            if (type != null && type.getBillPlugin() != null) {
                failed.add(row.getString("billnumber"));
            }
        }
        billNos.removeAll(found);
        failed.addAll(billNos);
        if (failed.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadResFormat("勾稽检查不通过的申报单：%1", "CommitExaminCheck_0",
                "epm-eb-formplugin", String.join(",", failed)));
        return false;
    }
}
