package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成方案的附件（久其导出的 Excel）：方案单据上的附件（bos_attachment，entitynum 为 eb_rpa_integration）
 */
public class RpaIntegrationAttachmentDao {

    private static final RpaIntegrationAttachmentDao INSTANCE = new RpaIntegrationAttachmentDao();

    public static RpaIntegrationAttachmentDao getInstance() {
        return INSTANCE;
    }

    private QFilter filter(Long integrationId) {
        return new QFilter("entitynum", "=", RpaIntegrationDao.ENTITY).and("interid", "=", integrationId);
    }

    public boolean checkAttachmentExisted(Long integrationId) {
        return QueryServiceHelper.exists("bos_attachment", filter(integrationId).toArray());
    }

    public String getExcelFileUrl(Long integrationId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_attachment", "url", filter(integrationId).toArray());
        return row == null ? null : row.getString("url");
    }
}
