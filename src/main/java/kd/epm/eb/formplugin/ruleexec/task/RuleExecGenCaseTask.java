/*
 * Runs as a background task that rebuilds the rule list of one rule case. It decodes a
 * Base64-serialized request, marks the case as updating, builds a rule graph through
 * RuleCaseService and takes the sorted rule ids from it. It then marks the case finished and sends
 * back the ids and the case's selected-rule entries as custom data. Failures mark the case failed
 * and report the message with status "failed".
 */
package kd.epm.eb.formplugin.ruleexec.task;

import com.google.common.graph.MutableGraph;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

/**
 * @description:生成关联规则
 */
public class RuleExecGenCaseTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleExecGenCaseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> taskParam) throws KDException {

        Map<String, Object> returnData = new HashMap<>(16);
        try {

            // With no parameters or no request the task only reports full progress and ends, so
            // the caller receives no status or result.
            if (null == taskParam) {
                feedbackProgress(100);
                return;
            }

            Object request = taskParam.get("request");
            if (null == request) {
                feedbackProgress(100);
                return;
            }


            RuleExecGenCaseRequest rgcRequest = (RuleExecGenCaseRequest) SerializationUtils.deSerializeFromBase64((String) request);

            Date startTime = TimeServiceHelper.now();
            // This status update sits outside the inner try, so if it fails, its KDBizException
            // skips graph building and goes straight to the outer catch.
            updateCaseStatus(rgcRequest, CaseUpdateStatusEnum.UPDATE_ING);

            try {
                if (null != getTaskId()) {
                    this.feedbackProgress(0, ResManager.loadKDString("正在生成关联业务规则，时间可能较长，建议转入后台运行",
                            "RuleCase_54",
                            "epm-eb-formplugin", new Object[0]),
                            null);
                }

                MutableGraph<GraphNode> graph = RuleCaseService.getInstance().genGraph(rgcRequest);

                List<Long> ruleIdList = RuleCaseService.getInstance().getSortedRuleId(graph);

                returnData.put("status", "true");

                // The start time taken before graph building is saved along with the end status
                // and the rule order. The returned case object supplies the selected-rule entries
                // sent back below.
                DynamicObject rule = RuleCaseService.getInstance().updateCaseStatus(rgcRequest.getCaseId(), CaseUpdateStatusEnum.UPDATE_END, ruleIdList, startTime);

                DynamicObjectCollection selectruleentity = rule.getDynamicObjectCollection("selectruleentity");

                returnData.put("result", SerializationUtils.serializeToBase64(ruleIdList));
                returnData.put("result2", SerializationUtils.serializeToBase64(selectruleentity));

                if (null != getTaskId()) {
                    feedbackProgress(100);
                }
                Thread.sleep(0l);
            } catch (StackOverflowError | Exception e) {
                // StackOverflowError is caught with the exceptions, so a stack overflow also ends
                // with the case marked failed. If this update fails as well, its KDBizException
                // reaches the outer catch, which reports the update-failure message instead.
                updateCaseStatus(rgcRequest, CaseUpdateStatusEnum.UPDATE_FAIL);
                DataModelUtil.doLog("genError exception.", log);
                returnData.put("status", "failed");
                returnData.put("result", e.getMessage());
                log.error(e);
            }

        } catch (KDBizException e) {
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
        }

        if (null != getTaskId()) {
            this.feedbackCustomdata(returnData);
        }
    }

    /**
     * Passes null for the rule ids and start time. Any exception is logged and rethrown as a
     * KDBizException with a localized message.
     */
    private void updateCaseStatus(RuleExecGenCaseRequest request, CaseUpdateStatusEnum updateStatusEnum) {

        try {
            RuleCaseService.getInstance().updateCaseStatus(request.getCaseId(), updateStatusEnum, null, null);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("更新方案失败,可能方案已被删除,请重试或联系管理员处理。",
                    "RuleCase_67", "epm-eb-formplugin", new Object[0]));
        }

    }


}
