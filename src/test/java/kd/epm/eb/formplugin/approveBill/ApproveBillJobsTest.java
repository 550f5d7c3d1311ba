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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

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
    /** The task page that commits (its own plug-in is elsewhere). */
    private static class TaskPlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin {
    }

    /** An unprepared report asks first in the not-prompt page; once the user says not to ask again, a plain confirm. */
    @Test
    void commitClickAsksAboutUnpreparedReports() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_reportlist", "-"));
        IFormView view = Host.lastView();
        List<ApproveBillRptTemp> temps = Collections.singletonList(new ApproveBillRptTemp(91L, 101L, "Income", "1"));
        IBgTaskExecutePlugin plugin = new TaskPlugin();
        ApproveBillUtil.doEntityCommitClick(temps, plugin, view, view.getPageCache(), 1L, 1L, "Group", "commit");
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] eb_notprompt_confirm Modal params={title=Group存在1张"
                + "状态为未编制的报表，确认要继续提交吗？, message=[组织【Group】的报表【Income】为未编制状态], opentype=orgcommit_notpromptconfirm}")),
                HostLog.lines().toString());
        Map<String, Object> answer = new HashMap<>();
        answer.put("noagainprompt", true);
        answer.put("result", "true");
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(new ApproveBillSubMitDim());
        view.getPageCache().put("commitrptinfo", ObjectSerialUtil.toByteSerialized(info));
        CommitCommandUtil.doCommitByNotPromptConfirm(answer, 1L, 1L, view.getPageCache(), view, plugin);
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] bgm_dimrangeselect Modal")), HostLog.lines().toString());
        ApproveBillUtil.doEntityCommitClick(temps, plugin, view, view.getPageCache(), 1L, 1L, "Group", "commit");
        assertTrue(HostLog.lines().contains("[confirm] Group [YesNo] callback=commit"), HostLog.lines().toString());
    }
}
