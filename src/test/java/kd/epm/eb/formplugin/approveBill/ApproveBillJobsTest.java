package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

class ApproveBillJobsTest {

    private static final String DATA = "src/test/resources/bills/approve.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** The user's opinions are listed; the menu icon shows them the other way. */
    @Test
    void opinionsShownAsListThenMenu() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_approveopinion", ApproveOpinionPlugin.class.getName(),
                "click:vector_menu"));
        assertTrue(HostLog.lines().contains("[value] opinion = Please revise"));
        assertTrue(HostLog.lines().contains("[visible] menupanel = true"), HostLog.lines().toString());
    }

    /** Committing the group's reports: the child org's bill still in approval blocks it, naming its auditor. */
    @Test
    void commitCheckedAgainstChildBillsThenReportStatusUpdated() throws Exception {
        EntityStore.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(1L);
        dims.setViewId(0L);
        dims.setOrgId(101L);
        dims.setYearPeriodId(201L);
        dims.setDataTypeId(401L);
        dims.setVersionId(301L);
        dims.setTempIds(new HashSet<>(Arrays.asList(62L)));
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(dims);
        String msg = CommitCommandUtil.checkChildrenApproveBill(info);
        assertTrue(msg.startsWith("下级组织Head office的报表未审核通过"), msg);
        assertTrue(msg.endsWith("1.报表：Head office-Costs，审核人：Bob。\n"), msg);
        assertEquals("", CommitCommandUtil.checkChildPassiveCommit(info, Collections.singletonList(81L)));

        ApproveBillUtil.updateReportStatus(1L, 92L, 0L);
        assertEquals("2", EntityStore.find("eb_reportprocess", 92L).getString("status"));
        ApproveBillRptTemp temp = new ApproveBillRptTemp(92L, 102L, "Costs", "5");
        ApproveBillUtil.updateRptInfos(Collections.singletonList(temp));
        assertEquals("2", temp.getStatus());

        Map<String, Object> answer = new HashMap<>();
        answer.put("noagainprompt", true);
        answer.put("result", "true");
        ApproveBillUtil.saveUserSelNotPrompt(answer, 1L, 1L);
        assertTrue(ApproveBillUtil.isNoAgainPrompt(1L, 1L));
    }
}
