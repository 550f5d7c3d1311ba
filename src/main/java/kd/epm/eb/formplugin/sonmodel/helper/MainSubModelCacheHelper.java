package kd.epm.eb.formplugin.sonmodel.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;

/**
 * 子体系创建/同步页面（父页面）缓存的用户选择：每个列表页面（表单id）选中的对象id。
 */
public class MainSubModelCacheHelper {

    private final IPageCache parentPageCache;

    private final String formId;

    public MainSubModelCacheHelper(IPageCache parentPageCache, String formId) {
        this.parentPageCache = parentPageCache;
        this.formId = formId;
    }

    /** 父页面缓存中此列表选中的id */
    private Set<String> getSelectIds() {
        String json = parentPageCache.get(formId + "_selectids");
        Set<String> ids = new HashSet<>();
        if (json != null) {
            for (Object id : SerializationUtils.fromJsonString(json, List.class)) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }

    /** 本页数据（从列表第 startIndex 行起）中已选的行在列表上选中 */
    public void setUserSelect(DynamicObjectCollection data, BillList billList, MainSubModelCacheHelper helper, int startIndex) {
        Set<String> selectIds = helper.getSelectIds();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            DynamicObject row = data.get(i);
            if (selectIds.contains(String.valueOf(row.getPkValue()))) {
                rows.add(startIndex + i);
            }
        }
        if (!rows.isEmpty()) {
            billList.selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
