package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;

/**
 * 单元格映射（eb_rpa_cellmapping：rpainte、sheet、refdata）
 */
public class RpaIntegrationCellDao {

    static final String ENTITY = "eb_rpa_cellmapping";
    private static final RpaIntegrationCellDao INSTANCE = new RpaIntegrationCellDao();

    public static RpaIntegrationCellDao getInstance() {
        return INSTANCE;
    }

    /** 表格映射的单元格映射，没有时 refdata 为空对象 */
    public RpaIntegrationCell load(Long integrationId, Long sheetId) {
        QFilter filter = new QFilter("rpainte", "=", integrationId).and("sheet", "=", sheetId);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "refdata", filter.toArray());
        return new RpaIntegrationCell(sheetId, row == null ? "{}" : row.getString("refdata"));
    }
}
