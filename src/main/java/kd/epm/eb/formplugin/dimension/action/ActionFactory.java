package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;

/**
 * 维度成员操作的工厂：由模型缓存组装操作对象（体系、维度、成员），按操作类型给出操作
 */
public class ActionFactory {

    /** 体系 modelId 下维度 dimensionId 的成员 memberId 的操作对象 */
    public static DimManagerInfo buildDim(Long modelId, Long dimensionId, Long memberId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ModelInfo model = new ModelInfo();
        model.setId(modelId);
        DimensionInfo dimension = new DimensionInfo();
        dimension.setId(dimensionId);
        MemberInfo member = new MemberInfo();
        member.setId(memberId);
        kd.epm.eb.common.cache.impl.Dimension cacheDim = modelCache.getDimension(dimensionId);
        if (cacheDim != null) {
            dimension.setNumber(cacheDim.getNumber());
            dimension.setName(cacheDim.getName());
            dimension.setShortNumber(cacheDim.getShortNumber());
            Member cacheMember = modelCache.getMember(cacheDim.getNumber(), memberId);
            if (cacheMember != null) {
                member.setNumber(cacheMember.getNumber());
                member.setName(cacheMember.getName());
                member.setParentId(cacheMember.getParentId());
                member.setLongnumber(cacheMember.getLongNumber());
                member.setLevel(cacheMember.getLevel());
                member.setMembersource(cacheMember.isAnalyzeMember() ? MemberSourceEnum.ANALYZE_VIEW.getIndex() : null);
            }
        }
        return new DimManagerInfo(model, dimension, member, null);
    }

    public static IAction getAction(DimMembActionEnum actionType, IFormView view, IFormPlugin plugin,
                                    IDataModel dataModel, IPageCache pageCache, DimManagerInfo dimInfo) {
        switch (actionType) {
            case ADDCHILD:
                return new MemberAddChildAction(view, dimInfo);
            default:
                throw new IllegalArgumentException(String.valueOf(actionType));
        }
    }
}
