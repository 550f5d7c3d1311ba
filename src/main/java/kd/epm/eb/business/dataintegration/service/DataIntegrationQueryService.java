package kd.epm.eb.business.dataintegration.service;

/**
 * 数据集成方案的查询：方案对象、总账核算维度
 */
public class DataIntegrationQueryService {

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }
}
