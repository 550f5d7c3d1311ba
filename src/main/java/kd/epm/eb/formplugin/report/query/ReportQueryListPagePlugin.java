package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.common.eventbus.Subscribe;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Label;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * 报表查询页：各状态页签的标签，查询列表时显示各状态下的报表数
 */
public class ReportQueryListPagePlugin extends AbstractReportFormPlugin {

    /** 状态页签标签的 key，按页签顺序 */
    public static final List<String> LAB_KEYS;

    static {
        List<String> keys = new ArrayList<>(ReportQueryStatusEnum.values().length);
        for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
            keys.add(status.getKey());
        }
        LAB_KEYS = Collections.unmodifiableList(keys);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        EventBusUtil.register(this);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        EventBusUtil.unregister(this);
    }

    /** 列表数据插件查询后通知的各状态数量 */
    @Subscribe
    public void onReportListDataChange(ReportListDataChangeEvent event) {
        for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
            this.<Label>getControl(status.getKey()).setText(String.valueOf(event.getStatusMap().getOrDefault(status.getNumber(), 0)));
        }
    }
}
