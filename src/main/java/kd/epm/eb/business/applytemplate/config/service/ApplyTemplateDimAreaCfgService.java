package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;

/**
 * 填报模板 - 表格方案行、列区域配置服务类
 */
public class ApplyTemplateDimAreaCfgService {

    private static final ApplyTemplateDimAreaCfgService INSTANCE = new ApplyTemplateDimAreaCfgService();

    public static ApplyTemplateDimAreaCfgService getInstance() {
        return INSTANCE;
    }

    private ApplyTemplateDimAreaCfgService() {
    }

    /**
     * 主表格行维度列的成员范围修改后，同步到各业务表格中同一维度的行维度列
     */
    public void synModifyBizRowDimColumnMemberRange(Collection<BaseColumn> columns, RowDimensionColumn mainColumn,
            List<BizTableConfig> bizTableConfigs) {
        Set<String> bizTabKeys = new HashSet<>(bizTableConfigs.size());
        for (BizTableConfig config : bizTableConfigs) {
            bizTabKeys.add(config.getTabKey());
        }
        for (BaseColumn column : columns) {
            if (column != mainColumn && column instanceof RowDimensionColumn && bizTabKeys.contains(column.getBizPlanTabKey())
                    && mainColumn.getDimNumber().equals(((RowDimensionColumn) column).getDimNumber())) {
                ((RowDimensionColumn) column).setDimensionMemberRanges(new ArrayList<>(mainColumn.getDimensionMemberRanges()));
            }
        }
    }
}
