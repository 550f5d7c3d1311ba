/*
 * Validates imported member numbers against an EB model's cached dimension tree and fills in
 * member names. validRow gets the model cache for the model id and checks the main member field.
 * When the setting uses a reference field, it checks that field as well.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * eb成员映射校验器
 */
public class EbMemberMapImpValidator extends MemberMapImpValidator {

    /**
     * Model id the cache is fetched for; the handler passes the value stored under "model" in the
     * validation parameters.
     */
    private Long modelId;

    public EbMemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext, boolean sourceSystem,
                                   Long modelId) {
        super(sysSettingInfo, importContext, sourceSystem);
        this.modelId = modelId;
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        EbSysSetting sysSettingInfo = (EbSysSetting) getSysSettingInfo();
        if (sysSettingInfo == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        validMember(false, rowFromFile, modelCacheHelper, sysSettingInfo.getDim(), sysSettingInfo.getView());  // 校验成员有效性
        if (sysSettingInfo.isUseRefField()) {
            validMember(true, rowFromFile, modelCacheHelper, sysSettingInfo.getRefDim(), sysSettingInfo.getRefView());  // 校验成员有效性
        }
    }

    private void validMember(boolean isRef, Map<Integer, DynamicObject> rowFromFile, IModelCacheHelper modelCacheHelper, Long dimId, Long viewId) {
        String fieldKey = getFieldKey(isRef);
        String nameFieldKey = getNameFieldKey(isRef);
        Dimension dimension = modelCacheHelper.getDimension(dimId);
        // 视图不存在时直接在维度上查找成员
        Object view = dimension.getView(viewId);
        if (view == null) {
            view = dimension;
        }
        // Each row has one of three outcomes: an unknown number is reported as not existing, a
        // non-leaf member is reported as not a detail member, and a leaf member has its name
        // written into that side's name field.
        for (Map.Entry<Integer, DynamicObject> entry : rowFromFile.entrySet()) {
            String memberNum = entry.getValue().getString(fieldKey);
            Member member = ((AbstractTree) view).getMember(memberNum);
            if (member == null) {
                addFileNotExistErrorInfo(entry.getValue(), entry.getKey(), fieldKey, memberNum);
            } else if (!member.isLeaf()) {
                addRowErrorInfo(entry.getValue(), entry.getKey(), fieldKey,
                        ResManager.loadResFormat("成员%1不是明细成员", "EbMemberMapImpValidator_1",
                                "epm-eb-formplugin", memberNum));
            } else {
                entry.getValue().set(nameFieldKey, member.getName());
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }
}
