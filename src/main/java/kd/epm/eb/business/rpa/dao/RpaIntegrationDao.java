package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegration;

/**
 * RPA 集成方案（eb_rpa_integration：number、name、model、bizmodel、cateid、status、iszipexport）
 */
public class RpaIntegrationDao {

    static final String ENTITY = "eb_rpa_integration";
    private static final RpaIntegrationDao INSTANCE = new RpaIntegrationDao();

    public static RpaIntegrationDao getInstance() {
        return INSTANCE;
    }

    public RpaIntegration load(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,bizmodel.id", new QFilter("id", "=", id).toArray());
        return row == null ? null : new RpaIntegration(row.getLong("id"), row.getLong("bizmodel.id"));
    }

    /** 体系下按编码取方案（id、number、bizmodel） */
    public DynamicObjectCollection load(Long modelId, List<String> numbers) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "in", numbers);
        return QueryServiceHelper.query(ENTITY, "id,number,bizmodel.id bizmodel", filter.toArray());
    }

    public Long queryBizModel(Long id) {
        RpaIntegration integration = load(id);
        return integration == null ? null : integration.getBizModelId();
    }

    public boolean queryIsZipExport(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "iszipexport", new QFilter("id", "=", id).toArray());
        return row != null && row.getBoolean("iszipexport");
    }

    public boolean checkRpaIntegrationExisted(Long id) {
        return QueryServiceHelper.exists(ENTITY, id);
    }

    /** 方案的状态，方案不存在时为 null */
    public RpaConstants.Status queryRpaIntegrationStatus(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "status", new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        return RpaConstants.Status.ENABLE.getValue().equals(row.getString("status")) ? RpaConstants.Status.ENABLE : RpaConstants.Status.DISABLE;
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,status", new QFilter("id", "in", ids).toArray());
    }

    public void updateStatus(RpaConstants.Status status, List<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,status", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            row.set("status", status.getValue());
        }
        SaveServiceHelper.save(rows);
    }

    public boolean queryExistedIntegrationByCateId(List<Long> cateIds) {
        return QueryServiceHelper.exists(ENTITY, new QFilter("cateid", "in", cateIds).toArray());
    }

    /** 删除方案及其表格映射、单元格映射、考察对象 */
    public void delete(List<Long> ids) {
        QFilter byIntegration = new QFilter("rpainte", "in", ids);
        DeleteServiceHelper.delete(RpaIntegrationCellDao.ENTITY, byIntegration.toArray());
        DeleteServiceHelper.delete(RpaIntegrationSheetDao.ENTITY, byIntegration.toArray());
        DeleteServiceHelper.delete(RpaEntityRefDao.ENTITY, byIntegration.toArray());
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }

    /** 复制方案（编码加 _copy，禁用状态）及其表格映射 */
    public void copyRpaIntegration(Long id) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : new String[]{"number", "name", "model", "bizmodel", "cateid", "iszipexport"}) {
            copy.set(field, source.get(field));
        }
        copy.set("number", source.getString("number") + "_copy");
        copy.set("status", RpaConstants.Status.DISABLE.getValue());
        SaveServiceHelper.save(new DynamicObject[]{copy});
        DynamicObject[] sheets = BusinessDataServiceHelper.load(RpaIntegrationSheetDao.ENTITY,
                "number,sheetname,template,enumfield,effectstatus,seqnum", new QFilter("rpainte", "=", id).toArray());
        for (int i = 0; i < sheets.length; i++) {
            DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject(RpaIntegrationSheetDao.ENTITY);
            for (String field : new String[]{"number", "sheetname", "template", "enumfield", "effectstatus", "seqnum"}) {
                sheet.set(field, sheets[i].get(field));
            }
            sheet.set("rpainte", copy);
            sheets[i] = sheet;
        }
        SaveServiceHelper.save(sheets);
    }
}
