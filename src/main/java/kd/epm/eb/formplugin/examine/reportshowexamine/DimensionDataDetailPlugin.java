/*
 * Fills the detail grid "entryentity" when the form is created, with one row per dataset dimension
 * that has a resolvable member, showing the dimension name and the member text. All inputs come
 * from the custom parameters of the form's show parameter: a map from dimension number to member
 * number, the model id, the dataset id, the display type and the entity view id. The member text
 * is built according to the display type. Long names and long numbers are used only for dimensions
 * listed in the model's long-name display settings, and the others fall back to the short form.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DimensionDataDetailPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 实体数据加载完成后的事件
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        pageRefresh();
    }

    private void pageRefresh() {
        // The page id is published to the parent view's page cache under "dimChildPageId" before
        // the early return, so it is recorded even when there is nothing to list.
        getView().getParentView().getPageCache().put("dimChildPageId", getView().getPageId());
        Map<String, String> allDimNum = getAllDimNum();
        // A null or empty map leaves the grid as it was, without clearing the old rows.
        if (CollectionUtils.isEmpty(allDimNum)) {
            return;
        }

        Long modelId = getModelId();
        // A set gives constant-time lookups per dimension; when the cached list is null or empty,
        // the set stays empty and the long formats fall back to the short ones.
        Set<String> longNameNumDimsSet = new HashSet<>(16);
        List<String> longNameNumDimsList = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
        if (CollectionUtils.isNotEmpty(longNameNumDimsList)) {
            longNameNumDimsSet.addAll(longNameNumDimsList);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long dataSetId = getDatasetId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        String memberDisplayType = getMemberDisplayType();
        // An absent display type defaults to the NAME index; a non-numeric string makes
        // Integer.parseInt throw a NumberFormatException.
        int dimMemShowType = StringUtils.isEmpty(memberDisplayType) ? MemberDisplayTypeEnum.NAME.getIndex() : Integer.parseInt(memberDisplayType);
        IDataModel dataModel = getModel();
        // Old rows are removed first, and all the setValue calls below run between beginInit and
        // endInit.
        dataModel.deleteEntryData("entryentity");
        dataModel.beginInit();
        // Rows are created up front, one per map entry; index moves to the next row only after a
        // member has been resolved and written.
        int[] rows = getModel().batchCreateNewEntryRow("entryentity", allDimNum.size());
        int index = 0;
        // Rows follow the dataset's dimension order, not the map's order; a dimension whose member
        // isn't found is skipped and uses no row.
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            String memberNumber = allDimNum.get(dimensionNumber);
            Member member = modelCacheHelper.getMember(dimensionNumber, memberNumber);
            if (member == null) {
                continue;
            }
            // Only the LONGNUMBER, LONGNAME and LONGNAMENUMBER branches read this flag.
            boolean displayLongDim = longNameNumDimsSet.contains(dimensionNumber);
            //维度
            getModel().setValue("dimension", member.getDimension().getName(), rows[index]);
            //成员
            if (MemberDisplayTypeEnum.NAME.getIndex() == dimMemShowType) {
                dataModel.setValue("member", member.getName(), rows[index]);
            } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == dimMemShowType) {
                // An empty simple name falls back to the full name, so the cell is never blank for
                // this type.
                if (StringUtils.isEmpty(member.getSimpleName())) {
                    dataModel.setValue("member", member.getName(), rows[index]);
                } else {
                    dataModel.setValue("member", member.getSimpleName(), rows[index]);
                }
            } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == dimMemShowType) {
                dataModel.setValue("member", member.getNumber(), rows[index]);
            } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == dimMemShowType) {
                // For example, name "Sales" and number "S01" give "Sales:S01".
                dataModel.setValue("member", member.getName() + ":" + member.getNumber(), rows[index]);
            } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == dimMemShowType) {
                if (StringUtils.isEmpty(member.getSimpleName())) {
                    dataModel.setValue("member", member.getName() + ":" + member.getNumber(), rows[index]);
                } else {
                    dataModel.setValue("member", member.getSimpleName() + ":" + member.getNumber(), rows[index]);
                }
            } else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemShowType) {
                // Dimensions that are not in the long-name settings show the plain number instead
                // of the long number.
                if (displayLongDim) {
                    dataModel.setValue("member", member.getLongNumber(), rows[index]);
                } else {
                    dataModel.setValue("member", member.getNumber(), rows[index]);
                }
            } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemShowType) {
                if (displayLongDim) {
                    // 获取到了member成员之后，然后获取父级结构，拼上longName
                    String longName = member.getLongName(modelCacheHelper.getParentsByOrder(this.currentEntityViewId(), member, false));
                    // The parents are taken in order for the current entity view (0 for the main
                    // view); an empty long name falls back to the member name.
                    dataModel.setValue("member", StringUtils.isEmpty(longName) ? member.getName() : longName, rows[index]);
                } else {
                    dataModel.setValue("member", member.getName(), rows[index]);
                }
            } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemShowType) {
                if (displayLongDim) {
                    String longName = member.getLongName(modelCacheHelper.getParentsByOrder(this.currentEntityViewId(), member, false));
                    // When the long name is empty, the cell gets the bare name with no number
                    // appended; otherwise it gets longName:longNumber.
                    dataModel.setValue("member", StringUtils.isEmpty(longName) ? member.getName() : longName + ":" + member.getLongNumber(), rows[index]);
                } else {
                    dataModel.setValue("member", member.getName() + ":" + member.getNumber(), rows[index]);
                }
            }
            index++;
        }
        dataModel.endInit();

        // Pushes the rebuilt entry rows to the client view after endInit.
        getView().updateView("entryentity");
    }


    private Map<String, String> getAllDimNum() {
        // Unchecked cast: the caller must pass a map keyed by dimension number whose values are
        // member numbers.
        return (Map<String, String>) getView().getFormShowParameter().getCustomParam("allDimNum");
    }

    private String getMemberDisplayType() {
        return (String) getView().getFormShowParameter().getCustomParam("memberDisplayType");
    }

    @Override
    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("modelId");
    }

    public Long getDatasetId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    private Long currentEntityViewId() {
        String currentEntityViewId = (String) getView().getFormShowParameter().getCustomParam("currentEntityViewId");
        // A missing or empty id means the main view, 0; any other value must parse as a long or
        // Long.parseLong throws.
        if (StringUtils.isEmpty(currentEntityViewId)) { //主视图默认为0
            return 0L;
        }
        return Long.parseLong(currentEntityViewId);
    }
}
