package kd.epm.eb.formplugin.report.reportview;

import java.util.Collections;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;

/**
 * 动态表的报表处理：行列随数据变化，可增删（不隐藏右键菜单项）；刷新时按查询区域重新取数
 */
public class DynamicReportProcess extends FixReportProcess {

    public DynamicReportProcess() {
    }

    public DynamicReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Collections.emptyList();
    }

    /** 按查询区域重新取多维数据（区域的维度成员由查询给出） */
    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
        refreshOlapData(olapQuerySync, Collections.emptyMap());
    }
}
