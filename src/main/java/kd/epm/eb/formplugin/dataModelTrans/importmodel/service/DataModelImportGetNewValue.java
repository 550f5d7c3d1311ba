package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 引入时旧 id 到新 id 的对应（按表单），及引用字段所指的表单；modelCacheHelperThreadLocal 为引入期间目标体系的缓存，
 * 引入结束时清除
 */
public class DataModelImportGetNewValue {

    public static final ThreadLocal<IModelCacheHelper> modelCacheHelperThreadLocal = new ThreadLocal<>();

    /** 引出的列（去掉前缀 F、小写）-> 字段及其引用的表单（null 为同一表单） */
    static final Map<String, String[]> REFERENCES = new HashMap<>();

    static {
        REFERENCES.put("modelid", new String[]{"model", "epm_model"});
        REFERENCES.put("dimensionid", new String[]{"dimension", "epm_dimension"});
        REFERENCES.put("viewid", new String[]{"view", "eb_dimensionview"});
        REFERENCES.put("parentid", new String[]{"parent", null});
    }

    private final Map<String, Long> ids = new HashMap<>();

    public void put(String formId, Long oldId, Long newId) {
        ids.put(formId + "#" + oldId, newId);
    }

    /** 旧 id 对应的新 id；没有对应（0 或引入数据以外的数据）时不变 */
    public Long getNewId(String formId, Long oldId) {
        Long id = ids.get(formId + "#" + oldId);
        return id == null ? oldId : id;
    }
}
