package kd.epm.eb.common.report.ruleexec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;

/**
 * 规则方案执行中的异常判断
 */
public class RuleCaseExecExceptionHelper {

    private static final RuleCaseExecExceptionHelper INSTANCE = new RuleCaseExecExceptionHelper();

    public static RuleCaseExecExceptionHelper getInstance() {
        return INSTANCE;
    }

    /** 执行记录（eb_rulecaselog）已被取消时中止执行 */
    public void judgeTaskCancel(Long taskLogId) {
        DynamicObject log = QueryServiceHelper.queryOne("eb_rulecaselog", "status", new QFilter("id", "=", taskLogId).toArray());
        if (log != null && ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(log.getString("status"))) {
            throw new RuleCaseExecCancelException(ResManager.loadResFormat("规则方案执行记录%1已取消", "RuleCaseExecExceptionHelper_0",
                    "epm-eb-common", taskLogId));
        }
    }
}
