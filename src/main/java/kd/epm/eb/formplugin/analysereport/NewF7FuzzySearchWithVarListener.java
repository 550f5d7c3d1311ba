package kd.epm.eb.formplugin.analysereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 成员字段下拉查询、编码录入时的模糊搜索：搜索结果之外还可选体系的变量（eb_periodvariable）
 */
public class NewF7FuzzySearchWithVarListener implements BasedataFuzzySearchListener {

    private final MemberF7Parameter param;

    private NewF7FuzzySearchWithVarListener(MemberF7Parameter param) {
        this.param = param;
    }

    public static NewF7FuzzySearchWithVarListener getInstance(MemberF7Parameter param) {
        return new NewF7FuzzySearchWithVarListener(param);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "id,number,name",
                new QFilter("model", "=", param.getModelId()).toArray(), "number")) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", var.getLong("id"));
            item.put("number", var.getString("number"));
            item.put("name", var.getString("name"));
            searchEvent.getQueryData().add(item);
        }
    }
}
