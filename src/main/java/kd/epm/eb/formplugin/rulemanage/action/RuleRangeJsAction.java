/*
 * Handles the browser-side events that edit a rule row's applicable range: which dimensions the
 * range covers, and which members of each dimension are included or excluded. Most public methods
 * parse the event-argument JSON (the nodes "ruleManageRowPojo", "ruleRangePojo",
 * "ruleRangMemberPojo" and "modelPojo") and find the matching row inside the parsed modelPojo by
 * id. They then edit that row and send the whole modelPojo back to the custom control through
 * "updateModelPojo". The two picker openers, showDimForRuleRow and showRangeDimMembForm, cache the
 * raw arguments under the page-cache key "eventArgsString". Their close callbacks,
 * rangeDimForRuleRow and backRangeDimMember, read that entry back, so a picker must be opened
 * before its callback runs. The static getRuleRangMemberPojoList turns picker result rows into
 * range member pojos, resolving property values, variables and ordinary members against the model
 * caches.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance serves one custom event of the rule form: methods read the incoming JSON from the
 * inherited args and reach the view, page cache and custom control through the plugin passed to
 * the constructor.
 */
public class RuleRangeJsAction extends RuleJsAction {

    public RuleRangeJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }

    /**
     * Opens a dimension list holding only dimensions that may still be added to the row's range;
     * the selection is handled by rangeDimForRuleRow. Candidates come from the account linked to
     * the row: for an Account row, the left formula member itself; for any other row, the account
     * member that RuleJsUtils finds in the current range.
     */
    public void showDimForRuleRow() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (ruleManageRowPojo == null) {
            return;
        }

        // The first formula item must be a "member" item, because for Account rows its number is
        // looked up as an Account member below; an empty formula list or a non-member first item
        // only shows a tip and opens nothing.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()) ||
                !"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            getView().showTipNotification(ResManager.loadKDString("请先添加左式成员","RuleManagePlugin2_81",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        String currentDimNumberString = ruleManageRowPojo.getDimensionNumberString();
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(currentDimNumberString);
        List<RuleRangePojo> executerangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Long accoutMemberIdLong = null;

        // Only non-Account rows need the model pojo, to locate the account member; for Account
        // rows accoutMemberIdLong stays null and is never used, since the else branch below is the
        // only reader.
        if (!accountDimensionBoolean) {
            ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
            if(modelPojo==null) {
                return;
            }
            accoutMemberIdLong = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, ruleManageRowPojo,ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString())));
        }

        // Starts as an empty set, so a row with no range dimensions still gets a set that the else
        // branch can add the row's own dimension to.
        Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(executerangePojoList)) {
            selectedDimensionNumberStringSet = executerangePojoList.stream()
                    .map(RuleRangePojo::getNumberString)
                    .collect(Collectors.toSet());
        }

        final Set<String> canUsedDimNumberStringSet = new HashSet<>(16);
        // For an Account row the usable dimensions are those linked to the left member's account.
        // If the range already holds a dimension outside that set, the user is warned and no list
        // opens. Example: range {Entity, Version} and account dimensions {Entity, Period} gives
        // containsAll false, so the method returns after the tip.
        if (accountDimensionBoolean) {
            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),formulaPojo.getNumberString());
            List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByAccountId(accountMember.getId(),modelIdLong);
            dimensions.forEach(dim -> {
                canUsedDimNumberStringSet.add(dim.getNumber());
            });

            if(!canUsedDimNumberStringSet.containsAll(selectedDimensionNumberStringSet)) {
                getView().showTipNotification(ResManager.loadKDString("适用范围中存在左式未关联的维度", "RuleManagePlugin2_82",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else {
            // For a non-Account row, its own dimension is added to the excluded numbers so it can
            // never be offered as a range dimension of itself.
            selectedDimensionNumberStringSet.add(currentDimNumberString);
            List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(accoutMemberIdLong,modelIdLong);
            dimensionList.forEach(dimension -> canUsedDimNumberStringSet.add(dimension.getNumber()));
        }

        // The offer is the usable set minus what is already chosen. Example: usable {Entity,
        // Period, Currency} minus chosen {Entity, Version} leaves {Period, Currency}; numbers
        // absent from the usable set are simply ignored.
        canUsedDimNumberStringSet.removeAll(selectedDimensionNumberStringSet);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelIdLong);
        // The raw arguments are cached before the form opens, because rangeDimForRuleRow receives
        // only the selected rows and rebuilds the row and model from this entry.
        getPageCache().put("eventArgsString", eventArgsString);
        qfBuilder.add("number", "in", canUsedDimNumberStringSet);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        // The callback key matches the name of the method that consumes the selection, and the
        // filter limits the list to this model's dimensions whose numbers are in the remaining
        // set.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "rangeDimForRuleRow"));
        showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        getView().showForm(showParameter);
    }

    /**
     * Removes one included member from one range dimension of the row. The change is made on the
     * objects found inside modelPojo, because modelPojo is what gets sent back. When the dimension
     * is Metric, the row's execute-range options and default string are reset to the plain list,
     * since backRangeDimMember chose those options from the metric member just removed.
     */
    public void deleteRuleRangMember() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        final RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        // The posted row is used only for its id; the row to edit is the instance held in
        // modelPojo, so edits reach the object graph returned to the control.
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        final RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));
        // Keeps every member whose id differs from the clicked one, in the original order; any
        // duplicates of that id are dropped together.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList().stream()
                .filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString()))
                .collect(Collectors.toList());
        ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
        if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        }
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Removes a whole range dimension from the row. The removal is refused with a business
     * exception when a right-hand formula member, as reported by RuleUtils, still uses a member of
     * that dimension. The filtered list is set on the row before that check runs.
     */
    public void deleteRuleRangPojo() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (currentRuleRangePojo == null) {
            return;
        }
        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(itemRuleRangePojo -> !currentRuleRangePojo.getIdString().equals(itemRuleRangePojo.getIdString()))
                .collect(Collectors.toList());
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

        final Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        LambdaUtils.run(() -> {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with two formula items or fewer skip the check entirely; only rows with at
            // least three items can have right-side members that block the deletion.
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                return;
            }

            List<CheckRangeItemPojo> checkRangeItemPojoList = RuleUtils.getCheckRangeItemPojoList(modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
                return;
            }

            // Collects the dimensions that the right-side members reference; if the deleted
            // dimension is not among them, the deletion stands and the model is sent back.
            Set<String> setDimNumber = checkRangeItemPojoList.stream()
                    .map(item -> item.getFormulaMembPojo().getDimNumber()
                    )
                    .collect(Collectors.toSet());
            if (!setDimNumber.contains(currentRuleRangePojo.getNumberString())) {
                return;
            }

            // Lists, comma-joined, the value of every right-side item that uses the deleted
            // dimension. The row number in the message is the row's position in modelPojo plus
            // one, so the first row reads as 1.
            String rightMemberString = checkRangeItemPojoList.stream()
                    .filter(item -> item.getFormulaMembPojo().getDimNumber().equals(currentRuleRangePojo.getNumberString()))
                    .map(item -> item.getFormulaPojo().getValueString())
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat(
                    "第%1行规则适用范围中“%2“维度不可被删除,因为右等式“%3“选择了维度成员",
                    "RuleErrorInfo_35", "epm-eb-formplugin", new Object[]{
                            (modelPojo.getRuleManageRowPojoList().indexOf(ruleManageRowPojo) + 1),
                            currentRuleRangePojo.getNameString(),
                            rightMemberString
                    }));
        });

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Mirror of deleteRuleRangMember for the excluded-member list of a range dimension: it removes
     * the clicked member by id from that list and leaves the execute-range settings untouched.
     */
    public void deleteRemoveRuleRangMember() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        final RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        final RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));
        List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList().stream()
                .filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString()))
                .collect(Collectors.toList());
        ruleRangePojo.setRemoveRuleRangMemberPojoList(removeRuleRangMemberPojoList);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Clears every excluded member of one range dimension by setting the list to null. If the
     * dimension is no longer on the row, nothing changes, but the model is still sent back to the
     * control.
     */
    public void deleteRemoveRuleRangMemberPojoList() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);

        final RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (currentRuleRangePojo == null) {
            return;
        }
        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));
        if (ruleRangePojo != null) {
            ruleRangePojo.setRemoveRuleRangMemberPojoList(null);
        }
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * Opens the member picker for one range dimension, after caching the arguments for
     * backRangeDimMember. A Metric range gets a single-select F7 limited to leaf members of the
     * business model. Any other dimension gets the range F7, pre-filled with the current included
     * and excluded members as conditions.
     */
    public void showRangeDimMembForm() {
        String eventArgsString = this.args.getEventArgs();
        getPageCache().put("eventArgsString", eventArgsString);
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (ruleManageRowPojo == null) {
            return;
        }
        final RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        // The view id is resolved for the range dimension within the row's business model; only
        // the non-Metric branch at the end passes it on.
        Long viewIdLong = RuleJsUtils.getViewId(modelIdLong, ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());

        RangeF7Param rangeF7Param = new RangeF7Param();
        // The condition list starts empty (null) and is replaced only when the range already has
        // members.
        rangeF7Param.setCon_list(null);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        rangeF7Param.setCloseCallBack(new CloseCallBack(getPlugin(), "backRangeDimMember"));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
        // The property part of the picker is enabled exactly when the dimension has custom
        // properties.
        rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
        List<QFilter> qFilterList = LambdaUtils.get(() -> {
            List<QFilter> qFilters = new ArrayList<>(1);
            // For an Account range, selectable members are limited to datasets that both contain
            // the row's main dimension and belong to the business model. Example: datasets {1, 2,
            // 3} by dimension and [2, 3, 4] by business model leave {2, 3} in the dataset filter.
            if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                kd.epm.eb.common.cache.impl.Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                Set<Long> dataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(mainDimension.getId());
                Long bizCtrlRangeId = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
                dataSetIds.retainAll(dataSetIdByBizModelId);
                qFilters.add(new QFilter("dataset", "in", dataSetIds));
                rangeF7Param.setBizModelId(bizCtrlRangeId);
            }

            return qFilters;
        });
        rangeF7Param.setqFilters(qFilterList);

        // Included and excluded members are both turned into pre-selected conditions; the excluded
        // ones are also marked through setExcludeMemberIds below, so the picker can show which
        // side each one is on.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = CollUtils.getMergeList(
                ruleRangePojo.getRuleRangMemberPojoList(),
                ruleRangePojo.getRemoveRuleRangMemberPojoList()
        );
        if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
            List<MemberCondition> conList = new ArrayList<>(16);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                MemberCondition memberCondition = new MemberCondition(ruleRangMemberPojo.getNumberString(),
                        ruleRangMemberPojo.getNameString(), "", ruleRangMemberPojo.getScopeString());
                boolean propBoolean = Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean());
                memberCondition.setProp(propBoolean);
                memberCondition.setId(ruleRangMemberPojo.getIdString());
                // A property condition gets the long number "property!value". The property-value
                // cache is then searched with the dimension number in front, for example
                // "Entity!Region!East". When a value is found, its cache id replaces the id stored
                // on the pojo. This path relies on getPropRuleRangMemberPojo having been filled by
                // getRuleRangMemberPojoList.
                if (propBoolean) {
                    memberCondition.setLongnumber(ruleRangMemberPojo.getPropRuleRangMemberPojo().getNumberString() + "!" + memberCondition.getNumber());
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, ruleRangePojo.getNumberString() + "!" + memberCondition.getLongnumber());
                    if (customPropertyValue != null) {
                        memberCondition.setId(ObjUtils.getString(customPropertyValue.getId()));
                    }
                }
                // Boolean.TRUE.equals treats a missing flag as false, both here and for the
                // property flag above.
                memberCondition.setVariable(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable()));
                conList.add(memberCondition);
            }
            rangeF7Param.setCon_list(conList);
        }

        LambdaUtils.run(() -> {
            List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(removeRuleRangMemberPojoList)) {
                return;
            }

            // Excluded member ids are parsed to Long; repeated ids collapse into one entry of the
            // set.
            Set<Long> memberIdLongSet = removeRuleRangMemberPojoList.stream()
                    .map(item -> ObjUtils.getLong(item.getIdString()))
                    .collect(Collectors.toSet());
            rangeF7Param.setExcludeMemberIds(memberIdLongSet);
        });

        // Budget-period ranges let the picker offer variables, and several of them at once.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString())) {
            rangeF7Param.setIsNeedVar("isNeedVar");

            rangeF7Param.setMultiVariable(true);
        }
        // A Metric range holds a single member, so only the first current member is pre-selected.
        // It is looked up in the business model's Metric view, and an unknown number simply leaves
        // nothing selected. Permission checks are turned off, and the result goes to the same
        // backRangeDimMember callback.
        if (SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(Long.valueOf(modelIdLong),
                    NewF7Utils.getDimension(modelIdLong, SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName()
            );
            f7Param.setBusModelId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            f7Param.setOnlySelLeaf(true);
            List<RuleRangMemberPojo> metricRuleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isNotEmpty(metricRuleRangMemberPojoList)) {
                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                        viewMap.get(SysDimensionEnum.Metric.getNumber()),
                        metricRuleRangMemberPojoList.get(0).getNumberString()
                );
                if (member != null) {
                    f7Param.setSelectIds(Collections.singleton(member.getId()));
                }
            }
            f7Param.setVerifyPermission(false);
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(getPlugin(), "backRangeDimMember"));
        } else {
            LambdaUtils.run(() -> {
                // Only for ChangeType ranges: the picker shows views, and the view id of the first
                // current member is kept in the page cache. The key is the ChangeType number
                // followed by "viewId", and it is written only when the id is present and not
                // zero.
                if (!SysDimensionEnum.ChangeType.getNumber().equals(ruleRangePojo.getNumberString())) {
                    return;
                }

                rangeF7Param.setEnableView(true);
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    return;
                }

                Long tempViewIdLong = ObjUtils.getLong(ruleRangePojo.getRuleRangMemberPojoList().get(0).getViewIdString());
                if (!ObjUtils.notNullOrZero(tempViewIdLong)) {
                    return;
                }
                getPageCache().put(SysDimensionEnum.ChangeType.getNumber() + "viewId",
                        ObjUtils.getString(tempViewIdLong)
                );
            });
            // The exclude option lets the user mark members as excluded; backRangeDimMember later
            // splits the returned rows on their "exclude" field.
            rangeF7Param.setShowExclude(true);
            CustomF7utils.openCustomF7Range(modelIdLong, ruleRangePojo.getNumberString(), viewIdLong, getView(), rangeF7Param);
        }

    }


    /**
     * Consumes the dimension-list selection: it reads the cached arguments and deletes the entry
     * at once, even if the row is then not found. Each selected dimension whose id is not already
     * on the row is appended as a new range pojo with only id, number and name set. Its member
     * lists stay unset until members are picked.
     */
    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        String eventArgsString = getPageCache().get("eventArgsString");
        getPageCache().remove("eventArgsString");
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        final RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
        if (targetRuleManageRowPojo == null) {
            return;
        }

        List<RuleRangePojo> ruleRangePojoList = targetRuleManageRowPojo.getRuleRangePojoList();
        Set<String> idStringSet = ruleRangePojoList.stream()
                .map(RuleRangePojo::getIdString)
                .collect(Collectors.toSet());
        // Dimensions already present are skipped by id. Example: existing range ids {10} and
        // selection {10, 11} add only 11; the row's list is modified in place before the model is
        // sent back.
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
            if (idStringSet.contains(idString)) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(idString);
            ruleRangePojo.setNumberString(listSelectedRow.getNumber());
            ruleRangePojo.setNameString(listSelectedRow.getName());

            ruleRangePojoList.add(ruleRangePojo);
        }

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * Handles the close of either member picker. Empty return data or a missing cached entry ends
     * the call with nothing changed. A Metric range receives a ListSelectedRowCollection and keeps
     * its first row's member. Other dimensions receive a DynamicObjectCollection that is split
     * into included and excluded members.
     */
    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        String eventArgsString = getPageCache().get("eventArgsString");
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        final RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        final RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);

        final ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
            // The Metric F7 was opened as single-select, so only the first returned row is read;
            // its "memberid" is resolved in the business model's Metric view.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                    viewMap.get(SysDimensionEnum.Metric.getNumber()), memberidLong
            );
            // Only currency, non-monetary and rate metrics are accepted, compared as index strings
            // against the member's "datatype" property. A member without properties is rejected
            // the same way, with a business exception.
            List<String> metricDataTypeEnumIndexStringList = Stream.of(
                    MetricDataTypeEnum.CURRENCY,
                    MetricDataTypeEnum.NONMONETARY,
                    MetricDataTypeEnum.RATE
            ).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            Map<String, String> propertieMap = member.getProperties();
            if (MapUtils.isEmpty(propertieMap)
                    || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17",
                        "epm-eb-formplugin", new Object[0]));
            }
            // The Metric range is replaced by exactly one member with scope ONLY. The new list is
            // set on the range before the member is added, which works because the range keeps
            // this same list instance.
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
            ruleRangMemberPojo.setNumberString(member.getNumber());
            ruleRangMemberPojo.setNameString(member.getName());
            RangeEnum onlyRangeEnum = RangeEnum.ONLY;
            ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
            ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
            // An aggregated metric member switches the row to the aggregate execute-range options,
            // any other member to the plain ones; the default execute-range string is then
            // recomputed from whichever list was set.
            if (member.hasAgg()) {
                ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
            } else {
                ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            }
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        } else {
            // Rows whose "exclude" flag is true form the left side and become the removed-member
            // list; all others become the included list. An empty side yields null from
            // getRuleRangMemberPojoList, which clears that list.
            DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
            Pair<List<DynamicObject>, List<DynamicObject>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberDynamicObjectCollection,
                            item -> KdUtils.getBoolean(item.getString("exclude")));
            ruleRangePojo.setRuleRangMemberPojoList(
                    getRuleRangMemberPojoList(ruleManageRowPojo, ruleRangePojo,
                            matchedAndNotMatchedListPair.getRight())
            );
            ruleRangePojo.setRemoveRuleRangMemberPojoList(
                    getRuleRangMemberPojoList(ruleManageRowPojo, ruleRangePojo,
                            matchedAndNotMatchedListPair.getLeft())
            );

        }

        // After an Account range changes, member-type formula items are trimmed. Any such item
        // that carries an Account non-main member keeps only non-main members of dimensions linked
        // to the left account, plus Account itself. Example: linked {Entity, Period} with Account
        // added, and non-main [Account, Entity, Version], leaves [Account, Entity].
        if (SysDimensionEnum.Account.getNumber().equals(currentRuleRangePojo.getNumberString())) {
            Long leftAccountId = RuleJsUtils.getLeftAccountId(ruleManageRowPojo, modelCacheHelper);
            if (leftAccountId != null) {
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId, modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (!"member".equals(formulaPojo.getTypeString())) {
                        continue;
                    }
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                            item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())
                    );
                    if (formulaMembPojo == null) {
                        continue;
                    }
                    formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream()
                            .filter(item -> dimSet.contains(item.getDimNumber()))
                            .collect(Collectors.toList()));
                }

            }

            // Every included and excluded Account member must come from one dataset, looked up by
            // number in the model cache. Otherwise a business exception is thrown, naming the row
            // as "row n" when its order number is positive, else by its rule number, else with an
            // empty prefix.
            LambdaUtils.run(() -> {
                List<RuleRangMemberPojo> mergeList = CollUtils.getMergeList(
                        ruleRangePojo.getRuleRangMemberPojoList(),
                        ruleRangePojo.getRemoveRuleRangMemberPojoList()
                );
                Set<Long> dataSetIdLongSet = mergeList.stream()
                        .map(item -> {
                            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId();
                        }).collect(Collectors.toSet());
                if (dataSetIdLongSet.size() == 1) {
                    return;
                }
                // 规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查
                String messageString = LambdaUtils.get(() -> {
                    if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                        return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39",
                                "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()}
                        );
                    }

                    if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                        return ruleManageRowPojo.getNumberString();
                    }

                    return "";
                });
                throw new KDBizException(ResManager.loadResFormat(
                        "%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查",
                        "RuleManagePlugin3_40", "epm-eb-formplugin", new Object[]{
                                messageString
                        }));
            });
        }
        // The cache entry is removed only on this successful path; the early returns and thrown
        // exceptions above leave it in place.
        getPageCache().remove("eventArgsString");
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * Converts picker rows into range member pojos and returns null for a null or empty input.
     * Property rows (type Property) keep the picker's "mid", number and name, plus their owning
     * property when the cache knows it. Variable numbers are checked against the rule's assigned
     * variable values. Other members are re-read from the model cache in the dimension's
     * business-model view. Each row's "scope" is mapped to its RangeEnum.
     */
    public static List<RuleRangMemberPojo> getRuleRangMemberPojoList(final RuleManageRowPojo ruleManageRowPojo,
                                                                     final RuleRangePojo ruleRangePojo,
                                                                     final List<DynamicObject> dynamicObjectList) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
        // Maps each RangeEnum index, widened to long, to its constant, so the parsed "scope"
        // string can be looked up directly.
        final Map<Long, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                .collect(Collectors.toMap(rangeEnum -> (long) rangeEnum.getIndex(), rangeEnum -> rangeEnum));
        String dimensionNumberString = ruleRangePojo.getNumberString();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // The property cache is rebuilt before it is fetched, so lookups below see the model's
        // current property values.
        MemberPropCacheService.rebulid(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        // Variable values for rules are loaded once per call and shared by every row in the loop.
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), modelIdLong);
        for (DynamicObject memberDynamicObject : dynamicObjectList) {
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            String typeString = memberDynamicObject.getString("type");
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                long propValueIdLong = memberDynamicObject.getLong("mid");
                ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                ruleRangMemberPojo.setNumberString(memberDynamicObject.getString("number"));
                ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                ruleRangMemberPojo.setPropBoolean(true);
                LambdaUtils.run(() -> {
                    // The owning property's number and name are attached only when both the value
                    // and its property resolve; otherwise the pojo keeps only its own id, number
                    // and name.
                    CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimensionNumberString, propValueIdLong);
                    if (customPropertyValue == null) {
                        return;
                    }
                    CustomProperty customProperty = customPropertyValue.getProp();
                    if (customProperty == null) {
                        return;
                    }
                    RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                    propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                    propRuleRangMemberPojo.setNameString(customProperty.getName());
                    ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                });
            } else {
                String memberNumberString = memberDynamicObject.getString("number");
                if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) {
                    // The rule number goes into the unassigned-variable message, falling back to
                    // an empty string when the row has no number.
                    String ruleNumberString = LambdaUtils.get(() -> {
                       if (ruleManageRowPojo.getNumberString() == null) {
                           return "";
                       }

                       return ruleManageRowPojo.getNumberString();
                    });
                    String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值","RuleRangeJsAction_1",
                            "epm-eb-formplugin",new Object[]{ruleNumberString});
                    // The variable is checked through ReportVarUtil with the prepared message; its
                    // id then comes straight from the picker's "mid" rather than from the member
                    // cache.
                    ReportVarUtil.getRealDimByVar(modelIdLong,memberNumberString,dimensionNumberString,varValues,msg);
                    ruleRangMemberPojo.setIdString(memberDynamicObject.getString("mid"));
                    ruleRangMemberPojo.setNumberString(memberNumberString);
                    ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                    ruleRangMemberPojo.setVariable(true);
                }else{
                    // Ordinary members are resolved by number within the dimension's view for this
                    // business model, so the stored id, number and name come from the cache, not
                    // from the picker row.
                    Member member = modelCacheHelper.getMember(dimensionNumberString,
                            viewMap.get(dimensionNumberString), memberNumberString
                    );
                    ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                    ruleRangMemberPojo.setNumberString(member.getNumber());
                    ruleRangMemberPojo.setNameString(member.getName());
                }

            }
            String scopeString = memberDynamicObject.getString("scope");
            ruleRangMemberPojo.setScopeString(scopeString);

            // The scope string is parsed to a Long and looked up in the index map; the matching
            // enum's number and name are stored next to the raw scope.
            RangeEnum rangeEnum = rangeEnumMap.get(ObjUtils.getLong(scopeString));
            ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());

            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }

        return ruleRangMemberPojoList;
    }

}
