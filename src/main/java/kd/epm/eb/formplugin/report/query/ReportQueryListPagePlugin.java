package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 报表查询页：各状态页签的标签
 */
public class ReportQueryListPagePlugin extends AbstractFormPlugin {

    /** 状态页签标签的 key，按页签顺序 */
    public static final List<String> LAB_KEYS;

    static {
        List<String> keys = new ArrayList<>(ReportQueryStatusEnum.values().length);
        for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
            keys.add(status.getKey());
        }
        LAB_KEYS = Collections.unmodifiableList(keys);
    }
}
