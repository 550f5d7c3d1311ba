package kd.epm.eb.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 多语言升级的微服务（epm.eb.LanguageUpgradeService）：体系、维度及维度成员的名称缺少某种语言的文本时，取当前语言的
 * 文本补齐。升级脚本执行前调用，引入体系后也调用（参数为空）。
 */
public class LanguageUpgradeServiceImpl {

    public void beforeExecuteSqlWithResult(String ver, String dbKey, String appId, String sqlFileName) {
        Set<String> entities = new LinkedHashSet<>(Arrays.asList("epm_model", "epm_dimension"));
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "membermodel", new QFilter[0])) {
            if (StringUtils.isNotEmpty(dim.getString("membermodel"))) {
                entities.add(dim.getString("membermodel"));
            }
        }
        for (String entity : entities) {
            List<DynamicObject> changed = new ArrayList<>(16);
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,name", new QFilter[0])) {
                if (row.get("name") instanceof ILocaleString && fill((ILocaleString) row.get("name"))) {
                    changed.add(row);
                }
            }
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static boolean fill(ILocaleString name) {
        String text = name.getLocaleValue();
        boolean filled = false;
        for (Lang lang : Lang.values()) {
            if (StringUtils.isNotEmpty(text) && StringUtils.isEmpty(name.getItem(lang.name()))) {
                name.setItem(lang.name(), text);
                filled = true;
            }
        }
        return filled;
    }
}
