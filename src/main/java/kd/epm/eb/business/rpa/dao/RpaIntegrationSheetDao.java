package kd.epm.eb.business.rpa.dao;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * 表格映射（eb_rpa_sheetmapping：rpainte、number 久其表标识、sheetname、template、enumfield、effectstatus、seqnum）
 */
public class RpaIntegrationSheetDao {

    static final String ENTITY = "eb_rpa_sheetmapping";
    private static final RpaIntegrationSheetDao INSTANCE = new RpaIntegrationSheetDao();

    public static RpaIntegrationSheetDao getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(Long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,sheetname,template.id template_id",
                new QFilter("id", "=", id).toArray());
    }

    /** 方案下映射到这些模板的表格映射 */
    public DynamicObjectCollection query(Long integrationId, Collection<Long> templateIds) {
        QFilter filter = new QFilter("rpainte", "=", integrationId).and("template", "in", templateIds);
        return QueryServiceHelper.query(ENTITY, "id,number,enumfield,template.id,template.name", filter.toArray(), "seqnum");
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,effectstatus", new QFilter("id", "in", ids).toArray());
    }

    public DynamicObject[] queryStatusByRpaIntegration(List<Long> integrationIds) {
        return BusinessDataServiceHelper.load(ENTITY, "id,rpainte,effectstatus", new QFilter("rpainte", "in", integrationIds).toArray());
    }

    /** 这些表格映射的模板是否被方案的 RPA 机器人（eb_rpa_scheme 的模板分录）引用 */
    public boolean queryTemplateRef(Long integrationId, List<Long> ids) {
        DynamicObjectCollection sheets = QueryServiceHelper.query(ENTITY, "template.id", new QFilter("id", "in", ids).toArray());
        QFilter filter = new QFilter("rpaintegration", "=", integrationId);
        for (DynamicObject scheme : QueryServiceHelper.query(RpaSchemeDao.ENTITY, "entrytemplate.template.id", filter.toArray())) {
            for (DynamicObject sheet : sheets) {
                if (sheet.getLong("template.id") == scheme.getLong("entrytemplate.template.id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 改生效状态；未映射单元格的不能生效，返回是否全部改成 */
    public boolean updateEffectStatus(List<Long> ids, RpaConstants.EffectStatus status) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,effectstatus", new QFilter("id", "in", ids).toArray());
        Set<Long> mappedSheets = new HashSet<>(rows.length);
        if (status == RpaConstants.EffectStatus.EFFECTIVE) {
            QueryServiceHelper.query(RpaIntegrationCellDao.ENTITY, "sheet", new QFilter("sheet", "in", ids).toArray())
                    .forEach(cell -> mappedSheets.add(cell.getLong("sheet")));
        }
        boolean all = true;
        for (DynamicObject row : rows) {
            if (status == RpaConstants.EffectStatus.EFFECTIVE && !mappedSheets.contains(row.getLong("id"))) {
                all = false;
                continue;
            }
            row.set("effectstatus", status.getValue());
        }
        SaveServiceHelper.save(rows);
        return all;
    }

    public void delete(List<Long> ids) {
        DeleteServiceHelper.delete(RpaIntegrationCellDao.ENTITY, new QFilter("sheet", "in", ids).toArray());
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }
}
