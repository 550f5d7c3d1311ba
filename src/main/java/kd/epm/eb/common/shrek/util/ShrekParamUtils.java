package kd.epm.eb.common.shrek.util;

import java.util.Map;
import java.util.TreeSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.shrek.stub.Cube;
import kd.epm.shrek.stub.ShrekServer;

/**
 * 多维库参数（参数页面 epm_cube_param）：组织维动态存储且计算的层级（storelevel，如 "1,2"），保存后写到体系默认数据集的 cube 上。
 */
public class ShrekParamUtils {

    private static final String FORM_ID = "epm_cube_param";
    private static final String STORE_LEVEL = "storelevel";

    /** 多维库参数：体系及存储层级 */
    public static class CubeParams {
        private final Long modelId;
        private final Set<Integer> levels;

        public CubeParams(Long modelId, Set<Integer> levels) {
            this.modelId = modelId;
            this.levels = levels;
        }

        public Long getModelId() {
            return modelId;
        }

        public Set<Integer> getLevels() {
            return levels;
        }
    }

    /** 参数页面保存的值（model、storelevel）；没有体系时为 null */
    @SuppressWarnings("unchecked")
    public static CubeParams parseCubeParams(Map<String, Object> params) {
        Object model = params == null ? null : params.get("model");
        Long modelId = model instanceof Map ? IDUtils.toLong(((Map<String, Object>) model).get("id")) : IDUtils.toLong(model);
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        Object level = params.get(STORE_LEVEL);
        return new CubeParams(modelId, parseLevels(level == null ? null : level.toString()));
    }

    /** 体系保存的多维库参数；没有保存时取多维库上 cube 的设置 */
    public static CubeParams getCubeParamsByCache(Long modelId) {
        DynamicObject node = QueryServiceHelper.queryOne("eb_param_tree", "code", new QFilter[]{new QFilter("formid", "=", FORM_ID)});
        if (node != null) {
            CubeParams params = parseCubeParams(ControlParamsSettingUtil.getParamMap(modelId, node.getString("code")));
            if (params != null) {
                return params;
            }
        }
        Cube cube = getCube(modelId);
        return cube == null ? null : new CubeParams(modelId, parseLevels(cube.getMetadata(STORE_LEVEL)));
    }

    /** 体系保存的存储层级写到其默认数据集的 cube 上 */
    public static void updateDatasetMeta(Long modelId) {
        Cube cube = getCube(modelId);
        CubeParams params = getCubeParamsByCache(modelId);
        if (cube != null && params != null) {
            cube.setMetadata(STORE_LEVEL, StringUtils.join(params.getLevels(), ','));
        }
    }

    private static Cube getCube(Long modelId) {
        Model model = ModelCacheContext.getOrCreate(modelId).getModelobj();
        DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
        return model == null || dataset == null ? null : ShrekServer.get().getCube(model.getNumber(), dataset.getString("number"));
    }

    private static Set<Integer> parseLevels(String levels) {
        Set<Integer> set = new TreeSet<>();
        if (StringUtils.isNotEmpty(levels)) {
            for (String level : levels.split(",")) {
                if (!level.trim().isEmpty()) {
                    set.add(Integer.valueOf(level.trim()));
                }
            }
        }
        return set;
    }
}
