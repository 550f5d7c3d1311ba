package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.base.JsonUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则管理的 JSON 读写：执行方案、执行范围（FormulaCondition 列表）
 */
public class RuleManageJsonUtil {

    public static String writeValueAsString(Object value) {
        return JsonUtils.getJsonString(value);
    }

    /** 执行范围 JSON 读为各维度的条件，空时为空列表 */
    public static List<FormulaCondition> getConditions2(String scope) {
        if (StringUtils.isBlank(scope)) {
            return new ArrayList<>(16);
        }
        return JsonUtils.readValue(scope, new TypeReference<List<FormulaCondition>>() {
        });
    }
}
