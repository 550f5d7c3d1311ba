package kd.epm.eb.business.forecast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预测目标的影响因素（eb_predictfactor：名称、所属目标、体系、数据集、维度成员配置 dimconf、维度视图 dimview、
 * 维度组合 hash、创建人）。当前用户最近保存的影响因素作为下次配置的默认值（记忆）。
 */
public class PredictParamFactorService {

    private static final String ENTITY = "eb_predictfactor";
    private static final String FIELDS = "id,name,model,dataset,dimconf,dimview,hashid";
    private static final PredictParamFactorService INSTANCE = new PredictParamFactorService();

    private PredictParamFactorService() {
    }

    public static PredictParamFactorService getInstance() {
        return INSTANCE;
    }

    /** 当前用户在该体系、数据集上最近保存的影响因素，没有时为 null */
    public PredFactor queryMemory(Long modelId, Long datasetId) {
        return latest(new QFilter("model", "=", modelId).and("dataset", "=", datasetId));
    }

    /** 当前用户在该体系上最近保存的影响因素，没有时为 null */
    public PredFactor queryMemory(Long modelId) {
        return latest(new QFilter("model", "=", modelId));
    }

    private PredFactor latest(QFilter filter) {
        filter.and("creator", "=", UserUtils.getUserId());
        return toFactor(QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "id desc", 1).stream()
                .findFirst().orElse(null));
    }

    public PredFactor queryFactor(Long factorId) {
        return toFactor(QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", factorId)}));
    }

    private static PredFactor toFactor(DynamicObject row) {
        if (row == null) {
            return null;
        }
        PredFactor factor = new PredFactor();
        factor.setFactorId(row.getString("id"));
        factor.setName(row.getString("name"));
        factor.setModel(row.getString("model"));
        factor.setDataset(row.getString("dataset"));
        factor.setDimConf(row.getString("dimconf"));
        factor.setDimView(row.getString("dimview"));
        factor.setHashId(row.getString("hashid"));
        return factor;
    }

    /** 维度成员组合的 hash：同一体系、数据集上相同的配置得到相同的值 */
    public Long calcDimHashId(Long modelId, Long datasetId, String dimConf) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((modelId + "|" + datasetId + "|" + dimConf).getBytes(StandardCharsets.UTF_8));
            long hash = 0;
            for (int i = 0; i < 8; i++) {
                hash = hash << 8 | (digest[i] & 0xff);
            }
            return hash & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 同一目标、数据集下维度组合相同的另一个影响因素，没有时为 null */
    public DynamicObject checkSameDimHashId(Long id, Long targetId, Long datasetId, Long dimHashId) {
        QFilter filter = new QFilter("target", "=", targetId).and("dataset", "=", datasetId)
                .and("hashid", "=", String.valueOf(dimHashId));
        if (IDUtils.isNotEmptyLong(id)) {
            filter.and("id", "!=", id);
        }
        return QueryServiceHelper.queryOne(ENTITY, "id,name", filter.toArray());
    }

    /** 新增（id 为空）或修改影响因素，返回其 id */
    public Long save(Long id, Long targetId, String name, Long modelId, Long datasetId, String dimConf, String dimView) {
        DynamicObject factor = IDUtils.isNotEmptyLong(id) ? BusinessDataServiceHelper.loadSingle(id, ENTITY)
                : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        factor.set("name", name);
        factor.set("target", targetId);
        factor.set("model", modelId);
        factor.set("dataset", datasetId);
        factor.set("dimconf", dimConf);
        factor.set("dimview", dimView);
        factor.set("hashid", String.valueOf(calcDimHashId(modelId, datasetId, dimConf)));
        factor.set("creator", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{factor});
        return factor.getLong("id");
    }
}
