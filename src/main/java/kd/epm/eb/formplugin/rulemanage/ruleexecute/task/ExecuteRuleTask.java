/*
 * Scheduled job that runs rule-execution cases for one model. It takes a model number and a
 * comma-separated list of case numbers from the job parameters, and looks up the model by its
 * shown number. It then looks up those cases limited to that model. For each case found, it
 * creates a cron-job log, refreshes the case entity and fills the inherited taskLogId and ruleCase
 * fields. Only then does it call the parent's doExecute, which reads those fields.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;

public class ExecuteRuleTask extends RuleExecCommand {

    private final static Log log = LogFactory.getLog(ExecuteRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("执行规则定时任务参数：" + JSON.toJSONString(map));
        if (map == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget"));
        }
        Object modelNumber = map.get("modelNumber");
        // A non-String value here throws ClassCastException before the null check below.
        String caseNumber = (String) map.get("caseNumber");
        if (modelNumber == null || caseNumber == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget"));
        }

        //查询模型信息
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());

        //查询执行方案信息
        String[] caseNumbers = caseNumber.split(",");
        QFilter caseQfilter = new QFilter("number", "in", caseNumbers);
        // Restricts cases to the same model, so a case number reused under another model is not
        // picked up.
        caseQfilter.and("model.shownumber", "=", modelNumber);
        DynamicObjectCollection caseDys = QueryServiceHelper.query("eb_ruleexeccase", "number,name", caseQfilter.toArray());

        // The job fails only when no case matches. If some of the listed numbers are missing, they
        // are skipped with no error.
        if (modelDoj == null || caseDys == null || caseDys.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("查询不到体系或方案，体系编码：%1，方案编码：%2。", "DataLockService_2", "epm-eb-budget", modelNumber, caseNumber));
        }
        long modelId = modelDoj.getLong("id");
        for (DynamicObject caseDy : caseDys) {
            String casNumber = caseDy.getString("number");
            // taskLogId and ruleCase are overwritten on each pass, so they must be set before
            // doExecute for that case. The cases run one after another, and an exception in one
            // stops the cases after it.
            taskLogId = RuleExecLogService.getInstance().createCronJonLog(modelId, casNumber);
            DynamicObject doj = RuleCaseService.getInstance().updateCaseEntity(modelId, casNumber);
            ruleCase = RuleCase.of(doj);
            doExecute();
        }
    }

}
