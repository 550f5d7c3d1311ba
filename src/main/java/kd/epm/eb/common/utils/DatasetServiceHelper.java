package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 数据集（eb_dataset：model、businessmodel、分录 entryentity.datasetdim 为数据集的维度）。
 */
public class DatasetServiceHelper {

    private static final String DATASET = "eb_dataset";
    private static final String FIELDS = "id,number,name,model,businessmodel,entryentity.datasetdim";

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private DatasetServiceHelper() {
    }

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 满足条件的数据集，带维度与（所属业务模型的）视图 */
    private static List<Dataset> query(QFilter filter) {
        Map<Long, Dataset> datasets = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DATASET, FIELDS, filter.toArray(), "id")) {
            Long id = row.getLong("id");
            Dataset dataset = datasets.get(id);
            if (dataset == null) {
                dataset = new Dataset(id, row.getString("number"), row.getString("name"));
                dataset.setModelId(row.getLong("model"));
                dataset.setBusinessModelId(row.getLong("businessmodel"));
                datasets.put(id, dataset);
            }
            long dimId = row.getLong("entryentity.datasetdim");
            if (dimId != 0L && !dataset.getDimensionIds().contains(dimId)) {
                dataset.getDimensionIds().add(dimId);
            }
        }
        for (Dataset dataset : datasets.values()) {
            if (IDUtils.isNull(dataset.getModelId())) {
                continue;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getModelId());
            for (Long dimId : new ArrayList<>(dataset.getDimensionIds())) {
                dataset.addDimension(modelCache.getDimension(dimId));
            }
            dataset.addViewIds(modelCache.getViewsByBusModel(dataset.getBusinessModelId()));
        }
        return new ArrayList<>(datasets.values());
    }

    private static List<kd.epm.eb.common.model.Dimension> toModelDimensions(Long modelId, Collection<Long> dimIds) {
        List<kd.epm.eb.common.model.Dimension> list = new ArrayList<>(dimIds.size());
        if (IDUtils.isNull(modelId)) {
            return list;
        }
        for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (dimIds.contains(dim.getId())) {
                kd.epm.eb.common.model.Dimension d = new kd.epm.eb.common.model.Dimension(dim.getId(), dim.getNumber(), dim.getName());
                d.setShortNumber(dim.getShortNumber());
                d.setMemberModel(dim.getMemberModel());
                d.setCustomProperty(dim.hasCustomProperty());
                list.add(d);
            }
        }
        return list;
    }

    public Dataset getDataSet(Long datasetId) {
        if (IDUtils.isNull(datasetId)) {
            return null;
        }
        List<Dataset> list = query(new QFilter("id", "=", datasetId));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Dataset> getDataSetObjByBizModelId(Long bizModelId) {
        return query(new QFilter("businessmodel", "=", bizModelId));
    }

    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>(4);
        for (Dataset dataset : getDataSetObjByBizModelId(bizModelId)) {
            ids.add(dataset.getId());
        }
        return ids;
    }

    /** 包含某维度的数据集 */
    public Set<Long> queryDataSetsByDimId(Long dimId) {
        Set<Long> ids = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query(DATASET, "id",
                new QFilter[]{new QFilter("entryentity.datasetdim", "=", dimId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 科目所属的数据集（epm_accountmembertree.dataset） */
    public Dataset queryDataSetByAccountId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter[]{new QFilter("id", "=", accountId)});
        return account == null ? null : getDataSet(account.getLong("dataset"));
    }

    /** 科目所属数据集的维度；科目不分数据集时为体系的全部维度 */
    public List<kd.epm.eb.common.model.Dimension> listDimensionByAccountId(Long accountId, Long modelId) {
        Dataset dataset = queryDataSetByAccountId(accountId);
        if (dataset == null || dataset.getDimensionIds().isEmpty()) {
            List<Long> all = new ArrayList<>(16);
            for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
                all.add(dim.getId());
            }
            return toModelDimensions(modelId, all);
        }
        return toModelDimensions(dataset.getModelId(), dataset.getDimensionIds());
    }

    public List<kd.epm.eb.common.model.Dimension> listDimensionByDatasetId(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        return dataset == null ? new ArrayList<kd.epm.eb.common.model.Dimension>(0)
                : toModelDimensions(dataset.getModelId(), dataset.getDimensionIds());
    }

    /** 业务模型下各数据集的维度 */
    public List<kd.epm.eb.common.model.Dimension> listDimensionBybizmodelId(Long bizModelId) {
        Set<Long> dimIds = new LinkedHashSet<>(16);
        Long modelId = 0L;
        for (Dataset dataset : getDataSetObjByBizModelId(bizModelId)) {
            dimIds.addAll(dataset.getDimensionIds());
            modelId = dataset.getModelId();
        }
        return toModelDimensions(modelId, dimIds);
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        return query(new QFilter("model", "=", modelId));
    }

    /** 体系下包含某维度的数据集 */
    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        List<Dataset> list = getAllDatasets(modelId);
        list.removeIf(dataset -> !dataset.getDimensions().containsKey(dimNumber));
        return list;
    }

    /** 体系下所属业务模型使用了某视图的数据集 */
    public static List<Dataset> getDatasets(DynamicObject model, Long viewId) {
        List<Dataset> list = getAllDatasets(model.getLong("id"));
        list.removeIf(dataset -> !dataset.getViewIds().containsValue(viewId));
        return list;
    }

    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne(DATASET, "businessmodel", new QFilter[]{new QFilter("id", "=", datasetId)});
        return row == null ? 0L : row.getLong("businessmodel");
    }

    /** 业务模型下包含全部给定维度的数据集 */
    public static List<Long> getDatasetByDimFilter(Long bizModelId, Set<Long> dimIds) {
        List<Long> ids = new ArrayList<>(4);
        for (Dataset dataset : INSTANCE.getDataSetObjByBizModelId(bizModelId)) {
            if (dimIds == null || dataset.getDimensionIds().containsAll(dimIds)) {
                ids.add(dataset.getId());
            }
        }
        return ids;
    }

    /** 业务模型下维度使用的视图，没有设置时为基准视图 */
    public static Long getViewIdByBusModelIdOfDim(Long bizModelId, String dimNumber) {
        return DimensionViewServiceHelper.getViewIdByBusModelId(bizModelId, dimNumber);
    }

    /** 以某视图为基准视图的分析视图 */
    public static List<Long> getAnalyzeViewIdByBaseViewId(Long viewId) {
        List<Long> ids = new ArrayList<>(4);
        if (IDUtils.isNull(viewId)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id",
                new QFilter[]{new QFilter("baseview", "=", viewId)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
