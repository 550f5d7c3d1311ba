package kd.epm.eb.business.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.domain.BgmdControlParam;

/**
 * 预算控制维度（eb_bgmcontroldimension：业务模型 businessmodel，分录 entryentity 的维度 dimension）的查询
 */
public class BgmdControlParamQueryService {

    private static final BgmdControlParamQueryService INSTANCE = new BgmdControlParamQueryService();

    public static BgmdControlParamQueryService getInstance() {
        return INSTANCE;
    }

    /** 体系下各业务模型的控制维度：业务模型编码 -> 参数 */
    public Map<String, BgmdControlParam> getControlDimsByModel(Long modelId) {
        Map<String, BgmdControlParam> params = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension",
                "businessmodel.number as biz,entryentity.dimension.number as dim", new QFilter("model", "=", modelId).toArray())) {
            String biz = row.getString("biz");
            BgmdControlParam param = params.computeIfAbsent(biz, BgmdControlParam::new);
            String dim = row.getString("dim");
            if (dim != null && !dim.isEmpty()) {
                param.getControlDims().add(dim);
            }
        }
        return params;
    }
}
