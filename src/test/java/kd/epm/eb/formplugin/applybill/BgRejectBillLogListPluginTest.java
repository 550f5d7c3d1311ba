package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class BgRejectBillLogListPluginTest {

    private static final String CFG = "{\"entryTemplateConfig\":{\"entryentity1\":{\"templateID\":61,\"dimKeysList\":[\"h_account1\"],"
            + "\"entryColumns\":[{\"key\":\"h_account1\",\"title\":\"Account\",\"baseEntityId\":\"epm_accountmembertree\"},"
            + "{\"key\":\"h_amount1\",\"title\":\"Amount\"},{\"key\":\"h_qty1\",\"title\":\"Qty\"},"
            + "{\"@class\":\"kd.epm.eb.common.applytemplatecolumn.CalculateColumn\",\"key\":\"h_total1\",\"title\":\"Total\"}]},"
            + "\"bizentry1\":{\"templateID\":61}}}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** The bill's reject log: the approval columns that can be written, a row per reject with its status and adjusted value. */
    @Test
    void rejectLogShown() {
        assertEquals(0, Host.run("--data", "src/test/resources/bills/rejectlog.json", "form", "eb_rejectbilllog",
                BgRejectBillLogListPlugin.class.getName(), "param:spNumber=\"SP-001\"", "param:entryTemplateCfg=" + JSON.toJSONString(CFG),
                "control:entryentity1=EntryGrid"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Host.lastView().getModel().getEntryEntity("entryentity1")) {
            rows.add(row.getString("h_bhnumber1") + " " + row.getString("h_status1") + " " + row.getString("h_account1") + " "
                    + row.get("h_amount1") + " " + row.get("h_amount1_reject_adj1"));
        }
        assertEquals("[BH-001 处理中 Travel 100 80.5, BH-001 处理中 Travel 100 100, BH-002 处理完成 Travel 30 30]",
                rows.toString(), HostLog.lines().toString());
    }
}
