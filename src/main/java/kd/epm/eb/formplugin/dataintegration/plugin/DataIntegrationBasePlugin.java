/*
 * Base form logic for input-type integration schemes: it fixes the panel and field keys, hides
 * them after binding, and lets the user pick one "pointed" target dimension member. Clicking the
 * subclass-supplied display field opens a single-select member F7 limited to non-root leaf members
 * in the dataset's view. The F7 closes with the action id "pointDimMemberSelect", whose callback
 * writes the member's name and number, clears the dimension mapping field and refreshes the range
 * entry. Subclasses supply four field keys and the set of dimension numbers from which
 * getIntegrationRangeDimensions builds the range dimensions. Helpers decide which dimensions may
 * take a pointed member and which default member each gets.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Subclasses must return the four field keys below; registration, click routing and the selection
 * callback all read them, so they have to be usable before registerListener runs.
 */
public abstract class DataIntegrationBasePlugin extends AbstractDataIntegrationPlugin {
    /**
     * Keys of layout panels whose visibility this class and its subclasses toggle.
     */
    protected static final String SRC_SYSTEM_FLEX = "flexpanelap41";//源系统配置flex
    protected static final String TAR_SYSTEM_FLEX = "flexpanelap3";//目标系统配置flex
    protected static final String METRIC_MAP_FLEX = "flexmetricmap";//指标映射flex
    protected static final String INTER_RANGE_FLEX = "flexrange";//集成范围配置flex
    protected static final String CUSTOM_DIM_MAPPING_FLEX = "flexpanelap2";//自定义维度映射flex
    protected static final String GL_DIM_MAPPING_FLEX = "flexpanelap21";//总账维度映射flex
    protected static final String BCM_DIM_MAPPING_FLEX = "flexpanelap22";//BCM维度映射flex

