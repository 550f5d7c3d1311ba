package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * 成员选择参数（参数设置树中表单为 eb_f7_param / bgm_eb_f7_param 的节点）的缓存读取与清理。
 * 参数 longnamenumdims 为以长名称、长编码显示成员的维度（维度编码，或维度基础资料）。
 */
public class MemberParamsUtils {

    private static final List<String> F7_PARAM_FORMS = Arrays.asList("eb_f7_param", "bgm_eb_f7_param");
    private static final String PARAM_CACHE_PREFIX = "eb_param_cache";
    private static final String LONG_NAME_CACHE_PREFIX = "eb_f7_longnamenumdims_";
    private static final String LONG_NAME_KEY = "longnamenumdims";
    private static final long CACHE_HOURS = 1L;

    /** 清理体系成员选择参数的缓存 */
    public static void clearF7ParamsByCache(long modelId) {
        for (DynamicObject node : getF7ParamNodes()) {
            Cache.get().remove(PARAM_CACHE_PREFIX + modelId + node.getLong("id"));
        }
    }

    /** 清理体系以长名称、长编码显示的维度的缓存 */
    public static void clearLongNameNumDisplayParamsByCache(long modelId) {
        Cache.get().remove(LONG_NAME_CACHE_PREFIX + modelId);
    }

    /** 体系中以长名称、长编码显示成员的维度编码 */
    public static List<String> getLongNameNumDisplayParamsByCache(Long modelId) {
        List<String> dims = new ArrayList<>(4);
        if (IDUtils.isNull(modelId)) {
            return dims;
        }
        String key = LONG_NAME_CACHE_PREFIX + modelId;
        String cached = Cache.get().get(key);
        if (cached == null) {
            List<String> values = new ArrayList<>(4);
            for (DynamicObject node : getF7ParamNodes()) {
                String code = node.getString("code");
                if (StringUtils.isNotEmpty(code)) {
                    collectDims(ControlParamsSettingUtil.getParamMap(modelId, code).get(LONG_NAME_KEY), values);
                }
            }
            cached = StringUtils.join(values, ",");
            Cache.get().set(key, cached, CACHE_HOURS, TimeUnit.HOURS);
        }
        for (String dim : cached.split(",")) {
            if (StringUtils.isNotEmpty(dim.trim()) && !dims.contains(dim.trim())) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    private static List<DynamicObject> getF7ParamNodes() {
        return QueryServiceHelper.query("eb_param_tree", "id,code,formid", new QFilter[]{new QFilter("formid", "in", F7_PARAM_FORMS)});
    }

    @SuppressWarnings("unchecked")
    private static void collectDims(Object value, List<String> dims) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                collectDims(item, dims);
            }
        } else if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.containsKey("fbasedataid")) {
                collectDims(map.get("fbasedataid"), dims);
            } else if (map.get("number") != null) {
                dims.add(String.valueOf(map.get("number")));
            }
        } else if (value instanceof DynamicObject) {
            dims.add(((DynamicObject) value).getString("number"));
        } else {
            for (String dim : String.valueOf(value).split(",")) {
                if (StringUtils.isNotEmpty(dim.trim())) {
                    dims.add(dim.trim());
                }
            }
        }
    }
}
