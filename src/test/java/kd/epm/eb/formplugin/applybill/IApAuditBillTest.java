package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

class IApAuditBillTest {

    /** The audit side of the apply bill's edit plug-in, as that plug-in implements it, on the page the Host opened. */
    static class AuditBill implements IApAuditBill {
        private final IFormView view = Host.lastView();

        public IFormView getView() { return view; }
        public IDataModel getDataModel() { return view.getModel(); }
        public IPageCache getCacheOfPage() { return view.getPageCache(); }
        public Log getLog() { return LogFactory.getLog(AuditBill.class); }
        public Long getModelId() { return 1L; }
        public IModelCacheHelper getModelCacheHelper() { return ModelCacheContext.getOrCreate(1L); }
        public Long getBillId() { return 71L; }
        public String getBillNumber() { return "CAB-001"; }
        public Set<String> getLogSignsFromForm() { return new HashSet<>(); }
        public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> d) { return new HashMap<>(); }
        public List<Map<String, Object>> getRemoveAttachmentList() { return new ArrayList<>(); }
    }

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** On an apply bill under approval: rows of accounts outside the plan locked, an adjustment recorded and its cell marked, buttons locked. */
    @Test
    void auditOfApplyBill() {
        assertEquals(0, Host.run("--data", "src/test/resources/bills/centralapproval.json", "form", "eb_bgapplybill", "-", "pk:71",
                "control:entryentity=EntryGrid"));
        AuditBill bill = new AuditBill();
        CentralAppShowInfo info = new CentralAppShowInfo();
        info.setStatus("D");
        info.getCentralAppChain().getHeadElements().add("CAB-001");
        info.getAppDimMemLevel().put("Account", Collections.singleton(201L));
        bill.cacheCentralAppShowInfo(info);
        BgApplyENtryInfo entryInfo = SerializationUtils.fromJsonString("{\"entryTemplateConfig\":{\"entryentity\":{\"templateID\":61,"
                + "\"dimKeysList\":[\"a1\"],\"subtotalKey\":\"subtotal\",\"entryColumns\":[{\"@class\":"
                + "\"kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn\",\"key\":\"a1\",\"dimNumber\":\"Account\"}]}}}", BgApplyENtryInfo.class);
        EntryTemplateConfig config = entryInfo.getEntryTemplateConfig().get("entryentity");

        bill.selectRowDimEnableMemb(bill.getCentralAppShowInfo());
        assertEquals("[1]", bill.getLockRowIndex(null, config, "entryentity", bill.getOrCacheRowDimContrlMemb(null)).toString());

        AuditRecordObj record = new AuditRecordObj();
        record.setTemplateId(61L);
        record.getRowDimMembs().put("a1", 201L);
        record.setColumnKey("amount");
        record.setOldValue(new BigDecimal(100));
        record.setNewValue(new BigDecimal(120));
        bill.saveAuditRecord(entryInfo, Collections.singletonMap("entryentity", Collections.singletonList(record)),
                bill.getModelCacheHelper(), null);
        assertEquals("CAB-001 amount", EntityStore.rows("eb_appadjustrecord").get(0).getString("approvebillno") + " "
                + EntityStore.rows("eb_appadjustrecord").get(0).getString("colkey"));
        bill.initAdjustRecord(bill.getCentralAppShowInfo(), entryInfo);
        bill.setAdjustedColumnSign(entryInfo);
        assertTrue(HostLog.lines().contains("[grid] entryentity cell styles set: 1"));

        BillFieldStatus status = new BillFieldStatus();
        bill.setAuditTypeBillBtnStatus(status);
        assertTrue(status.getDisableKeys().contains("btn_save") && status.getHideKeys().contains("btn_rejectrow"));
        ColumnsContext columns = new ColumnsContext(1);
        bill.addAuditCustomColumn(columns);
        assertEquals("rejectstatus1_text", columns.getMainColumns().get(0).getKey());
    }
}
