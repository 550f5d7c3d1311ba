package kd.epm.eb.formplugin.rulemanage.ruleexecute.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则执行方案的工具：成员条件的转换与显示、执行范围的明细成员数、执行前的校验
 */
public class ExecuteRuleUtils {

    /** 校验结果：是否通过及提示 */
    public static class Status {
        private final boolean pass;
        private final String message;

        public Status(boolean pass, String message) {
            this.pass = pass;
            this.message = message;
        }

        public boolean isPass() {
            return pass;
        }

        public String getMessage() {
            return message;
        }
    }

    /** 成员F7的条件作为规则执行的成员条件 */
    public static List<MemberCondition> rebuildConditonList(List<kd.epm.eb.common.f7.MemberCondition> memberList, String dimNumber) {
        return new ArrayList<>(memberList);
    }

    public static String buildMemberConditionString(List<kd.epm.eb.common.f7.MemberCondition> memberList) {
        return memberList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** 执行范围内的明细成员数，规则左式限定了该维度成员时只计其中的 */
    public static int calcConditionRange(IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues,
                                         long bizModelId, Dimension dimension, List<kd.epm.eb.common.f7.MemberCondition> memberList, Set<String> leftMembers) {
        RuleDto ruleDto = new RuleDto();
        RuleRow ruleRow = new RuleRow(ruleDto);
        ruleRow.setExecRange(Collections.singletonMap(dimension.getNumber(), rebuildConditonList(memberList, dimension.getNumber())));
        RuleCase ruleCase = new RuleCase();
        ruleCase.setModelId(modelCache.getModelobj().getId());
        RuleExecCommand command = new RuleExecCommand();
        command.setRuleCase(ruleCase);
        Set<String> numbers = new HashSet<>(command.analyzeExecRange(ruleRow, modelCache, modelCache.getViewsByBusModel(bizModelId),
                memberPropCache, varValues).get(dimension.getNumber()));
        if (leftMembers != null && !leftMembers.isEmpty()) {
            numbers.retainAll(leftMembers);
        }
        return numbers.size();
    }

    /** 未设执行范围的维度：规则左式限定的成员数，否则业务模型视图下的全部明细成员数 */
    public static Integer calcAllDetailMembers(IModelCacheHelper modelCache, long bizModelId, Dimension dimension, Set<String> leftMembers) {
        if (leftMembers != null && !leftMembers.isEmpty()) {
            return leftMembers.size();
        }
        Long viewId = modelCache.getViewsByBusModel(bizModelId).get(dimension.getNumber());
        return (int) dimension.getAllMembers(viewId).stream().filter(Member::isLeaf).count();
    }

    /** 执行前校验：方案须有启用的规则，未启用的规则跳过并提示 */
    public static Status checkDomain(ExecutePageDomain pageDomain) {
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        String disabled = executeVoList == null ? "" : executeVoList.stream().filter(vo -> !vo.getRuleDto().getStatus())
                .map(vo -> vo.getRuleDto().getNumber()).collect(Collectors.joining(","));
        if (executeVoList == null || executeVoList.isEmpty() || executeVoList.stream().noneMatch(vo -> vo.getRuleDto().getStatus())) {
            return new Status(false, ResManager.loadKDString("方案中没有启用的规则，无法执行。", "ExecuteRuleUtils_0", "epm-eb-formplugin"));
        }
        return new Status(true, disabled.isEmpty() ? null
                : ResManager.loadResFormat("规则%1未启用，执行时将跳过。", "ExecuteRuleUtils_1", "epm-eb-formplugin", disabled));
    }
}
