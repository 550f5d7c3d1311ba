package kd.epm.eb.business.centralapproval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 集中审批单（eb_centralappbill）的读写
 */
public class ApproveBillUtil {

    static final String ENTITY = "eb_centralappbill";
    private static final String FIELDS = "id,billno,model,reportentity,reportscheme,parentid,centralorg,curnode,substatus,hassubitems";

    private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return INSTANCE;
    }

    /** 符合条件的第一张审批单；没有时为 null */
    public ApproveBill getApproveBill(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
        if (rows.length == 0) {
            return null;
        }
        DynamicObject row = rows[0];
        ApproveBill bill = new ApproveBill();
        bill.setId(row.getLong("id"));
        bill.setBillNo(row.getString("billno"));
        bill.setModel(row.getLong("model"));
        bill.setReportEntity(row.getLong("reportentity"));
        bill.setReportScheme(row.getLong("reportscheme"));
        bill.setParentId(row.getLong("parentid"));
        bill.setCentralOrg(row.getLong("centralorg"));
        bill.setCurNode(row.getString("curnode"));
        for (AppBillSubStatusEnum status : AppBillSubStatusEnum.values()) {
            if (status.getNumber().equals(row.getString("substatus"))) {
                bill.setSubStatusEnum(status);
            }
        }
        bill.setHasSubitems(row.getBoolean("hassubitems"));
        return bill;
    }

    /** 保存审批单：已有的按 id 更新，新的写入新行（id 回填） */
    public void save(List<ApproveBill> bills) {
        DynamicObject[] rows = new DynamicObject[bills.size()];
        for (int i = 0; i < rows.length; i++) {
            ApproveBill bill = bills.get(i);
            DynamicObject row = IDUtils.isEmptyLong(bill.getId()) ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                    : BusinessDataServiceHelper.loadSingle(bill.getId(), ENTITY);
            row.set("billno", bill.getBillNo());
            row.set("model", bill.getModel());
            row.set("reportentity", bill.getReportEntity());
            row.set("reportscheme", bill.getReportScheme());
            row.set("parentid", bill.getParentId());
            row.set("centralorg", bill.getCentralOrg());
            row.set("curnode", bill.getCurNode());
            row.set("substatus", bill.getSubStatusEnum() == null ? null : bill.getSubStatusEnum().getNumber());
            row.set("hassubitems", bill.isHasSubitems());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
        for (int i = 0; i < rows.length; i++) {
            bills.get(i).setId(rows[i].getLong("id"));
        }
    }
}
