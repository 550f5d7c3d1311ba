package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集成方案（源系统为本系统 EB）编辑插件：源体系（srcmodel）、源数据集（sourceobj）；维度映射（dimmapentity）一行一个目标维度，取源维度（srcdimnum）经成员映射（membermap）
 * 转换，或取指定目标成员（pointmember）；取源维度的目标维度进集成范围
 */
public class DataIntegrationEbPlugin extends DataIntegrationBasePlugin {

    private static final String TAR_DIM_NUMBER = "tardimnum";
    private static final String POINT_TAR_MEM = "pointmember";
    private static final String POINT_TAR_MEM_SHOW = "pointmembername";
    private static final String MEMBER_MAP = "membermap";

    /**
     * 新方案：按数据集的维度生成维度映射，可指定成员的维度带出默认成员，其余维度进集成范围
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long datasetId = this.getDatasetId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSetIncludeBase(datasetId);
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        int[] index = this.getModel().batchCreateNewEntryRow(CUSTOM_MAP_ENTRY, dimensions.size());
        int i = 0;
        for (Dimension dimension : dimensions) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(CUSTOM_MAP_ENTRY, index[i++]);
            rowEntity.set(TAR_DIM_NUMBER, dimension.getNumber());
            rowEntity.set("tardimname", dimension.getName());
            Member member = this.isEnableSetPointTarDimMem(dimension) ? this.getDefaultPointTarDimMem(dimension, viewMap) : null;
            rowEntity.set(POINT_TAR_MEM, member == null ? null : member.getNumber());
            rowEntity.set(POINT_TAR_MEM_SHOW, member == null ? null : member.getName());
        }
        this.updateIntegrationRangeEntry(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(true, SOURCE_MODEL, SOURCE_OBJ, CUSTOM_DIM_MAPPING_FLEX);
    }

    @Override
    String getTarDimNumberFieldKey() {
        return TAR_DIM_NUMBER;
    }

    @Override
    String getPointTarMemFieldKey() {
        return POINT_TAR_MEM;
    }

    @Override
    String getPointTarMemShowFieldKey() {
        return POINT_TAR_MEM_SHOW;
    }

    /**
     * 未指定目标成员的维度（取源维度映射）
     */
    @Override
    Set<String> getDimMapNoSetMembersDimNums() {
        Set<String> dimNums = new LinkedHashSet<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(CUSTOM_MAP_ENTRY)) {
            if (StringUtils.isEmpty(row.getString(POINT_TAR_MEM))) {
                dimNums.add(row.getString(TAR_DIM_NUMBER));
            }
        }
        return dimNums;
    }

    /**
     * 成员映射只选本体系当前行目标维度的；未指定目标维度时不能选
     */
    @Override
    QFilter getDimMappingFilter() {
        String dimNumber = (String) this.getModel().getValue(TAR_DIM_NUMBER);
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        return new QFilter("model", "=", this.getModelId()).and("dimension.number", "=", dimNumber);
    }

    @Override
    String getDimMappingFieldKey() {
        return MEMBER_MAP;
    }

    @Override
    String getDimMappingEntryKey() {
        return CUSTOM_MAP_ENTRY;
    }
}
