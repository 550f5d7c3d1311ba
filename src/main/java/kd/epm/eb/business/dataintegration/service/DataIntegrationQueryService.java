package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

/**
 * 数据集成方案的查询：方案对象、总账核算维度
 */
public class DataIntegrationQueryService {

    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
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
