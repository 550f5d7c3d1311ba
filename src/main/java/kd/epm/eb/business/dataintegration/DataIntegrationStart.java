package kd.epm.eb.business.dataintegration;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationRange;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * 数据集成采集的执行：读取各方案源系统的数据行（EAS 经集成云，EB 取源体系数据集的 cube，BCM 经合并报表的数据服务，总账经总账的余额查询），
 * 按方案的维度映射（dimmapentity，总账为 gldimmapentity 且字段带 gl：源字段 srcdimnum、目标维度 tardimnum、成员映射 membermap
 * 或指定成员 pointmember）转为本体系成员，
 * 在集成范围与执行条件内的写入方案数据集的 cube；映射不了的行记入日志明细（eb_integration_logdet）
 */
public class DataIntegrationStart {

    private static final Log log = LogFactory.getLog(DataIntegrationStart.class);

    private final ExecuteCondition condition;

    private final Map<Long, Map<String, String>> memberMaps = new HashMap<>(8);

    private DataIntegrationStart(ExecuteCondition condition) {
        this.condition = condition;
    }

    public static DataIntegrationStart getInstance(ExecuteCondition condition) {
        return new DataIntegrationStart(condition);
    }

    public Long getActionId() {
        return condition.getActionId();
    }

    public void run() {
        if (condition.isOut()) {
            throw new KDBizException(ResManager.loadKDString("输出方案不能在此执行。", "DataIntegrationStart_0", "epm-eb-business"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(condition.getModelId());
        Set<Long> permEntityIds = condition.isFilterEntityPerm() ? DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(),
                condition.getModelId(), condition.getBizModelId(), DimMembPermType.WRITE, true) : null;
        for (DataIntegration integration : DataIntegrationQueryService.getInstance().getDataIntegrationObjects(
                DataIntegrationType.INPUT, condition.getTargetSchemeIds(), true)) {
            runScheme(integration, modelCache, permEntityIds);
        }
    }

    private void runScheme(DataIntegration integration, IModelCacheHelper modelCache, Set<Long> permEntityIds) {
        DynamicObject scheme = integration.getScheme();
        Long modelId = condition.getModelId();
        Long datasetId = scheme.getDynamicObject("datasetid").getLong("id");
        // 维度 -> 可写入的成员编码：方案给定的范围，或执行时选择的条件
        List<DataIntegrationQuery> scopes = new ArrayList<>(8);
        Map<String, Set<String>> range = new LinkedHashMap<>(8);
        for (DataIntegrationRange integrationRange : integration.getIntegrationRanges()) {
            DataIntegrationQuery query = integrationRange.getGetValType() == DataIntegrationGetValType.SCHEME ? integrationRange
                    : getFilter(integrationRange.getDimNumber());
            if (query != null && query.getDataIntegrationMemberPojoList() != null && !query.getDataIntegrationMemberPojoList().isEmpty()) {
                Set<String> numbers = new HashSet<>(16);
                EASDataIntegrationUtil.parserMemberFilter(modelCache, query, null).forEach(member -> numbers.add(member.getNumber()));
                range.put(query.getDimNumber(), numbers);
                scopes.add(query);
            }
        }
        boolean logAll = LogSignHelper.needLog("DataIntegrationHandler", "logAllMapData");
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        logObj.set("integration", scheme);
        logObj.set("actionid", condition.getActionId());
        logObj.set("createtime", new Date());
        Map<List<String>, BGCell> cells = new LinkedHashMap<>(16);
        List<DynamicObject> details = new ArrayList<>(16);
        int failCount = 0;
        for (Map<String, Object> row : readSourceRows(scheme)) {
            Map<String, String> members = new LinkedHashMap<>(16);
            String failMsg = mapRow(scheme, row, members, modelCache);
            if (failMsg == null && !inRange(members, range, permEntityIds, modelCache)) {
                continue;
            }
            if (failMsg == null) {
                BGCell cell = cells.computeIfAbsent(new ArrayList<>(members.values()), k -> new BGCell(members, BigDecimal.ZERO));
                cell.setValue(((BigDecimal) cell.getValue()).add(new BigDecimal(String.valueOf(row.get("value")))));
            } else {
                failCount++;
            }
            if (failMsg != null || logAll) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
                detail.set("integration", scheme);
                detail.set("failmsg", failMsg == null ? "" : failMsg);
                detail.set("datajson", JSON.toJSONString(row));
                details.add(detail);
            }
        }
        if (condition.isDelOldData()) {
            ShrekOlapServiceHelper.deleteData(modelId, datasetId, range, null, null);
        }
        ShrekOlapServiceHelper.saveData(modelId, datasetId, new ArrayList<>(cells.values()));
        logObj.set("successcount", cells.size());
        logObj.set("failcount", failCount);
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        details.forEach(detail -> detail.set("logid", logObj.getLong("id")));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        DB.execute(BgBaseConstant.epm, "insert into t_eb_integrationlog (fid, fscope) values (?, ?)",
                new Object[]{logObj.getLong("id"), EASDataIntegrationUtil.parserRange2Show(scopes, modelCache)});
        log.info("dataintegration " + scheme.getString("number") + ": " + cells.size() + " cells, " + failCount + " failed");
    }

    private DataIntegrationQuery getFilter(String dimNumber) {
        if (condition.getFilters() != null) {
            for (DataIntegrationQuery query : condition.getFilters()) {
                if (dimNumber.equals(query.getDimNumber())) {
                    return query;
                }
            }
        }
        return null;
    }

    /** 源系统的数据行：源字段 -> 值，金额在 value */
    private List<Map<String, Object>> readSourceRows(DynamicObject scheme) {
        IntegrationSchemeType type = IntegrationSchemeType.getTypeByVal(scheme.getString("schemetype"));
        if (type == IntegrationSchemeType.EAS) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("bgSchemeNumber", scheme.getString("sourceobj"));
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService",
                    "callService", new Object[]{scheme.getString("sourcesys"), "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:getBgData", params, null});
            return (List<Map<String, Object>>) result.get("result");
        } else if (type == IntegrationSchemeType.EB) {
            Long srcModelId = scheme.getDynamicObject("srcmodel").getLong("id");
            Long srcDatasetId = scheme.getDynamicObject("sourceobj").getLong("id");
            IModelCacheHelper srcCache = ModelCacheContext.getOrCreate(srcModelId);
            // 映射到的源维度取各明细成员，其余维度汇总
            Map<String, List<String>> members = new HashMap<>(16);
            for (String dimNumber : sourceFields(scheme)) {
                List<String> numbers = new ArrayList<>(16);
                srcCache.getMembers(null, dimNumber, true).forEach(member -> numbers.add(member.getNumber()));
                members.put(dimNumber, numbers);
            }
            List<Map<String, Object>> rows = new ArrayList<>(16);
            for (BGCell cell : ShrekOlapServiceHelper.queryData(srcModelId, srcDatasetId, members)) {
                Map<String, Object> row = new LinkedHashMap<>(cell.getMemberMap());
                row.put("value", cell.getValue());
                rows.add(row);
            }
            return rows;
        } else if (type == IntegrationSchemeType.BCM) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("modelNum", scheme.getDynamicObject("srcmodel").getString("number"));
            return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "bcm", "DataQueryMsService", "queryData",
                    new Object[]{JSON.toJSONString(params)});
        } else if (type == IntegrationSchemeType.GL) {
            // 总账余额：取总账维度映射的源字段
            return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceQueryService", "queryBalance",
                    sourceFields(scheme));
        }
        throw new KDBizException(ResManager.loadResFormat("方案%1的源系统不能在此读取数据。", "DataIntegrationStart_1", "epm-eb-business", scheme.getString("number")));
    }

    /** 维度映射分录及其字段标识的前缀：总账方案的维度映射为 gldimmapentity，字段标识都带 gl */
    private static String mapPrefix(DynamicObject scheme) {
        return IntegrationSchemeType.GL.getVal().equals(scheme.getString("schemetype")) ? "gl" : "";
    }

    /** 维度映射中填了的源字段 */
    private static List<String> sourceFields(DynamicObject scheme) {
        String prefix = mapPrefix(scheme);
        List<String> fields = new ArrayList<>(8);
        for (DynamicObject dimMap : scheme.getDynamicObjectCollection(prefix + "dimmapentity")) {
            String field = dimMap.getString(prefix + "srcdimnum");
            if (field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** 按维度映射把源行转为本体系各维度的明细成员；映射不了时返回原因 */
    private String mapRow(DynamicObject scheme, Map<String, Object> row, Map<String, String> members, IModelCacheHelper modelCache) {
        String prefix = mapPrefix(scheme);
        for (DynamicObject dimMap : scheme.getDynamicObjectCollection(prefix + "dimmapentity")) {
            String dimNumber = dimMap.getString(prefix + "tardimnum");
            String number = dimMap.getString(prefix + "pointmember");
            if (number == null || number.isEmpty()) {
                Object source = row.get(dimMap.getString(prefix + "srcdimnum"));
                DynamicObject memberMap = dimMap.getDynamicObject(prefix + "membermap");
                number = source == null ? null : memberMap == null ? source.toString() : getMemberMap(memberMap.getLong("id")).get(source.toString());
                if (number == null) {
                    return ResManager.loadResFormat("维度%1的源成员%2没有成员映射", "DataIntegrationStart_2", "epm-eb-business", dimNumber, source);
                }
            }
            Member member = modelCache.getMember(dimNumber, number);
            if (member == null || !member.isLeaf()) {
                return ResManager.loadResFormat("成员%1不是维度%2的明细成员", "DataIntegrationStart_3", "epm-eb-business", number, dimNumber);
            }
            members.put(dimNumber, number);
        }
        return null;
    }

    /** 成员映射（eb_integration_membermap 分录中启用的行）：源成员编码 -> 目标成员编码 */
    private Map<String, String> getMemberMap(Long mapId) {
        return memberMaps.computeIfAbsent(mapId, id -> {
            Map<String, String> map = new HashMap<>(16);
            QFilter filter = new QFilter("id", "=", id).and("entryentity.state", "=", true);
            for (DynamicObject row : QueryServiceHelper.query("eb_integration_membermap", "entryentity.sourcenumber,entryentity.targetnumber", filter.toArray())) {
                map.put(row.getString("entryentity.sourcenumber"), row.getString("entryentity.targetnumber"));
            }
            return map;
        });
    }

    private boolean inRange(Map<String, String> members, Map<String, Set<String>> range, Set<Long> permEntityIds, IModelCacheHelper modelCache) {
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            if (!entry.getValue().contains(members.get(entry.getKey()))) {
                return false;
            }
        }
        String entity = members.get(SysDimensionEnum.Entity.getNumber());
        return permEntityIds == null || entity == null || permEntityIds.contains(modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entity).getId());
    }
}
