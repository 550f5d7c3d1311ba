/*
 * Switches the display unit of the analysis sheet and reloads the values shown.
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.bos.util.StringUtils;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 单位改变命令
 */
public class DataUnitChangeCommand extends DiffAnalyzeCommand {
    private String key;

    /**
     * The last character of key is taken as the new unit code.
     */
    public DataUnitChangeCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        //获取原始单位
        String dataunit = formPlugin.getSpreadManager().getDataUnit();
        // A manager with no unit yet is treated as unit "0" for the comparison.
        if (StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        //获取切换的单位值
        String changeunit = key.substring(key.length() - 1);
        // Choosing the unit already in effect does nothing: no cache write and no refresh.
        if (dataunit.equals(changeunit)) {
            return;
        }
        // The new unit is written to the page cache before the button style and data are
        // refreshed.
        this.formView.getPageCache().put("dataunit", changeunit);
        //刷新单位按钮
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(changeunit), this.formView, "btn_dataunit");
        //刷新单元格数据
        refreshDataWhenUnitChange(dataunit, changeunit);
    }

    private void refreshDataWhenUnitChange(String oldunit, String newunit) {
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        // 设置新单位
        spreadManager.setDataUnit(newunit);
        RefreshCellDataCommand cmd = new RefreshCellDataCommand(formPlugin);
        // The refreshed-row record is cleared, so rows loaded under the old unit are fetched
        // again.
        cmd.removeRefreshRows();
        DiffAnalyzeScheme scheme = formPlugin.refreshMetas(formPlugin.getSchemeConfig());
        if (formPlugin.canRefreshCellData(scheme)) {
            OlapQuerySync.ViewArea viewArea = cmd.getLastViewArea();
            // When empty rows are hidden, the refresh covers the whole value-row range and columns
            // 0 to 50, not the last visible area.
            if (spreadManager.isHideEmptyRows()) {//隐藏空行时按取值行区域刷新
                viewArea = new OlapQuerySync.ViewArea(spreadManager.getValueRowStart(), spreadManager.getValueRowEnd(), 0, 50);
            }
            if (viewArea != null) {
                new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), scheme, spreadManager).execute(formPlugin);
            } else {
                // With no recorded view area, rows 0 to 100 are refreshed.
                new RefreshCellDataCommand(0, 100, scheme, spreadManager).execute(formPlugin);
            }
        }
    }
}
