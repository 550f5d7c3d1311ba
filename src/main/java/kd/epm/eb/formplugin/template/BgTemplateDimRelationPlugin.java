/*
 * Checks whether the hidden-dimension members set on a budget report template conflict with the
 * template's enabled dimension relations. When the relations rule out those members, a tip
 * notification is shown on the calling view and true is returned. In every other case it returns
 * false. The template model is taken from the calling plugin, which must be one of two known
 * setting plugins.
 */
package kd.epm.eb.formplugin.template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 *  预算模板维度关系校验
 */
public class BgTemplateDimRelationPlugin{

    /**
     * Each call creates a new instance, since the class holds no state.
     */
    public static BgTemplateDimRelationPlugin getInstance() {
        return new BgTemplateDimRelationPlugin();
    }

    private BgTemplateDimRelationPlugin() {
    }

    // 隐藏维度关系检查：预算报表模板维度设置界面
    public boolean invalidHideDimRelation(AbstractFormPlugin plugin) {
        ITemplateModel model;
        // Only the partition-setting and fixed-dimension-setting plugins supply a template model.
        // For any other plugin the check is skipped and false is returned.
        if (plugin instanceof BgTemplatePartitionSettingPlugin) {
            model = ((BgTemplatePartitionSettingPlugin) plugin).getTemplateModel();
        } else if (plugin instanceof BgFixTemplateDimSettingPlugin) {
            model = ((BgFixTemplateDimSettingPlugin) plugin).getTemplateModel();
        } else {
            return false;
        }

        String isDimRelation = model.getTemplateBaseInfo().getIsDimRelation();
        List<Long> dimRelations = model.getTemplateBaseInfo().getDimRelations();
        // The check only applies when the relation flag is "1" and at least one relation id is
        // set.
        if ("1".equals(isDimRelation) && CollectionUtils.isNotEmpty(dimRelations)) {  // 维度关系 开

            // 影响数据视图的隐藏维度
            List<IViewPointDimensionEntry> viewMemEntry = model.getViewpointmembentry();
            // 获取模板维度关系映射：  k：维度编码  v：子维度成员编码集合
            long modelId = plugin.getModelId();
            long bizModelId = model.getTemplateBaseInfo().getBizModel();
            // The map is keyed by dimension number, and each value is the set of member numbers
            // that the relations govern.
            Map<String, Set<String>> dimRelMap = DimensionRelationUtils.getRelationMap(modelId, bizModelId, dimRelations);

            // 获取 当前模板已设置的 隐藏维度中受管理的维度  k：维度编码 v：成员编码
            Map<String, String> memberMap = new HashMap<>(viewMemEntry.size());
            // Only hidden dimensions that appear in the relation map are kept, and variable
            // members are skipped. If one dimension appears twice, the later entry overwrites the
            // earlier one.
            for (IViewPointDimensionEntry entry : viewMemEntry) {
                String dimNum = entry.getDimension().getNumber();
                if (dimRelMap.containsKey(dimNum)) {
                    String memNum = entry.getMember().getNumber();
                    if (!TemplateVarCommonUtil.checkIsVar(memNum, dimNum)) {
                        memberMap.put(dimNum, memNum);
                    }
                }
            }

            // Without any governed fixed members there is nothing to validate, so the method
            // returns false.
            if (MapUtils.isNotEmpty(memberMap)) {
                // 校验有效维度关系
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                boolean validRelation = DimensionRelationUtils.isValidRelation(modelCache, bizModelId, 0L, memberMap, dimRelMap, dimRelations);
                // Returning true signals an invalid setting after the user has been warned.
                if (!validRelation) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("当前预算模板启用了维度关系，隐藏维度设置的成员不在有效维度关系中，会导致模板报表无法编制，请检查。", "BgTemplateDimRelationPlugin_0", "epm-eb-formplugin"));
                    return true;
                }
            }
        }

        return false;
    }

}
