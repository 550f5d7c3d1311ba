package kd.epm.eb.formplugin.rulemanage.ruleexecute.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/**
 * 规则执行方案（eb_executecase：分录 entryentity 为规则 bizrule 及其执行范围 scope）的读写与执行，
 * 执行记录为 eb_executecaserecord（executestatus 取 ExecuteStatusEnum）
 */
public class ExecuteRuleServiceImpl {

    private static final String CASE = "eb_executecase";
    private static final String RECORD = "eb_executecaserecord";

    private static final ExecuteRuleServiceImpl INSTANCE = new ExecuteRuleServiceImpl();

    public static ExecuteRuleServiceImpl getInstance() {
        return INSTANCE;
    }

    /** 方案及其规则（按分录顺序） */
    public ExecutePageDomain queryPageDomain(long caseId) {
        DynamicObject caseDoj = BusinessDataServiceHelper.loadSingle(caseId, CASE);
        ExecutePageDomain pageDomain = new ExecutePageDomain();
        pageDomain.setModelId(caseDoj.getLong("model.id"));
        pageDomain.setBizModelId(caseDoj.getLong("businessmodel.id"));
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setId(caseId);
        executeCase.setNumber(caseDoj.getString("number"));
        executeCase.setName(caseDoj.getString("name"));
        DynamicObjectCollection entry = caseDoj.getDynamicObjectCollection("entryentity");
        List<Long> ruleIds = entry.stream().map(row -> row.getLong("bizrule.id")).collect(Collectors.toList());
        List<ExecuteVo> executeVoList = queryExecuteVos(ruleIds);
        int j = 0;
        for (DynamicObject row : entry) {
            if (j < executeVoList.size() && Long.valueOf(row.getLong("bizrule.id")).equals(executeVoList.get(j).getRuleId())) {
                executeVoList.get(j).setConditionList(RuleManageJsonUtil.getConditions2(row.getString("scope")));
                j++;
            }
        }
        executeCase.setRuleAmount(executeVoList.size());
        pageDomain.setExecuteCase(executeCase);
        pageDomain.setExecuteVoList(executeVoList);
        return pageDomain;
    }

    /** 业务模型下最新的方案，没有时为无方案的页面 */
    public ExecutePageDomain queryPageDomain(long modelId, long bizModelId) {
        DynamicObjectCollection cases = QueryServiceHelper.query(CASE, "id",
                new QFilter("model", "=", modelId).and("businessmodel", "=", bizModelId).toArray(), "createtime desc");
        if (!cases.isEmpty()) {
            return queryPageDomain(cases.get(0).getLong("id"));
        }
        ExecutePageDomain pageDomain = new ExecutePageDomain();
        pageDomain.setModelId(modelId);
        pageDomain.setBizModelId(bizModelId);
        pageDomain.setExecuteVoList(new ArrayList<>(16));
        return pageDomain;
    }

    /** 规则的执行VO，按给出的顺序 */
    public List<ExecuteVo> queryExecuteVos(List<Long> ruleIds) {
        List<ExecuteVo> executeVoList = new ArrayList<>(16);
        DynamicObject rule = ruleIds.isEmpty() ? null : QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange", new QFilter("id", "in", ruleIds).toArray());
        if (rule == null) {
            return executeVoList;
        }
        Map<Long, RuleDto> rules = RuleService.getInstance().listRule(rule.getLong("bizctrlrange"), null, ruleIds).stream()
                .collect(Collectors.toMap(RuleDto::getId, Function.identity()));
        for (Long ruleId : ruleIds) {
            if (rules.get(ruleId) == null) {
                continue;
            }
            ExecuteVo executeVo = new ExecuteVo();
            executeVo.setRuleDto(rules.get(ruleId));
            executeVoList.add(executeVo);
        }
        return executeVoList;
    }

