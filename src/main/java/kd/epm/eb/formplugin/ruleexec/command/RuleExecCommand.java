/*
 * Runs a rule case, an ordered list of rule rows, as a background task and records its progress in
 * a main execution log with one detail log per rule. doExecute checks for cancellation, marks the
 * log as running and, when the case status allows it, calls execCase. execCase builds one
 * RuleExecContext from the model caches, report variable values, the data-lock checker and the
 * parameter configuration, then runs each row through executeOneRule. When continuing a run, it
 * skips rules that already ended under the earlier log. executeOneRule resolves each rule's range
 * to leaf members and parses its formula, then deletes data, pages the work to the OLAP store, or
 * pages it to the algo engine. Rules reached through offset references collect in allRefOffsetRule
 * and run afterwards over a subgraph of the business model's rule graph.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The framework entry execute does nothing, so work runs only when a caller sets ruleCase and
 * taskLogId (and optionally continueLogId) and then calls doExecute. detailLog, allRefOffsetRule
 * and judgeTime are instance state changed during the run. Only detailLog is cleared, and only at
 * the start of each rule.
 */
public class RuleExecCommand extends AbstractTask {
    private  static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);
    /**
     * 规则案例
     */
    protected RuleCase ruleCase;
    /**
     * 执行日志ID
     */
    protected Long taskLogId;
    /**
     * 继续执行时日志id
     */
    protected Long continueLogId;

    /**
     * Must be set before doExecute runs; while it is null, doExecute returns without touching any
     * log.
     */
    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    /**
     * Main log row that receives status, queue order and progress updates; while it is null,
     * doExecute returns at once.
     */
    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    /**
     * When non-null, doExecute() passes it to execCase, which skips every rule whose detail log
     * under that earlier run has status EXEC_END.
     */
    public void setContinueLogId(Long continueLogId) {
        this.continueLogId = continueLogId;
    }

    /**
     * 执行记录详细日志
     */
    private  StringBuilder detailLog = new StringBuilder();
    
    /**
     * Intentionally left empty; scheduling through this entry runs no rule, and the work starts
     * only through doExecute.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        
    }

    /**
     * Uses the continueLogId field, so a run continues an earlier one only if setContinueLogId was
     * called.
     */
    public void doExecute() {
        doExecute(continueLogId);
    }

    /**
     * Nothing is thrown to the caller. Cancellation ends as EXEC_CANCEL_END, a disallowed case
     * status ends as EXEC_FAIL with the status name, and any other exception ends as EXEC_FAIL
     * with the stack trace.
     */
    public void doExecute( Long continueLogId ){
        if (ruleCase == null || taskLogId == null){
            return;
        }
        try {
            // Checked before the status changes, so a task cancelled while queued ends as
            // cancelled without first being marked running.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            // 更新日志为执行中
            log.info("--execute updateExecuteFileStatus");
            updateExecLogStatus(this.taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());
            log.info("--execute updateExecuteLogOrder");
            // Order 0 is written for this log before the log service's queue-wide order update is
            // called.
            RuleExecLogService.getInstance().updateTaskLogOrder(this.taskLogId, 0);
            log.info("--execute updateExecuteLogOrderInQueue");
            RuleExecLogService.getInstance().updateTaskLogOrderInQueue();
            // 校验规则集更新状态
            log.info("--execute judgeCaseUpdate");
            // Only NONE and UPDATE_END allow execution; any other status becomes a
            // RuleCaseUpdateStatusException and is handled below as a failure.
            if (ruleCase.getStatus() == CaseUpdateStatusEnum.NONE
                    || ruleCase.getStatus() == CaseUpdateStatusEnum.UPDATE_END){
                log.info("--execute execCase");
                execCase(continueLogId);
                log.info("--execute execCase end");
                // Reached only if every row and every offset rule returned normally, because
                // executeOneRule rethrows every failure except the no-leaf case.
                updateExecLogStatus(this.taskLogId,
                        ResManager.loadKDString("执行成功", "RuleCase_27", "epm-eb-formplugin", new Object[0]),
                        ReportRuleExecStatusEnum.EXEC_END.getCode());
                // A cancellation found after success throws here, and the catch below overwrites
                // EXEC_END with EXEC_CANCEL_END.
                RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            }else{
                throw new RuleCaseUpdateStatusException(ruleCase.getStatus().getName());
            }
        } catch (RuleCaseExecCancelException executeCancelException) {
            log.info("--execute executeCancelException");
            log.error(executeCancelException);
            updateExecLogStatus(this.taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
        } catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
            log.info("--execute cancel ruleCase's status is "+ruleCase.getStatus().getName());
            log.error(ruleCaseUpdateStatusException);
            updateExecLogStatus(this.taskLogId, ResManager.loadResFormat("规则方案状态为【%1】，不允许执行", "RuleCase_28", "epm-eb-formplugin", new Object[]{this.ruleCase.getStatus().getName()}),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        } catch (Exception e) {
            log.info("--execute error");
            log.error(e);
            // StringUtils.substring keeps the first 2000 characters of the stack trace as the
            // failure message.
            updateExecLogStatus(this.taskLogId, StringUtils.substring(ExceptionUtils.getStackTrace(e), 0, 2000),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        }
    }
    /**
     * 执行过偏移的规则
     */
    private Set<String> allRefOffsetRule = new HashSet<>(16);
    /**
     * Replaces the collected rule-id set; executeOneRule adds offset successors to whichever set
     * is installed when it runs.
     */
    public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
        this.allRefOffsetRule = allRefOffsetRule;
    }

    /**
     * Caches and parameters are loaded once per case and shared by every rule through
     * ruleExecContext. index is 1-based and grows for skipped rows, run rows and offset rules
     * alike, so detail logs keep one running sequence.
     */
    private void execCase(Long caseLogId) {
        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
        Map<String,Set<String>> offSuccessorMap = context.getOffSuccessorMap();
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
        // 用于宏运算的填报变量值
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());
        // 数据锁定校验器
        IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(ruleCase.getModelId(), ruleCase.getBizModelId());
        // 加载参数配置
        ExecuteRuleConfig execConfig = this.getConfig(ruleCase.getModelId());
        // Stays empty when not continuing, so no row is skipped.
        Set<String> logExecutedRules = Sets.newHashSet();
        if(caseLogId!=null){
            QFilter filter = new QFilter("mainlog","=",caseLogId);
            filter.and("status", "=", DetailRuleExecStatusEnum.EXEC_END.getCode());
            // Takes the bizrule value of each detail row under the earlier main log whose status
            // is EXEC_END; these values are then compared with rule numbers.
            DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill","bizrule",filter.toArray());
            logExecutedRules = logDets.stream().map(e->e.getString("bizrule")).collect(Collectors.toSet());
        }
        // The same context object serves offset rules too, so the flags those rules set stay on
        // for the rest of the run.
        RuleExecContext ruleExecContext = new RuleExecContext(modelCache,viewMap,memberPropCache,varValues,checker,execConfig, offSuccessorMap);
        int index = 1;
        for (RuleRow ruleRow : ruleCase.getRowList()) {
            if(logExecutedRules.contains(ruleRow.getRuleDto().getNumber())){
                log.info("--跳过规则："+ruleRow.getRuleDto().getNumber());
                // A skipped rule still gets a detail row in the new log, created and marked
                // EXEC_END at once, so the run lists every row.
                Long detailLogId = RuleExecLogService.getInstance().createDetailLog(this.taskLogId, ruleRow, index,detailLog.toString());
                RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END,detailLog.toString());
                index++;
                continue;
            }
            executeOneRule(ruleRow, index, ruleExecContext);
            index++;
        }
        // 执行规则的偏移规则
        if(!allRefOffsetRule.isEmpty()){
            log.info("--execute offsetRule");
            List<RuleDto> ruleDtoList = context.getRuleDtoList();
            // Collectors.toMap throws IllegalStateException if two rules share an id.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleCase.getBizModelId());
            Set<GraphNode> nodeSet = new HashSet<>(16);
            for (String ruleId : allRefOffsetRule) {
                // Nodes are built from the ids alone. Graphs.inducedSubgraph throws
                // IllegalArgumentException for any node that is not in the total graph.
                nodeSet.add(new GraphNode(Long.parseLong(ruleId),""));
            }
            MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph,nodeSet);
            // Each round runs the nodes getZeroNodes returns and removes them, so later rounds see
            // the subgraph without them. The loop ends once every node has been removed.
            while (!childGraph.nodes().isEmpty()){
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
                for (GraphNode zeroNode : zeroNodes) {
                    RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
                    // Offset rules always collect change data and push changes to dependent rules,
                    // whatever the parameter settings say.
                    ruleExecContext.getExecConfig().setCollectResult(true);// 偏移的规则，强制保存采集数据
                    ruleExecContext.setPushRuleExecution(true);// 偏移的规则，强制保存数据,并且推送给下一层级规则
                    executeOneRule(new RuleRow(ruleDto),index,ruleExecContext);
                    index++;
                    childGraph.removeNode(zeroNode);
                }
            }
        }
    }

    /**
     * Creates a detail log first, then resolves the range, classifies the rule and computes it
     * page by page. RuleRangeNoLeafException marks the rule ended and lets the case continue.
     * TooMuchNumberException and any other exception mark it failed and are rethrown, which ends
     * the whole case. Progress is updated in finally on every path.
     */
    private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext){
        // Reset so each rule's detail log holds only its own messages.
        detailLog.setLength(0);
        detailLog.append(ResManager.loadResFormat("当前执行规则【%1】,采集变动数据参数【%2】", "RuleCase_65", "epm-eb-formplugin", new Object[] {
                ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()}));
        // 创建执行明细记录
        Long detailLogId = RuleExecLogService.getInstance().createDetailLog(this.taskLogId, ruleRow, index,detailLog.toString());
        RuleDto ruleDto = ruleRow.getRuleDto();
        try {
            // 记录偏移引用的后续规则
            Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId()+"");
            if(offRefRule != null && !offRefRule.isEmpty()){
                allRefOffsetRule.addAll(offRefRule);
            }
            Long dataSetId = ruleDto.getDataSetId();
            // 解析成员范围并集
            Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();
            // A fill range already stored on the row takes precedence; only otherwise are the
            // row's member conditions resolved.
            if (fillExecRange == null) {
                fillExecRange = analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(), ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
            }
            // Intersects the filled range with the rule's left-side members per dataset dimension,
            // then drops non-leaf members; either step can throw RuleRangeNoLeafException.
            Map<String, Set<String>> realExecRange = analyzeRealExecRange(ruleDto, fillExecRange, ruleExecContext.getViewMap(), ruleExecContext.getModelCache());
            // 只取叶子节点
            realExecRange = filterLeafScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());
            appendDetailLog(ResManager.loadResFormat("规则(%1)执行范围【%2】", "RuleCase_29", "epm-eb-formplugin", new Object[] {
                    ruleDto.getNumber(), realExecRange}));
            // 将实际执行范围保存进规则案例执行记录
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);
            // 解析公式
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            // The formula must parse to a BinaryExpr; any other result throws ClassCastException,
            // which the generic catch records as a failure.
            BinaryExpr binaryExpr = (BinaryExpr)parse2RPN.getExpr();
            // 右边为空时
            if (analyzeRightIsNull(binaryExpr.getRight())) {
                appendDetailLog(ResManager.loadResFormat("右式为null或0，执行数据删除", "RuleCase_43", "epm-eb-formplugin", new Object[0]));
                Iterator<Map<String, Set<String>>> pagesIte = this.getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, binaryExpr, true, false);
                int pageCnt = 1;
                while (pagesIte.hasNext()){
                    pageCnt++;
                    Map<String, Set<String>> page = pagesIte.next();
                    this.doClearData(ruleExecContext.getModelCache(), page, ruleDto);
                }
                appendDetailLog(ResManager.loadResFormat("分页数(%1)", "RuleCase_35", "epm-eb-formplugin", new Object[] {pageCnt}));
                log.info("多维计算分页数：" + pageCnt);
            } else {
                // 右式实数校验的笛卡尔积上限，为0时不校验
                int rightCheckCart = ruleExecContext.getExecConfig().getRightCheckCart();
                boolean rightCheckFlag = true;
                if(rightCheckCart == 0){
                    rightCheckFlag = false;
                }
                // 右式含有实数时
                boolean hasNumber = this.analyzeRightHasNumber(binaryExpr);
                // Example with a limit of 1,000,000: 100 entities × 12 periods × 1000 accounts
                // gives 1,200,000, which exceeds the limit, so a right side containing a number
                // fails the rule and stops the case.
                if (hasNumber && rightCheckFlag
                        && this.calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0) {
                    throw new TooMuchNumberException(ResManager.loadResFormat("规则(%1)右式含有实数,执行范围笛卡尔积(%2)超过允许大小(%3),执行该规则会对数据库与系统后续运维造成很大影响,请优化。", "RuleCase_30",
                            "epm-eb-formplugin", new Object[] {ruleDto.getNumber(), (this.calcDescartes(realExecRange)), rightCheckCart}));
                }
                // OlapCalc computes in the OLAP store, AllDataLock skips the rule, and
                // PartDataLock or AlgoCalc goes to the algo engine. Any other result computes
                // nothing and still ends as EXEC_END.
                CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto, realExecRange, ruleExecContext.getChecker(), true);
                if(CheckResult.OlapCalc == checkRes){
                    appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算", "RuleCase_66", "epm-eb-formplugin", new Object[0]));
                    Iterator<Map<String, Set<String>>> pagesIte = this.getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, binaryExpr, false, hasNumber);
                    while (pagesIte.hasNext()) {
                        Map<String, Set<String>> sub = pagesIte.next();
                        AlgoCalcRequest request = new AlgoCalcRequest(this.ruleCase.getModelId(), dataSetId, sub,
                                Collections.singletonList(ruleDto));
                        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                        // Each request carries only this rule, so every page is computed and saved
                        // for one rule at a time.
                        calcBizTemplate.setCalcOneRule(true);
                        calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
                        OlapWriteOption writeOption = new OlapWriteOption();
                        // Asks the store to also save unaggregated data for these cells.
                        writeOption.setSaveUnAggData(true);
                        calcBizTemplate.setWriteOption(writeOption);
                        // 持久化数据并返回改变数据
                        List<BGCell> changeCells = calcBizTemplate.doService(request);
                        // 将改变的数据推送给依赖计算
                        this.handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext);
                        // Page 0 selects the unnumbered log format, which also logs pages with no
                        // changes.
                        this.appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), 0, changeCells);
                    }
                }else if(CheckResult.AllDataLock == checkRes){
                    // 全部锁定，跳过不执行
                    appendDetailLog(ResManager.loadResFormat("执行范围全部锁定了，跳过当前规则", "RuleCase_31", "epm-eb-formplugin",
                            new Object[]{ruleDto.getNumber(), realExecRange}));
                }else if(CheckResult.PartDataLock == checkRes || CheckResult.AlgoCalc == checkRes){
                    //规则为复杂规则或存在锁定数据时传给algo引擎计算
                    BigInteger descartes = this.calcDescartes(realExecRange);
                    appendDetailLog(ResManager.loadResFormat("规则为复杂规则/部分数据被锁定，传给algo引擎计算，笛卡尔积【%1】",
                            "RuleCase_32", "epm-eb-formplugin", new Object[]{descartes.toString()}));
                    // Above CHECKRANGE (1,000,000) cells, and only when the right side has no
                    // literal number, the range is split and trimmed before paging. Example: 1500
                    // entities × 1000 accounts = 1,500,000 takes this path; 500 × 1000 does not.
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0
                            && !hasNumber) {
                        appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数[%1],开始进行优化",
                                "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
                        List<Map<String, Set<String>>> execRange = this.optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange,
                                ruleDto, binaryExpr,ruleExecContext.getExecConfig(),false);
                        appendDetailLog(ResManager.loadResFormat("优化后执行集合如下[%1]",
                                "RuleCase_34", "epm-eb-formplugin", new Object[]{execRange}));
                        if (execRange.isEmpty()) {
                            // Every partition was trimmed away, so there is nothing to compute.
                            // The finally block still updates progress.
                            return;
                        }
                        // 合并优化后的执行范围
                        Map<String, Set<String>> unionMap = Maps.newHashMap();
                        for (Map<String, Set<String>> map : execRange) {
                            // Each trimmed piece is folded into unionMap by MapUtils.mergeMap, and
                            // the result is paged as one range.
                            MapUtils.mergeMap(map,unionMap);
                        }
                        this.pageExec(ruleExecContext, ruleDto, dataSetId, unionMap);
                    } else {
                        this.pageExec(ruleExecContext, ruleDto, dataSetId, realExecRange);
                    }
                }
            }
            appendDetailLog(ResManager.loadResFormat("规则【%1】执行结束", "RuleCase_36", "epm-eb-formplugin",
                    new Object[]{ruleDto.getNumber()}));
            // Success status, with the full detail text accumulated for this rule.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (RuleRangeNoLeafException e) {
            appendDetailLog(e.getMessage());
            // No leaf members counts as a skip, not a failure: the status is EXEC_END and nothing
            // is rethrown, so the next rule runs.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (TooMuchNumberException e){
            appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            // Rethrown so doExecute marks the whole case failed with this message.
            throw e;
        } catch (Exception e) {
            appendDetailLog(ResManager.loadResFormat("规则【%1】执行出错【%2】", "RuleCase_37", "epm-eb-formplugin",
                    new Object[]{ruleDto.getNumber(), ThrowableHelper.getMessage(e)}));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e; // 规则抛出异常则直接结束整个方案执行
        } finally {
            // index is capped at the row count, so offset rules, whose index runs past it, keep
            // progress at 100%. Example: rule 3 of 4 rows gives "75%".
            String process = getRatio(Math.min(index, ruleCase.getRowList().size()), this.ruleCase.getRowList().size());
            // 规则方案执行记录,进度
            RuleExecLogService.getInstance().updateExecLogProgress(taskLogId, process);
        }
        // Cancellation is checked between rules, but only after a rule that did not throw.
        RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
    }
    // 按分页方式获取分页迭代器
    private Iterator<Map<String, Set<String>>> getPages(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, Map<String, Set<String>> realExecRange, BinaryExpr binaryExpr, boolean skipCheckRight, boolean hasNumber){
        Iterator<Map<String, Set<String>>> ite = Collections.emptyIterator();
        int shrekPageType = ruleExecContext.getExecConfig().getShrekPageType();
        if(shrekPageType==0){
            ite =  PageUtil.getPageMapExcludeBpIterator(realExecRange, 0, Integer.MAX_VALUE);
        }else if(shrekPageType == 1){
            int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
            ite = PageUtil.getPageMapExcludeBpIterator(realExecRange, customShrekPage, Integer.MAX_VALUE);
        }else if(shrekPageType == 2){
            BigInteger descartes = this.calcDescartes(realExecRange);
            appendDetailLog(ResManager.loadResFormat("规则为多维笛卡尔积分页计算，笛卡尔积【%1】",
                    "RuleCase_69", "epm-eb-formplugin", new Object[]{descartes.toString()}));
            // Same threshold and optimization as the algo path, applied here to OLAP paging when
            // the cartesian size exceeds CHECKRANGE and the right side has no literal number.
            if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0
                    && !hasNumber) {
                appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数[%1],开始进行优化",
                        "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
                List<Map<String, Set<String>>> execRange = this.optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange,
                        ruleDto, binaryExpr,ruleExecContext.getExecConfig(),skipCheckRight);
                appendDetailLog(ResManager.loadResFormat("优化后执行集合如下[%1]",
                        "RuleCase_34", "epm-eb-formplugin", new Object[]{execRange}));
                if (execRange.isEmpty()) {
                    // Empty iterator: every partition was trimmed away.
                    return ite;
                }
                // 合并优化后的执行范围
                Map<String, Set<String>> unionMap = Maps.newHashMap();
                for (Map<String, Set<String>> map : execRange) {
                    MapUtils.mergeMap(map,unionMap);
                }
                ite = PageUtil.getPageMapExcludeBpIterator(unionMap, 0, ruleExecContext.getExecConfig().getCustomShrekCartPage());
            }else {
                ite = PageUtil.getPageMapExcludeBpIterator(realExecRange, 0, ruleExecContext.getExecConfig().getCustomShrekCartPage());
            }
        }
        return ite;
    }
    // 按页执行
    private void pageExec(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, Map<String, Set<String>> map){
        Iterator<Map<String, Set<String>>> pageIte = PageUtil.getPageMapExcludeBpIterator(map, 0, ruleExecContext.getExecConfig().getPageSize());
        int i =1;
        while (pageIte.hasNext()){
            Map<String, Set<String>> sub = pageIte.next();
            List<BGCell> currChangeCell = OlapCommService.getInstance()
                    .calcAndSave(new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto)));
            this.handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext);
            this.appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), i++, currChangeCell);
            this.judgeTaskCancel();
        }
    }
    // 将变化的数据推给依赖计算
    private void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells, RuleExecContext ruleExecContext){
        // Pushes only non-empty changes, and only when the context flag (set for offset rules) or
        // the caseToExecution parameter is on. The changes are replayed through the rule chain as
        // REPEAT_CALC.
        if(!CollectionUtils.isEmpty(changeCells) && (ruleExecContext.isPushRuleExecution() || ruleExecContext.getExecConfig().getCaseToExecution())){
            appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算",
                    "RuleCase_38", "epm-eb-formplugin", new Object[0]));
            RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, ruleCase.getModelId(),
                    changeCells,
                    RuleExecuteTypeEnum.REPEAT_CALC.getType());
        }
    }
    // 打印采集数据
    private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells){
        if(!config.isCollectResult()) {
            return;
        }
        if(page<1){
            appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:",
                    "RuleCase_39", "epm-eb-formplugin", new Object[]{changeCells.size()}));
            this.logChangeCell(changeCells);
        }else {
            if(changeCells.size()==0){
                return;
            }
            appendDetailLog(ResManager.loadResFormat("第[%1]页,修改行数[%2],结果采样:",
                    "RuleCase_40", "epm-eb-formplugin", new Object[]{page,changeCells.size()}));
            this.logChangeCell(changeCells);
        }
    }
    /**
     * At most the first five changed cells are appended to the detail log as JSON samples.
     */
    private String logChangeCell(List<BGCell> changeCells){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(changeCells.size(),5); i++) {
            appendDetailLog(JSON.toJSONString(changeCells.get(i)));
        }
        return sb.toString();
    }
    // 过滤叶子维度
    private Map<String, Set<String>>  filterLeafScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope, Long dataSetId, IModelCacheHelper modelCache){
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member.isLeaf()){
                    leafMembers.add(memberNumber);
                }
            }
            if (leafMembers.isEmpty()){
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围没有明细成员，跳过当前规则。", "RuleCase_41",
                        "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimNumber}));
            }
            leafScope.put(dimNumber, leafMembers);
        }
        return leafScope;
    }
    /**
     * DecimalFormat "0" rounds to a whole percent using its default HALF_EVEN mode. Example: 2 of
     * 3 gives 66.67, shown as "67%". A zero divisor gives "0%".
     */
    public String getRatio(Integer number1, Integer number2) {
        DecimalFormat df = new DecimalFormat("0"); // 设置保留位数
        if(number2!=0){
            return df.format((float)((double) number1 / number2) * 100) + "%";
        }
        return "0%";
    }
    /**
     * Counts calls across the whole run and is never reset, so the every-second-page parity
     * carries over from one rule to the next.
     */
    private int judgeTime=0;
    /**
     * 笛卡尔积超过该值时进行拆分优化
     */
    private static final long CHECKRANGE = 1000000;

    /**
     * 每调用两次检查一次任务是否被取消
     */
    private void judgeTaskCancel(){
        judgeTime++;
        if(judgeTime%2==0){
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        }
    }
    /**
     * 部分取的维度
     */
    private final static String partDimension = SysDimensionEnum.Entity.getNumber();
    /**
     * Splits a large range into smaller pieces along one dimension, then lets the expression trim
     * each piece to the cells it actually touches. The real-number guard throws KDBizException
     * only when the rule has no right-side page members, the limit is non-zero, skipCheckRight is
     * false and the cartesian size exceeds the limit.
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap,
                                                            RuleDto ruleDto, BinaryExpr expr, ExecuteRuleConfig executeRuleConfig,boolean skipCheckRight ){
        int  rightCheckCart = executeRuleConfig.getRightCheckCart();
        boolean rightCheckFlag = true;
        if(rightCheckCart == 0){
            rightCheckFlag = false;
        }
        if(org.apache.commons.collections4.MapUtils.isEmpty(ruleDto.getRightPageMembers()) && rightCheckFlag && !skipCheckRight
                && this.calcDescartes(queryMemberMap).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0){
            throw new KDBizException(ResManager.loadResFormat("不允许插入超过[%1]的实数","RuleCase_42",
                    "epm-eb-formplugin", new Object[]{rightCheckCart}));
        }
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        String currentPartDimension = partDimension;
        Set<String> entitySet = queryMemberMap.get(currentPartDimension);
        // 选取成员值最大且不等于主维度的成员值
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;
        // && binds tighter than ||, so the search for another dimension runs when Entity has more
        // than 2000 members, or when Entity is the rule's main dimension.
        if(entitySet.size()>2000
                ||
                dimension!=null && dimension.getNumber().equals(currentPartDimension)){
            // Picks the largest dimension with at most 2000 members that is neither BudgetPeriod
            // nor the main dimension. If none qualifies, Entity stays the split dimension.
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if(size<=2000
                        &&
                        !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        &&
                        (dimension==null ||  !dimension.getNumber().equals(dimNumber))){
                    if(size>maxSize){
                        maxSize = size;
                        currentPartDimension = dimNumber;
                        entitySet = entry.getValue();
                    }
                }
            }
        }
        Evaluator evaluator = new Evaluator(currentPartDimension, ruleDto, modelCache, dimensionNums,dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        List<List<String>> entitypartition;
        if(entitySet.size()>executeRuleConfig.getMaxExecuteTime()){
            // Limits the number of chunks to getMaxExecuteTime. Example: 2500 members with a limit
            // of 10 gives chunk size 251, so nine chunks of 251 and one of 241.
            int pageSize = entitySet.size()/executeRuleConfig.getMaxExecuteTime()+1;
            entitypartition = Lists.partition(new ArrayList<>(entitySet), pageSize);
        }else {
            // At or below the limit, all members form one chunk.
            entitypartition = Lists.partition(new ArrayList<>(entitySet), entitySet.size());
        }
        for (List<String> entitys : entitypartition) {
            // One evaluator is reused, so its collected state is cleared before each chunk.
            evaluator.clearCollect();
            // A shallow copy: only the split dimension's set is replaced, and the other dimensions
            // share the original sets.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(currentPartDimension, Sets.newHashSet(entitys));
            Map<String, Set<String>> hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            if (hasTrimMap == null) {
                // A null trim result keeps the chunk untrimmed.
                returnCollection.add(partEntityMap);
                continue;
            }
            // 结果为空或只有ignore键时跳过
            if (hasTrimMap.isEmpty() || hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey())) {
                continue;
            }
            returnCollection.add(hasTrimMap);
        }
        return returnCollection;
    }
    // 计算笛卡尔积
    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap ) {
        BigInteger descartes = new BigInteger("1");
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            descartes = descartes.multiply(new BigInteger(String.valueOf(entry.getValue().size())));
        }
        return descartes;
    }
    // 清除数据
    private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto){
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
        BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
    }
    /**
     * 获取规则执行参数配置
     * @param modelId 模型ID
     * @return 参数配置
     */
    private ExecuteRuleConfig getConfig(long modelId) {
        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("casetoexecution"))){
            // 是否启用下一层级规则自动计算
            boolean caseToExecution = (Boolean)paramMap.get("casetoexecution");
            executeRuleConfig.setCaseToExecution(caseToExecution);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("maxexecutetime"))){
            // 一次执行拆分的最大页数
            Integer maxexecutetime = (Integer)paramMap.get("maxexecutetime");
            executeRuleConfig.setMaxExecuteTime(maxexecutetime);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("collectresult"))){
            // 抓取中间变化的数据过程
            boolean collectresult = (Boolean)paramMap.get("collectresult");
            executeRuleConfig.setCollectResult(collectresult);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("custom_shrek_page"))){
            // 多维计算按组织分页数值
            String customShrekPageStr = org.apache.commons.collections4.MapUtils.getString(paramMap, "custom_shrek_page", "1");
            int customShrekPage = 1;
            try {
                customShrekPage = Integer.parseInt(customShrekPageStr);
            }catch (NumberFormatException ignore){
                log.warn("多维计算按组织分页参数取值失败");
            }
            executeRuleConfig.setCustomShrekPage(customShrekPage);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("custom_algo_page"))){
            // 自定义分页计算数值
            String customAlgoPageStr = org.apache.commons.collections4.MapUtils.getString(paramMap, "custom_algo_page", "10000000");
            int customAlgoPage = 10000000;
            try {
                customAlgoPage = Integer.parseInt(customAlgoPageStr);
            }catch (NumberFormatException ignore){
                log.warn("algo分页参数取值失败");
            }
            executeRuleConfig.setPageSize(customAlgoPage);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("right_check_cart"))){
            // 右式校验笛卡尔积
            String rightCheckCartStr = org.apache.commons.collections4.MapUtils.getString(paramMap, "right_check_cart", "1000000");
            int rightCheckCart = 1000000;
            try {
                rightCheckCart = Integer.parseInt(rightCheckCartStr);
            }catch (NumberFormatException ignore){
                log.warn("右式实数校验笛卡尔积参数取值失败");
            }
            executeRuleConfig.setRightCheckCart(rightCheckCart);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("shrek_page_type"))){
            // 分页方式
            String shrekPageTypeStr = org.apache.commons.collections4.MapUtils.getString(paramMap, "shrek_page_type", "2");
            int shrekPageType = 2;
            try {
                shrekPageType = Integer.parseInt(shrekPageTypeStr);
            }catch (NumberFormatException ignore){
                log.warn("多维计算分页方式参数取值失败");
            }
            executeRuleConfig.setShrekPageType(shrekPageType);
        }
        if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("custom_shrek_cart_page"))){
            // 按笛卡尔积自定义分页大小
            String customShrekCartPageStr = org.apache.commons.collections4.MapUtils.getString(paramMap, "custom_shrek_cart_page", "1000000");
            int customShrekCartPage = 1000000;
            try {
                customShrekCartPage = Integer.parseInt(customShrekCartPageStr);
            }catch (NumberFormatException ignore){
                log.warn("多维计算按笛卡尔积分页参数取值失败");
            }
            executeRuleConfig.setCustomShrekCartPage(customShrekCartPage);
        }
        return executeRuleConfig;
    }
    /**
     * CRLF goes only between entries, never before the first one.
     */
    private void appendDetailLog(String log){
        if(detailLog.length()!=0){
            detailLog.append("\r\n");
        }
        detailLog.append(log);
    }
    // 分析右式为空
    private boolean analyzeRightIsNull(IExpress right){
        // Only a word expression rendering as "null" in any case, or a number rendering exactly as
        // "0", counts; "0.0" does not, so it goes through normal calculation.
        if ((right instanceof WordExpr) && "null".equalsIgnoreCase(((WordExpr)right).toMdx())) {
            return true;
        } else if ((right instanceof NumberExpr) && "0".equalsIgnoreCase(((NumberExpr)right).toMdx())) {// 右式为0
            return true;
        }
        return false;
    }
    // 右式是否含有实数
    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr){
        return binaryExpr.getRight().checkRightHasNumber();
    }
    /**
     * 分析实际执行范围
     * @param ruleDto 规则dto
     * @param fillExecRange 填报的执行范围
     * @param viewMap 维度视图
     * @param modelCache 缓存
     * @return 实际执行范围
     */
    private Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        Map<String, Set<String>> realExecRange = new HashMap<>(16);
        String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        // Loops over every dataset dimension, so the result has a key for each of them; fill-range
        // dimensions outside the dataset are ignored. Example: left side Account {A1, A2} and
        // filled {A2, A3} give {A2}.
        for (String dimensionNum : dimensionNums) {
            Set<String> dimRef = new HashSet<>();// 该维度用到的所有值
            realExecRange.put(dimensionNum, dimRef);
            Set<String> ruleMembers = leftMembers.get(dimensionNum);
            Set<String> selectMembers = fillExecRange.get(dimensionNum);
            if (ruleMembers == null && selectMembers== null) {// 选取和规则中均没有的维度：取该维度全部明细成员
                Long viewId = viewMap.get(dimensionNum);
                // With neither a left-side nor a filled value, the dimension spans every leaf
                // reached from its own number under the ALL_DETAIL range.
                List<Member> member = modelCache.getMember(dimensionNum, viewId, dimensionNum, RangeEnum.ALL_DETAIL.getIndex());
                Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            } else if(selectMembers == null){// 选取中没有的维度：执行和规则左式相同
                dimRef.addAll(ruleMembers);
            } else if(ruleMembers == null){// 规则中没有的维度：执行和选取相同
                dimRef.addAll(selectMembers);
            } else{
                dimRef.addAll(ruleMembers);// 规则和选取都存在
                dimRef.retainAll(selectMembers);// 求交集
            }
            // An empty intersection, or a dimension with no leaves, ends the rule as a skip rather
            // than a failure.
            if (dimRef.isEmpty()){// 如果为空报异常
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围没有明细成员，跳过当前规则。", "RuleCase_41",
                        "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimensionNum}));
            }
        }
        return realExecRange;
    }
    /**
     * 将规则行的执行范围条件解析为各维度的明细成员
     * @param ruleRow 规则行
     * @param modelCache 模型缓存
     * @param viewMap 维度视图
     * @param memberPropCache 成员属性缓存
     * @param varValues 变量值
     * @return 各维度的明细成员编码
     */
    public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues) {
        Map<String, Set<String>> fillExecRange = new HashMap<>();
        Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
        if (execRange != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
                String dimensionNum = entry.getKey();
                Long viewId = viewMap.get(dimensionNum);
                List<MemberCondition> memberList = entry.getValue();
                Set<String> dimRef = new HashSet<>();
                // The set is stored before it is filled, so conditions that produce no leaves
                // leave the dimension empty. analyzeRealExecRange then rejects that range.
                fillExecRange.put(dimensionNum, dimRef);
                for (MemberCondition memberCondition : memberList) {
                    if (memberCondition.isProp()) {// 是否为属性
                        // Property values are looked up by the key dimension number + "!" + the
                        // condition's long number; only leaf members holding that value are kept.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimensionNum, memberCondition.getLongnumber()));
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                        Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {// 是否为变量
                        // Variables resolve only when the variable values contain a BudgetPeriod
                        // entry; otherwise the rule fails with a KDBizException naming it.
                        if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                            String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin",
                                    new Object[]{memberCondition.getNumber() == null ? "" : memberCondition.getNumber()});
                            Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(), memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                            for (String memberNumber : memberNumbers) {
                                String range = memberCondition.getRange();
                                List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                                dimRef.addAll(memberRef);
                            }
                        } else {
                           throw new KDBizException(ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",  "RuleJsUtils_0",
                                   "epm-eb-formplugin", new Object[]{ruleRow.getRuleDto().getNumber()}));
                        }

                    } else {// 按成员及范围取明细成员
                        String number = memberCondition.getNumber();
                        String range = memberCondition.getRange();
                        // A plain member condition expands by its numeric range code through the
                        // model cache, keeping only leaves.
                        List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                        Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    }
                }
            }
        }
        return fillExecRange;
    }
    /**
     * 更新执行记录状态
     * @param taskLogId 执行记录id
     * @param message 消息
     * @param code 状态编码
     */
    public void updateExecLogStatus(Long taskLogId, String message, String code) {
        RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
    }
}