    /**
     * Keys of the source, target and range fields and entries shared by the subclasses.
     */
    protected static final String SOURCE_OBJ = "sourceobj";//源内部对象
    protected static final String SOURCE_SYS = "sourcesys";//源系统
    protected static final String SOURCE_METRIC_TYPE = "srcmetrictype";//取数取值方式
    protected static final String SOURCE_SINGLE_METRIC = "srcsinglemetric";//取数指标
    protected static final String SOURCE_GET_DATA_TYPE = "getdatatype";//取值
    protected static final String SOURCE_CAL_MODEL = "calculatemodel";//计算方案
    protected static final String SOURCE_CAL_VIEW = "calculateview";//计算视图
    protected static final String SOURCE_CAL_ORG_MEM = "calculateorgmem";//计算组织
    protected static final String SOURCE_ACCOUNT_TABLE = "accounttable";//科目表
    protected static final String SOURCE_ACCOUNT_BOOK_TYPE = "accountbooktype";//核算体系
    protected static final String SOURCE_CAL_PERIOD_TYPE = "calculateperiodtype";//期间类型
    protected static final String SOURCE_CURRENCY = "currency";//核算币种
    protected static final String SOURCE_MODEL = "srcmodel";//源模型
    protected static final String SOURCE_ORG_VIEW = "srcorgview";//源组织视图
    protected static final String SOURCE_RANGE_MEMBERS = "srcrangemembers";//集成范围成员选择
    protected static final String SOURCE_RANGE_MEMBERS_RECORD = "srcrangememrecord";//集成范围成员选择记录
    protected static final String TAR_SYSTEM = "targetsys";//目标系统
    protected static final String TAR_INTER_OBJECT = "targetobj";//目标内部对象
    protected static final String CUSTOM_MAP_ENTRY = "dimmapentity";//自定义维度映射entry
    protected static final String GL_MAP_ENTRY = "gldimmapentity";//总账维度映射entry
    protected static final String BCM_MAP_ENTRY = "bcmdimmapentity";//BCM维度映射entry
    protected static final String METRIC_MAP_ENTRY = "metricmapentity";//度量指标映射entry

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The display field of the pointed member is registered so that click can open the member
        // F7.
        this.addClickListeners(this.getPointTarMemShowFieldKey());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //UI:源数据
        this.getView().setVisible(false, CUSTOM_DIM_MAPPING_FLEX, GL_DIM_MAPPING_FLEX, BCM_DIM_MAPPING_FLEX, METRIC_MAP_FLEX);
        this.getView().setVisible(false, SOURCE_OBJ, SOURCE_SYS, SOURCE_METRIC_TYPE, SOURCE_SINGLE_METRIC, SOURCE_GET_DATA_TYPE
                , SOURCE_CAL_MODEL, SOURCE_CAL_VIEW, SOURCE_CAL_ORG_MEM, SOURCE_ACCOUNT_TABLE, SOURCE_ACCOUNT_BOOK_TYPE
                , SOURCE_CAL_PERIOD_TYPE, SOURCE_CURRENCY, SOURCE_MODEL, SOURCE_ORG_VIEW, SOURCE_RANGE_MEMBERS, TAR_INTER_OBJECT);
        //UI:目标系统
        this.getView().setVisible(false, TAR_SYSTEM);
        //集成范围
        this.interRangeEntryBindData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backKey = event.getActionId();
        Object returnData = event.getReturnData();
        // Only the action id that pointTarDimMemberSelect gives to its F7 is handled; all other
        // callbacks are left to the superclass.
        if ("pointDimMemberSelect".equals(backKey)) {
            this.pointDimMemberSelectCallBack(returnData);
        }
    }

    /**
     * 指定维度成员选择回调
     */
    protected void pointDimMemberSelectCallBack(Object returnData) {
        // Return data that is not a ListSelectedRowCollection, including null, leaves every field
        // unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
            // The value writes are wrapped in beginInit/endInit, so they are applied as
            // initialization; the mapping entry is then refreshed explicitly through updateView.
            this.getModel().beginInit();

            // 指定成员显示
            ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
            String number = selectedRow.getNumber();
            String name = selectedRow.getName();
            this.getModel().setValue(this.getPointTarMemShowFieldKey(), name);
            this.getModel().setValue(this.getPointTarMemFieldKey(), number);

            // 清空维度明细映射
            this.getModel().setValue(this.getDimMappingFieldKey(), null);

            this.getModel().endInit();

            this.getView().updateView(this.getDimMappingEntryKey());

            // The range entry is updated only after init has ended and the mapping entry has been
            // redrawn.
            this.updateIntegrationRangeEntry(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if (this.getPointTarMemShowFieldKey().equals(sourceKey)) {
            // 指定目标维度成员选择
            this.pointTarDimMemberSelect();
        }
    }

    protected void pointTarDimMemberSelect() {
        String dimNumber = (String) this.getModel().getValue(this.getTarDimNumberFieldKey());
        // No F7 opens until a target dimension number has been chosen.
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        long datasetId = this.getDatasetId();
        Long bizModelId = this.getBizModelId();
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // The view comes from the dataset's view map, base views included; a dimension with no
        // entry yields a null view id, which is passed on to the F7 unchanged.
        Long viewId = modelCacheHelper.getViewsByDataSetIncludeBase(datasetId).get(dimNumber);

        // 创建单选F7参数
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());

        //不能选择根节点
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.setCanSelectRoot(false);

        f7Param.setDatasetId(datasetId);
        f7Param.setBusModelId(bizModelId);
        f7Param.setViewId(viewId);
        //设置只能选取叶子节点
        f7Param.setOnlySelLeaf(true);

        //指定成员要默认选中
        String selectMemNum = (String) this.getModel().getValue(this.getPointTarMemFieldKey());
        if (StringUtils.isNotEmpty(selectMemNum)) {
            Member mem = modelCacheHelper.getMember(dimNumber, viewId, selectMemNum);
            if (mem != null) {
                f7Param.setSelectId(mem.getId());
            }
        }

        // The callback id must match the one checked in closedCallBack.
        NewF7Utils.openF7(this.getView(), f7Param, NewF7Utils.closeCallBack(this, "pointDimMemberSelect"));
    }

    protected boolean isEnableSetPointTarDimMem(Dimension dimension) {
        // A pointed member is allowed for every dimension except null, Entity, BudgetPeriod and
        // Account; for example, a Version dimension returns true.
        if (dimension == null) {
            return false;
        }
        String dimensionNumber = dimension.getNumber();
        return !SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)
                && !SysDimensionEnum.Account.getNumber().equals(dimensionNumber);
    }

    /**
     * 获取默认指定目标维度成员
     */
    protected Member getDefaultPointTarDimMem(Dimension dimension, Map<String, Long> viewMap) {
        // The dimension must not be null. Each named dimension gets a fixed member number, looked
        // up in its own view from viewMap.
        String dimensionNumber = dimension.getNumber();
        Long viewId = viewMap.get(dimensionNumber);
        Member member = null;
        if ("DataType".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "Actual");
        } else if ("AuditTrail".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "EntityInput");
        } else if ("Version".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "ACTUAL");
        } else if ("Currency".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "CNY");
        } else if ("ChangeType".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "DataIntegration");
        } else if ("Metric".equals(dimensionNumber)) {
            member = dimension.getMember(viewId, "Money");
        } else if (!SysDimensionEnum.include(dimensionNumber, true) || SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
            member = dimension.getMember(viewId, dimension.getNoneNumber());
        }
        return member;
    }

    @Override
    List<Dimension> getIntegrationRangeDimensions() {
        // The cache helper is taken for the current model id, and created if needed.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        //非选择成员维度
        Set<String> dimMapNoSetMembersDimNums = this.getDimMapNoSetMembersDimNums();
        List<Dimension> dimensions = new ArrayList<>(10);
        // One Dimension is added per number, in the set's iteration order, with whatever
        // getDimension returns for that number.
        for (String number : dimMapNoSetMembersDimNums) {
            dimensions.add(modelCacheHelper.getDimension(number));
        }
        return dimensions;
    }

    @Override
    DataIntegrationType getDataIntegrationType() {
        // Every subclass of this base is treated as an INPUT integration.
        return DataIntegrationType.INPUT;
    }

    /**
     * 目标维度编码字段标识
     */
    abstract String getTarDimNumberFieldKey();

    /**
     * 获取目标指定成员编码的key
     */
    abstract String getPointTarMemFieldKey();

    /**
     * 指定目标维度成员
     */
    abstract String getPointTarMemShowFieldKey();

    /**
     * 获取维度映射非自动使用默认的维度
     */
    abstract Set<String> getDimMapNoSetMembersDimNums();
}