    /** 保存方案表头及其规则与执行范围，返回方案 */
    public ExecuteCase saveCase(ExecutePageDomain pageDomain) {
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        DynamicObject caseDoj;
        if (executeCase.getId() == 0L) {
            caseDoj = BusinessDataServiceHelper.newDynamicObject(CASE);
            caseDoj.set("model", pageDomain.getModelId());
            caseDoj.set("businessmodel", pageDomain.getBizModelId());
            caseDoj.set("creator", UserUtils.getUserId());
            caseDoj.set("createtime", TimeServiceHelper.now());
        } else {
            caseDoj = BusinessDataServiceHelper.loadSingle(executeCase.getId(), CASE);
        }
        caseDoj.set("number", executeCase.getNumber());
        caseDoj.set("name", executeCase.getName());
        DynamicObjectCollection entry = caseDoj.getDynamicObjectCollection("entryentity");
        entry.clear();
        Map<Object, DynamicObject> rules = BusinessDataServiceHelper.loadFromCache(pageDomain.getExecuteVoList().stream()
                .map(ExecuteVo::getRuleId).toArray(), "eb_bizruleset");
        for (ExecuteVo executeVo : pageDomain.getExecuteVoList()) {
            DynamicObject row = entry.addNew();
            row.set("bizrule", rules.get(executeVo.getRuleId()));
            row.set("scope", RuleManageJsonUtil.writeValueAsString(executeVo.getConditionList()));
        }
        SaveServiceHelper.save(new DynamicObject[]{caseDoj});
        executeCase.setId(caseDoj.getLong("id"));
        executeCase.setRuleAmount(entry.size());
        return executeCase;
    }

    /** 删除方案及其执行记录；有执行中或等待中的记录时不删 */
    public boolean deleteCase(long caseId) {
        if (QueryServiceHelper.exists(RECORD, activeRecords(caseId).toArray())) {
            return false;
        }
        DeleteServiceHelper.delete(RECORD, new QFilter("executecase", "=", caseId).toArray());
        DeleteServiceHelper.delete(CASE, new Object[]{caseId});
        return true;
    }

    /** 新建方案的执行记录：方案已有执行中或等待中的记录时为等待中，否则为执行中 */
    public DynamicObject checkHasRunningAndSetLog(ExecutePageDomain pageDomain) {
        long caseId = pageDomain.getExecuteCase().getId();
        boolean running = QueryServiceHelper.exists(RECORD, activeRecords(caseId).toArray());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("executecase", caseId);
        record.set("model", pageDomain.getModelId());
        record.set("executestatus", running ? ExecuteStatusEnum.WAITING.getIndex() : ExecuteStatusEnum.RUNNING.getIndex());
        record.set("creator", UserUtils.getUserId());
        record.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** 按执行顺序执行方案中启用的规则（各自的执行范围），结果记入执行记录 */
    public void executeForForm(ExecutePageDomain pageDomain, DynamicObject logDoj) {
        RuleCase ruleCase = new RuleCase();
        ruleCase.setId(pageDomain.getExecuteCase().getId());
        ruleCase.setModelId(pageDomain.getModelId());
        ruleCase.setBizModelId(pageDomain.getBizModelId());
        ruleCase.setCaseNumber(pageDomain.getExecuteCase().getNumber());
        ruleCase.setCaseName(pageDomain.getExecuteCase().getName());
        ruleCase.setStatus(CaseUpdateStatusEnum.NONE);
        List<RuleRow> rowList = new ArrayList<>(16);
        for (ExecuteVo executeVo : pageDomain.getExecuteVoList()) {
            if (!executeVo.getRuleDto().getStatus()) {
                continue;
            }
            RuleRow row = new RuleRow(executeVo.getRuleDto());
            Map<String, List<kd.epm.eb.common.dao.formula.MemberCondition>> execRange = new LinkedHashMap<>(16);
            for (FormulaCondition condition : executeVo.getConditionList()) {
                execRange.put(condition.getDimensionNumber(), ExecuteRuleUtils.rebuildConditonList(condition.getMemberList(), condition.getDimensionNumber()));
            }
            row.setExecRange(execRange);
            rowList.add(row);
        }
        ruleCase.setRowList(rowList);
        Long taskLogId = RuleExecLogService.getInstance().createCronJonLog(pageDomain.getModelId(), ruleCase.getCaseNumber());
        RuleExecCommand command = new RuleExecCommand();
        command.setRuleCase(ruleCase);
        command.setTaskLogId(taskLogId);
        command.doExecute();
        DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(taskLogId, "eb_rulecaselog");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(logDoj.getLong("id"), RECORD);
        record.set("executestatus", taskLog.getString("status"));
        record.set("message", taskLog.getString("message"));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static QFilter activeRecords(long caseId) {
        return new QFilter("executecase", "=", caseId).and(new QFilter("executestatus", "in",
                Arrays.asList(ExecuteStatusEnum.RUNNING.getIndex(), ExecuteStatusEnum.WAITING.getIndex())));
    }
}
