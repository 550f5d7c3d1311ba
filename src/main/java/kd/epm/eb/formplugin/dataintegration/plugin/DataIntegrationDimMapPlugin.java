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
 * 采集方案编辑插件的维度映射：映射分录（dimmapentity，总账为 gldimmapentity，字段标识带同样的前缀）一行一个目标维度
 * （tardimnum），取源字段（srcdimnum）经成员映射（membermap）转换，或取指定目标成员（pointmember）；取源字段的目标维度进集成范围
 */
public abstract class DataIntegrationDimMapPlugin extends DataIntegrationBasePlugin {

    /** 映射分录及其字段标识的前缀 */
    String getMapKeyPrefix() {
        return "";
    }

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
        int[] index = this.getModel().batchCreateNewEntryRow(this.getDimMappingEntryKey(), dimensions.size());
        int i = 0;
        for (Dimension dimension : dimensions) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(this.getDimMappingEntryKey(), index[i++]);
            rowEntity.set(this.getTarDimNumberFieldKey(), dimension.getNumber());
            rowEntity.set(this.getMapKeyPrefix() + "tardimname", dimension.getName());
            Member member = this.isEnableSetPointTarDimMem(dimension) ? this.getDefaultPointTarDimMem(dimension, viewMap) : null;
            rowEntity.set(this.getPointTarMemFieldKey(), member == null ? null : member.getNumber());
            rowEntity.set(this.getPointTarMemShowFieldKey(), member == null ? null : member.getName());
        }
        this.updateIntegrationRangeEntry(false);
    }

    @Override
    String getTarDimNumberFieldKey() {
        return this.getMapKeyPrefix() + "tardimnum";
    }

    @Override
    String getPointTarMemFieldKey() {
        return this.getMapKeyPrefix() + "pointmember";
    }

    @Override
    String getPointTarMemShowFieldKey() {
        return this.getMapKeyPrefix() + "pointmembername";
    }

    /**
     * 未指定目标成员的维度（取源字段映射）
     */
    @Override
    Set<String> getDimMapNoSetMembersDimNums() {
        Set<String> dimNums = new LinkedHashSet<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(this.getDimMappingEntryKey())) {
            if (StringUtils.isEmpty(row.getString(this.getPointTarMemFieldKey()))) {
                dimNums.add(row.getString(this.getTarDimNumberFieldKey()));
            }
        }
        return dimNums;
    }

    /**
     * 成员映射只选本体系当前行目标维度的；未指定目标维度时不能选
     */
    @Override
    QFilter getDimMappingFilter() {
        String dimNumber = (String) this.getModel().getValue(this.getTarDimNumberFieldKey());
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        return new QFilter("model", "=", this.getModelId()).and("dimension.number", "=", dimNumber);
    }

    @Override
    String getDimMappingFieldKey() {
        return this.getMapKeyPrefix() + "membermap";
    }

    @Override
    String getDimMappingEntryKey() {
        return this.getMapKeyPrefix() + CUSTOM_MAP_ENTRY;
    }
}
