package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 多维库的公共服务
 */
public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询请求中各维度成员组合上的数据（上级成员为汇总值），只返回有数据的单元格
     */
    public List<BGCell> queryList(QueryRequest request) {
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(request.getModelId(), request.getDatasetId(),
                request.getDimMembers());
        log.info("olap queryList model=" + request.getModelId() + ", dataset=" + request.getDatasetId() + ": " + cells.size());
        return cells;
    }

    /**
     * 在请求的范围内依次计算各规则（锁定的单元格不写），保存并返回值有变化的单元格
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<BGCell> changed = new ArrayList<>(16);
        for (RuleDto rule : request.getRules()) {
            Parse2RPN parse = new Parse2RPN(rule.getFormulaString());
            parse.parse();
            Evaluator evaluator = new Evaluator(SysDimensionEnum.Entity.getNumber(), rule, modelCache,
                    modelCache.getDimensionNums(request.getDatasetId()), DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId()));
            changed.addAll(evaluator.calc(request.getRange(), (BinaryExpr) parse.getExpr(),
                    DataLockService.getInstance().getCheckerByBizModel(request.getModelId(), rule.getBizModelId())));
        }
        log.info("olap calcAndSave model=" + request.getModelId() + ", dataset=" + request.getDatasetId() + ": " + changed.size());
        return changed;
    }
}
