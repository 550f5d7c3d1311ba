package kd.epm.eb.formplugin.ruleexec.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTaskTest;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.shrek.stub.ShrekServer;

/** A case's command handed to the rule execution pool runs the case's rules on the cube. */
class JobRuleExecConsumerTest {

    @BeforeEach
    void load() throws Exception {
        EntityStore.clear();
        ShrekServer.get().clear();
        ModelCacheContext.remove();
        RuleCacheService.getInstance().clearCache(500L);
        for (String file : new String[]{"model.json", "rules.json", "exec.json"}) {
            EntityStore.load(new String(Files.readAllBytes(Paths.get(ExecuteRuleTaskTest.DIR + file)), "UTF-8"));
        }
    }

    private static void runInThePool(RuleExecCommand command) throws Exception {
        command.setRuleCase(RuleCase.of(EntityStore.find("eb_ruleexeccase", 901L)));
        command.setTaskLogId(RuleExecLogService.getInstance().createCronJonLog(1L, "C02"));
        EpmThreadPools.RULE_EXECUTION_POOL.submit(new JobRuleExecConsumer(command)).get(30, TimeUnit.SECONDS);
        assertEquals(0, new BigDecimal("28").compareTo((BigDecimal) ExecuteRuleTaskTest.sales("M01")));
    }

    @Test
    void commandRunInThePool() throws Exception {
        runInThePool(new RuleExecCommand());
    }

    /** Continuing a run whose rule failed runs that rule again. */
    @Test
    void continuedRunExecutesTheRuleThatFailedBefore() throws Exception {
        RuleExecLogService logs = RuleExecLogService.getInstance();
        Long failedRun = logs.createCronJonLog(1L, "C02");
        RuleRow rule = RuleCase.of(EntityStore.find("eb_ruleexeccase", 901L)).getRowList().get(0);
        logs.updateDetailLogStatus(logs.createDetailLog(failedRun, rule, 1, ""), DetailRuleExecStatusEnum.EXEC_FAIL, "");
        RuleExecCommand command = new RuleExecCommand();
        command.setContinueLogId(failedRun);
        runInThePool(command);
    }
}
