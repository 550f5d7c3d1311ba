package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.shrek.stub.Cell;
import kd.epm.shrek.stub.Cube;
import kd.epm.shrek.stub.ShrekServer;

/**
 * 多维库（Shrek）的访问：cube 的建立与维度同步、数据的查询与删除。
 * 一个数据集对应一个 cube，以体系编码和数据集编码命名（EB 体系的 cube 以体系的显示编码命名）；
 * cube 的维度为数据集的维度，成员及上下级取自数据集所用的维度视图。
 */
public class ShrekOlapServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekOlapServiceHelper.class);

    /**
     * 体系的数据存放在多维库（配置了数据源）时，维度、成员的变动需要同步到多维库
     */
    public static boolean needDMLOlap(DynamicObject model) {
        return model != null && model.containsProperty("datasource") && model.get("datasource") != null;
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return ShrekServer.get().existCube(model.getNumber(), dataset.getNumber());
    }

    /**
     * 按数据集的维度及成员新建 cube
     */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        Cube cube = ShrekServer.get().createCube(model.getNumber(), dataset.getNumber());
        for (Dimension dimension : getDimensions(dataset, modelCache)) {
            cube.setDimension(dimension.getNumber(), getMemberParents(dimension, getViewId(dataset, modelCache, dimension)),
                    dimension.getNoneNumber());
        }
        log.info("shrek createCube " + model.getNumber() + "/" + dataset.getNumber() + " dimensions " + cube.getDimensions());
    }

    /**
     * 按数据集当前的维度及成员更新 cube：新维度的已有数据归到其“不区分”成员，数据集已去掉的维度从 cube 移除
     */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        Cube cube = ShrekServer.get().getCube(model.getNumber(), dataset.getNumber());
        if (cube == null) {
            createCube(model, dataset, modelCache, config);
            return;
        }
        Set<String> numbers = new HashSet<>(16);
        for (Dimension dimension : getDimensions(dataset, modelCache)) {
            numbers.add(dimension.getNumber());
            cube.setDimension(dimension.getNumber(), getMemberParents(dimension, getViewId(dataset, modelCache, dimension)),
                    dimension.getNoneNumber());
        }
        for (String number : cube.getDimensions()) {
            if (!numbers.contains(number)) {
                cube.removeDimension(number);
            }
        }
        log.info("shrek updateCube " + model.getNumber() + "/" + dataset.getNumber() + " dimensions " + cube.getDimensions());
    }

    /**
     * 给数据集的 cube 加入维度；已有数据归到新维度的“不区分”成员
     */
    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimensionIds, IModelCacheHelper modelCache,
                                        ShrekConfig config) {
        Cube cube = ShrekServer.get().getCube(model.getNumber(), dataset.getNumber());
        if (cube == null) {
            createCube(model, dataset, modelCache, config);
            return;
        }
        for (Long dimensionId : dimensionIds) {
            Dimension dimension = modelCache.getDimension(dimensionId);
            if (dimension == null) {
                dimension = ModelCacheContext.getOrCreate(model.getId(), true).getDimension(dimensionId);
            }
            if (dimension == null) {
                log.info("shrek addCubeDimension: dimension " + dimensionId + " not found in model " + model.getNumber());
                continue;
            }
            cube.setDimension(dimension.getNumber(), getMemberParents(dimension, getViewId(dataset, modelCache, dimension)),
                    dimension.getNoneNumber());
        }
    }

    /**
     * 把维度的全部成员同步到各数据集的 cube
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        updateDimension(model, datasets, dimNumber, null, config);
    }

    /**
     * 把维度的成员同步到各数据集的 cube；memberNumbers 为 null 时同步全部成员（已删除成员上的数据随之删除），
     * 否则只同步这些成员
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber,
                                       Collection<String> memberNumbers, ShrekConfig config) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId(), true);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null || datasets == null) {
            return;
        }
        for (Dataset dataset : datasets) {
            Cube cube = ShrekServer.get().getCube(model.getNumber(), dataset.getNumber());
            if (cube == null) {
                continue;
            }
            Map<String, String> parents = getMemberParents(dimension, getViewId(dataset, modelCache, dimension));
            if (memberNumbers == null || !cube.getDimensions().contains(dimNumber)) {
                cube.setDimension(dimNumber, parents, dimension.getNoneNumber());
            } else {
                Map<String, String> changed = new HashMap<>(memberNumbers.size());
                for (String number : memberNumbers) {
                    if (parents.containsKey(number)) {
                        changed.put(number, parents.get(number));
                    }
                }
                cube.putMembers(dimNumber, changed);
            }
        }
    }

    /**
     * 删除数据集中范围内（维度编码 -> 成员编码，成员含其下级）且维度 dimNumber 为成员 memberNumber 的数据
     */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> range, String dimNumber,
                                  String memberNumber) {
        Cube cube = getCube(modelId, datasetId);
        if (cube == null) {
            return;
        }
        Map<String, Collection<String>> deleteRange = new LinkedHashMap<>(range);
        if (dimNumber != null && memberNumber != null) {
            deleteRange.put(dimNumber, Collections.singleton(memberNumber));
        }
        int count = cube.delete(deleteRange);
        log.info("shrek deleteData " + cube.getModelNumber() + "/" + cube.getNumber() + " " + deleteRange + ": " + count);
    }

    /**
     * 查询数据集中各维度所给成员组合上的数据；上级成员为其下级的汇总，未给出的维度为全部汇总。只返回有数据的单元格
     */
    public static List<BGCell> queryData(Long modelId, Long datasetId, Map<String, ? extends Collection<String>> members) {
        Cube cube = getCube(modelId, datasetId);
        if (cube == null) {
            return new ArrayList<>(0);
        }
        List<Cell> cells = cube.query(members);
        List<BGCell> result = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            result.add(new BGCell(cell.getMembers(), cell.getValue()));
        }
        return result;
    }

    /**
     * 写入数据集中的单元格（每个单元格给出 cube 全部维度的明细成员）；值为 null 时删除该单元格
     */
    public static void saveData(Long modelId, Long datasetId, List<BGCell> cells) {
        Cube cube = getCube(modelId, datasetId);
        if (cube == null) {
            throw new IllegalStateException("no cube for model " + modelId + " dataset " + datasetId);
        }
        for (BGCell cell : cells) {
            cube.put(cell.getMemberMap(), cell.getValue());
        }
        log.info("shrek saveData " + cube.getModelNumber() + "/" + cube.getNumber() + ": " + cells.size());
    }

    /** 数据集的 cube：数据集编码命名；数据集 id 即体系 id 时为 EB 体系以显示编码命名的 cube */
    private static Cube getCube(Long modelId, Long datasetId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,shownumber",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return null;
        }
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number",
                new QFilter[]{new QFilter("id", "=", datasetId)});
        String cubeNumber = dataset != null ? dataset.getString("number")
                : (modelId.equals(datasetId) ? model.getString("shownumber") : null);
        return cubeNumber == null ? null : ShrekServer.get().getCube(model.getString("number"), cubeNumber);
    }

    private static List<Dimension> getDimensions(Dataset dataset, IModelCacheHelper modelCache) {
        List<Dimension> dimensions = dataset.getDimensionList();
        return dimensions.isEmpty() ? modelCache.getDimensionList(dataset.getId()) : dimensions;
    }

    private static Long getViewId(Dataset dataset, IModelCacheHelper modelCache, Dimension dimension) {
        Long viewId = dataset.getViewIds().get(dimension.getNumber());
        if (viewId == null) {
            Map<String, Long> views = modelCache.getViewsByDataSet(dataset.getId());
            viewId = views == null ? null : views.get(dimension.getNumber());
        }
        return viewId;
    }

    /** 成员编码 -> 上级成员编码（根为 null） */
    private static Map<String, String> getMemberParents(Dimension dimension, Long viewId) {
        List<Member> members = viewId == null ? dimension.getAllMembers() : dimension.getAllMembers(viewId);
        Map<String, String> parents = new HashMap<>(members.size());
        for (Member member : members) {
            String parent = member.getParent() == null ? member.getParentNumber() : member.getParent().getNumber();
            parents.put(member.getNumber(), parent == null || parent.isEmpty() ? null : parent);
        }
        return parents;
    }
}
