package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationRange;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 数据集成方案的查询：方案对象、总账核算维度
 */
public class DataIntegrationQueryService {

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }

    /** 所给方向下的方案对象及其集成范围（onlyEnable 时只取启用的方案） */
    public List<DataIntegration> getDataIntegrationObjects(DataIntegrationType type, Set<Long> schemeIds, boolean onlyEnable) {
        QFilter filter = new QFilter("id", "in", schemeIds).and("type", "=", type.getVal());
        if (onlyEnable) {
            filter.and("status", "=", true);
        }
        List<DataIntegration> list = new ArrayList<>(schemeIds.size());
        for (DynamicObject scheme : BusinessDataServiceHelper.load("eb_integration", "*", filter.toArray())) {
            List<DataIntegrationRange> ranges = new ArrayList<>(8);
            for (DynamicObject row : scheme.getDynamicObjectCollection("interangeentry")) {
                DataIntegrationRange range = new DataIntegrationRange();
                range.setDimNumber(row.getString("rangedimnum"));
                boolean byCondition = DataIntegrationGetValType.CONDITION.getVal().equals(row.getString("rangegetvalway"));
                range.setGetValType(byCondition ? DataIntegrationGetValType.CONDITION : DataIntegrationGetValType.SCHEME);
                List<DataIntegrationMemberPojo> members = new ArrayList<>(4);
                String json = row.getString("rangememrangejson");
                for (MemberCondition condition : byCondition || json == null || json.trim().isEmpty() ? new ArrayList<MemberCondition>(0) : JSON.parseArray(json, MemberCondition.class)) {
                    DataIntegrationMemberPojo pojo = new DataIntegrationMemberPojo();
                    pojo.setDimensionNumberString(range.getDimNumber());
                    pojo.setMemberNumberString(condition.getNumber());
                    pojo.setScopeString(condition.getRange());
                    members.add(pojo);
                }
                range.setDataIntegrationMemberPojoList(members);
                ranges.add(range);
            }
            boolean bcm = IntegrationSchemeType.BCM.getVal().equals(scheme.getString("schemetype"));
            list.add(bcm ? new BcmDataIntegration(scheme, ranges) : new DataIntegration(scheme, ranges));
        }
        return list;
    }

    /** 总账的核算维度（辅助核算类型 bd_asstacttype），按编码排序 */
    public List<SimpleObject> getCalDimensions() {
        List<SimpleObject> dimensions = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "id,name,number", null, "number")) {
            dimensions.add(new SimpleObject(row.getLong("id"), row.getString("name"), row.getString("number")));
        }
        return dimensions;
    }
}
