package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 集成方案分类（eb_rpa_integration_cate：model、number、name、parent）
 */
public class RpaIntegrationCateDao {

    public static final String ENTITY = "eb_rpa_integration_cate";
    private static final RpaIntegrationCateDao INSTANCE = new RpaIntegrationCateDao();

    public static RpaIntegrationCateDao getInstance() {
        return INSTANCE;
    }

    public void deleteById(List<Long> ids) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }
}
