package kd.epm.eb.formplugin.report.reportview;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.fix.FloatAreaSetting;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The report page that opened the float paste check, as it stands in its page cache: a fixed report whose area
 * B3:D10 floats Channel (view 77), and the report's version.
 */
public class FloatReportPage extends AbstractFormPlugin {

    static class Manager implements IEbSpreadManager {
        private static final long serialVersionUID = 1L;

        @Override
        public AreaInfo getAreaInfoByRowCol(int row, int col) {
            Point start = ExcelUtils.pos2Point("B3");
            return row >= start.y && col >= start.x
                    ? new AreaInfo(new MultiAreaManager(new FloatAreaSetting("B3:D10", "Channel"))) : null;
        }

        @Override
        public Map<String, Long> getDimemsionViews() {
            return Collections.singletonMap("Channel", 77L);
        }

        @Override
        public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
            return Collections.emptyMap();
        }

        @Override
        public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
            return Collections.emptyMap();
        }
    }

    @Override
    public void initialize() {
        IFormView report = getView().getParentView();
        report.getPageCache().put("reportVersion", "3");
        report.getPageCache().put("KEY_MODEL_ID", "1");
        report.getPageCache().putBigObject("spread_manager_cache_key", ObjectSerialUtil.toByteSerialized(new Manager()));
    }
}
