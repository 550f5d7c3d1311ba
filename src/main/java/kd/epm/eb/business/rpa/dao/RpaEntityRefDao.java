package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;

/**
 * 考察对象（eb_rpa_entity_ref：model、rpainte、entity、number 企业代码、name 企业名称、reporttype、modifier、modifytime）
 */
public class RpaEntityRefDao {

    static final String ENTITY = "eb_rpa_entity_ref";
    private static final String FIELDS = "id,model,rpainte,entity,number,name,reporttype,modifier,modifytime";
    private static final RpaEntityRefDao INSTANCE = new RpaEntityRefDao();

    public static RpaEntityRefDao getInstance() {
        return INSTANCE;
    }

    /** 方案下某组织的考察对象 */
    public DynamicObject load(long entityId, long integrationId) {
        QFilter filter = new QFilter("entity", "=", entityId).and("rpainte", "=", integrationId);
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filter.toArray());
    }

    public DynamicObject[] loadByIntegration(List<Long> integrationIds) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter("rpainte", "in", integrationIds).toArray());
    }

    /** 保存：有 id 的更新该行，否则新增 */
    public void save(List<RpaEntityRef> refs) {
        DynamicObject[] rows = new DynamicObject[refs.size()];
        for (int i = 0; i < rows.length; i++) {
            RpaEntityRef ref = refs.get(i);
            DynamicObject row = ref.getId() == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                    : BusinessDataServiceHelper.loadSingle(ref.getId(), ENTITY);
            row.set("model", BusinessDataServiceHelper.loadSingle(ref.getModel(), "epm_model"));
            row.set("rpainte", BusinessDataServiceHelper.loadSingle(ref.getRpaInteId(), RpaIntegrationDao.ENTITY));
            row.set("entity", BusinessDataServiceHelper.loadSingle(ref.getEntityId(), "epm_entitymembertree"));
            row.set("number", ref.getCorpNumber());
            row.set("name", ref.getCorpName());
            row.set("reporttype", ref.getReportType());
            row.set("modifier", ref.getModifier());
            row.set("modifytime", ref.getModifyTime());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
