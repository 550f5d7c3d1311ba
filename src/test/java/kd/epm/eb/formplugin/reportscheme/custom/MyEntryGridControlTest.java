package kd.epm.eb.formplugin.reportscheme.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;

class MyEntryGridControlTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    @Test
    void theGridShowsAPageOfReportsInTheSchemesTemplateOrderWithTheirApproval() {
        assertEquals(0, Host.run("--data", "src/test/resources/reports/preparation.json", "form", "eb_reportpreparation",
                ReportPreparationListPlugin.class.getName(), "param:KEY_MODEL_ID=1",
                "control:billlist_entity=" + MyEntryGridControl.class.getName(), "control:billlist_entity.process=BasedataEdit:eb_reportprocess"));
        MyEntryGridControl grid = (MyEntryGridControl) Host.lastView().getControl("billlist_entity");
        IPageCache cache = Host.lastView().getPageCache();
        cache.put("current_processid", "71");
        ReportPreparationListLocal local = new ReportPreparationListLocal();
        local.setTemplateIdSet(new HashSet<>(Arrays.asList(41L, 42L)));
        cache.putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(local));

        List<DynamicObject> processes = grid.getReportProcessDynamicList(new HashSet<>(Arrays.asList(91L, 92L)));
        grid.renderEntryByPage(processes);

        DynamicObjectCollection rows = Host.lastView().getModel().getEntryEntity("billlist_entity");
        assertEquals("T02", rows.get(0).getString("reportnumber"));
        assertEquals("编制中", rows.get(0).getString("status"));
        assertEquals("2026-12-02 09:00:00", rows.get(0).getString("modifydate"));
        assertEquals("T01", rows.get(1).getString("reportnumber"));
        assertEquals("AB-001", rows.get(1).getString("approvedesc"));
        assertEquals("Auditor Li", rows.get(1).getString("auditor"));

        cache.put("totalSelect", SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(91L))));
        grid.setPageRows(20);
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("billlist_entity") && l.contains("[1]")),
                String.join("\n", HostLog.lines()));
    }
}
