package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 批量新增维度成员：在给定的上级成员行下新增下级（与上级同一实体、同一维度），新成员 id 放在本线程的 threadLocalId 中。
 */
public class MemberAddServiceHelper {

    private static final Log log = LogFactory.getLog(MemberAddServiceHelper.class);
    private static final MemberAddServiceHelper INSTANCE = new MemberAddServiceHelper();

    /** 最近一次批量新增的成员 id，按新增顺序；取用者用后清除 */
    public static ThreadLocal<List<Long>> threadLocalId = new ThreadLocal<>();

    public static MemberAddServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param parentChilds 上级成员行到要新增的下级（编码、名称）
     */
    public void batchAddMembers(Map<DynamicObject, List<String[]>> parentChilds, Long modelId) {
        List<DynamicObject> rows = new ArrayList<>(16);
        List<DynamicObject> children = new ArrayList<>(16);
        for (Map.Entry<DynamicObject, List<String[]>> entry : parentChilds.entrySet()) {
            DynamicObject parent = entry.getKey();
            String entity = parent.getDynamicObjectType().getName();
            int seq = 0;
            for (String[] numberAndName : entry.getValue()) {
                DynamicObject child = BusinessDataServiceHelper.newDynamicObject(entity);
                for (String field : new String[]{"model", "dimension", "view"}) {
                    if (parent.containsProperty(field)) {
                        child.set(field, parent.get(field));
                    }
                }
                child.set("number", numberAndName[0]);
                child.set("name", numberAndName[1]);
                child.set("parent", parent);
                child.set("level", parent.getInt("level") + 1);
                child.set("longnumber", parent.getString("longnumber") + "!" + numberAndName[0]);
                child.set("dseq", ++seq);
                child.set("isleaf", true);
                child.set("disable", false);
                children.add(child);
            }
            parent.set("isleaf", false);
            rows.add(parent);
        }
        rows.addAll(children);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        List<Long> ids = new ArrayList<>(children.size());
        children.forEach(child -> ids.add(child.getLong("id")));
        log.info("model " + modelId + ": members added " + ids);
        ModelCacheContext.remove();
        threadLocalId.set(ids);
    }
}
