/*
 * Handles the scope editing events for one rule row in a batch rule plan: adding range or
 * individual dimensions, picking the members of one range dimension, and deleting either. Each
 * handler parses the event's JSON arguments and locates the focused row inside the parsed
 * modelPojo. Any edits are made on that row, and the whole modelPojo is sent back to the front-end
 * control through the "updateModelPojo" call. Handlers that open a dialog first store the event
 * arguments in the page cache, because the close callback gets only the dialog result. So
 * showDimForRuleRow must run before rangeDimForRuleRow, and showRangeDimMembForm before
 * backRangeDimMember. The RuleBatchPlanPojo kept in the page cache supplies the model and dataset
 * ids.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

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
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each public method serves one front-end event or one dialog close, using the plugin and the
 * event arguments held by the RuleBatchJsAction superclass.
 */
public class RuleBatchRangeJsAction extends RuleBatchJsAction {

	/**
	 * An instance is bound to one event's arguments, so a new one is expected for each event.
	 */
	public RuleBatchRangeJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
		super(plugin, args);
	}

	/**
	 * Opens a multi-select epm_dimension list holding only the dimensions the focused row may
	 * still add. If the execution dimension is Account, the candidates are the dimensions mounted
	 * on the first left-side account member. Otherwise they are the plan dataset's dimensions plus
	 * Account. Existing range dimensions, the execution dimension (non-Account case) and
	 * individual dimensions are then removed. Example: dataset {Entity, Period, Metric}, execution
	 * Entity, range {Period} gives {Account, Entity, Period, Metric} minus {Period, Entity}, which
	 * is {Account, Metric}.
	 */
	public void showDimForRuleRow() {
		String eventArgsString = args.getEventArgs();
		// Both values are cached because the list's close callback receives only the selected
		// rows; rangeDimForRuleRow reads them back and removes them.
		getPageCache().put("eventNameString", args.getEventName());
		getPageCache().put("eventArgsString", eventArgsString);

		RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);

		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
		// Without a modelPojo no dialog opens and nothing is sent back.
		if (modelPojo == null) {
			return;
		}

		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		if (ruleManageRowPojo == null) {
			return;
		}

		// The first formula item must be a member, because its number is read below as the
		// left-side account member number.
		if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()) || !"member"
				.equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
			getView()
					.showTipNotification(ResManager.loadKDString("请先添加左式成员", "RuleManagePlugin2_81", "epm-eb-formplugin"));
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		RuleBatchUtils.checkRuleManageRowPojoLeafDataset(ruleManageRowPojo, modelCacheHelper);

		// 已存在的维度
		Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
			selectedDimensionNumberStringSet.addAll(ruleManageRowPojo.getRuleRangePojoList().stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
		}

		// 可用维度
		Set<String> canUsedDimNumberStringSet = new HashSet<>(16);
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			// The first left-side item's number is resolved as an Account member in the model
			// cache, and its id drives the mounted-dimension query.
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
			// 科目挂载维度及附属维度
			canUsedDimNumberStringSet.addAll(DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(), ruleBatchPlanPojo.getModelIdLong())
					.stream().map(item -> item.getNumber()).collect(Collectors.toSet()));
		} else {
			// 执行维度
			selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
			// 数据集所有维度
			List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());
			// Account is offered explicitly in this branch; it is still dropped below if it is
			// already a range or individual dimension.
			canUsedDimNumberStringSet.add(SysDimensionEnum.Account.getNumber());
			canUsedDimNumberStringSet.addAll(dimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet()));
		}
		// 可用的维度=可用的维度-已存在的维度
		canUsedDimNumberStringSet.removeAll(selectedDimensionNumberStringSet);
		// Individual dimensions are subtracted too, so the list never offers a dimension already
		// set individually for this row.
		LambdaUtils.run(() -> {
			// 可用的维度=可用的维度-单独设置的维度
			List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
			if (CollectionUtils.isEmpty(individualRuleRangePojoList)) {
				return;
			}
			for (RuleRangePojo ruleRangePojo : individualRuleRangePojoList) {
				canUsedDimNumberStringSet.remove(ruleRangePojo.getNumberString());
			}
		});

		// Restricts the list to this plan's model and to the candidate numbers computed above.
		QFBuilder qfBuilder = new QFBuilder("model", "=", ruleBatchPlanPojo.getModelIdLong());
		qfBuilder.add("number", "in", canUsedDimNumberStringSet);
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
		// Only the callback key depends on the event; rangeDimForRuleRow decides which list to
		// fill from the cached event name.
		if ("add_individual_dimension".equals(args.getEventName())) {
			listShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "add_individual_dimension"));
		} else {
			listShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "rangeDimForRuleRow"));
		}
		listShowParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
		getView().showForm(listShowParameter);
		return;
	}


	/**
	 * Removes one member, matched by id, from one range of the focused row and sends the updated
	 * modelPojo back. Removing from the Metric range also resets the row's execution range
	 * options.
	 */
	public void deleteRuleRangMember() {
		String eventArgsString = args.getEventArgs();

		// 参数
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
		RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

		// The row is found again inside modelPojo by id, so the edits land in the object that is
		// sent back; the separately parsed row only supplies that id.
		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
		RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
				item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

		// 删除成员
		List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList().stream()
				.filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString()))
				.collect(Collectors.toList());
		// Every member with the given id is filtered out, and the range gets a new list.
		ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

		// backRangeDimMember picks aggregate execution ranges when the chosen metric member
		// aggregates, so clearing a metric member returns the row to the plain options and
		// recomputes the default string.
		if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
			// 重置执行范围
			ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
			ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
		}

		// Nothing is persisted here; the front end receives the whole edited modelPojo.
		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);

	}

	/**
	 * Two modes, chosen by event name. "deleteIndividualRuleRangePojo" removes an individual
	 * dimension by number; if it is Metric, Account or a left-side must-have dimension, it is
	 * appended to the common range list, with Metric given a default member. Otherwise a common
	 * range dimension is removed by number. When the plan has no rows yet and the dimension is
	 * mandatory in that sense, it is added to the individual list unless already there. Either way
	 * a mandatory dimension moves to the other list.
	 */
	public void deleteRuleRangPojo() {
		String eventArgsString = args.getEventArgs();

		// 参数
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

		// The cache helper comes from the row's own model id, not from the plan.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

		RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
		if ("deleteIndividualRuleRangePojo".equals(args.getEventName())) {
			RuleRangePojo individualRuleRangePojo = JsonUtils.readValue(jsonNode.get("individualRuleRangePojo"), RuleRangePojo.class);
			if (individualRuleRangePojo == null) {
				return;
			}
			// Individual dimensions are matched by number, not id, so every entry with that number
			// is removed.
			List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream()
					.filter(itemRuleRangePojo -> !individualRuleRangePojo.getNumberString().equals(itemRuleRangePojo.getNumberString()))
					.collect(Collectors.toList());
			ruleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);

			Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, ruleManageRowPojo);
			// Metric and Account always count as mandatory; other dimensions count only if they
			// are in the must-have set for the left side.
			if (StringUtils.equalsAny(individualRuleRangePojo.getNumberString(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Account.getNumber())
					|| (CollectionUtils.isNotEmpty(leftMustHaveDimensionNumberStringSet) && leftMustHaveDimensionNumberStringSet.contains(individualRuleRangePojo.getNumberString()))) {
				List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
				// A missing list is created and attached to the row first, so the appended entry
				// reaches modelPojo.
				if (ruleRangePojoList == null) {
					ruleRangePojoList = new ArrayList<>(1);
					ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
				}

				// The restored range entry takes its id, name and number from the model cache's
				// dimension, and starts with no members.
				kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(individualRuleRangePojo.getNumberString());

				RuleRangePojo ruleRangePojo = new RuleRangePojo();
				ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
				ruleRangePojo.setNameString(dimension.getName());
				ruleRangePojo.setNumberString(dimension.getNumber());

				ruleRangePojoList.add(ruleRangePojo);

				// Only Metric is given a default member; if RuleJsUtils returns none for the
				// business model, the Metric range stays empty.
				if (SysDimensionEnum.Metric.getNumber().equals(individualRuleRangePojo.getNumberString())) {
					RuleRangMemberPojo monkeyRuleRangMemberPojo = RuleJsUtils.getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
					if (monkeyRuleRangMemberPojo != null) {
						ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
					}
				}
			}

		} else {
			RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
			if (currentRuleRangePojo == null) {
				return;
			}
			// Common range dimensions are likewise removed by number.
			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
					.filter(itemRuleRangePojo -> !currentRuleRangePojo.getNumberString().equals(itemRuleRangePojo.getNumberString()))
					.collect(Collectors.toList());
			ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

			LambdaUtils.run(() -> {
				// 方案已有行时跳过
				if (ruleBatchPlanPojo != null && CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
					return;
				}

				// 如果是左式必有维度，补充到个性化维度里
				Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, ruleManageRowPojo);
				if (StringUtils.equalsAny(currentRuleRangePojo.getNumberString(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Account.getNumber())
						|| (CollectionUtils.isNotEmpty(leftMustHaveDimensionNumberStringSet) && leftMustHaveDimensionNumberStringSet.contains(currentRuleRangePojo.getNumberString()))) {
					List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
					if (individualRuleRangePojoList == null) {
						individualRuleRangePojoList = new ArrayList<>(16);
						ruleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);
					}
					// An individual entry with the same number already exists, so nothing is added
					// and the list keeps one entry per number.
					RuleRangePojo targetRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList, item -> currentRuleRangePojo.getNumberString().equals(item.getNumberString()));
					if (targetRuleRangePojo != null) {
						return;
					}

					kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(currentRuleRangePojo.getNumberString());

					RuleRangePojo ruleRangePojo = new RuleRangePojo();
					ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
					ruleRangePojo.setNameString(dimension.getName());
					ruleRangePojo.setNumberString(dimension.getNumber());

					individualRuleRangePojoList.add(ruleRangePojo);
				}
			});
		}

		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}


	/**
	 * Opens the member picker for one range dimension and caches the event arguments for
	 * backRangeDimMember. Metric uses a single-select leaf-only F7 from NewF7Utils. Every other
	 * dimension uses CustomF7utils' range F7, prefilled with the stored members as MemberCondition
	 * entries. Account is limited to the plan's dataset, BudgetPeriod allows variables, and
	 * ChangeType has views enabled. Both dialogs close with the "backRangeDimMember" key.
	 */
	public void showRangeDimMembForm() {
		String eventArgsString = args.getEventArgs();
		getPageCache().put("eventArgsString", eventArgsString);
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		if (ruleManageRowPojo == null) {
			return;
		}

		RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
		if (ruleRangePojo == null) {
			return;
		}

		RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
		// The view id comes from the plan's model, the row's business model and the dimension
		// number; only the range F7 receives it.
		Long viewIdLong = RuleJsUtils.getViewId(ruleBatchPlanPojo.getModelIdLong(), ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());

		RangeF7Param rangeF7Param = new RangeF7Param();
		rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
		rangeF7Param.setCloseCallBack(new CloseCallBack(getPlugin(), "backRangeDimMember"));

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

		// 过滤条件
		if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
			// Account members are offered only from the plan's dataset.
			rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "=", ruleBatchPlanPojo.getDatasetIdLong())));
		}
		// 显示属性
		rangeF7Param.setOpenProperty(true);

		// 回填已有的选择结果
		List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
		// Stored members are turned back into MemberCondition entries so the range F7 opens with
		// the current selection and scopes.
		if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
			List<MemberCondition> conList = new ArrayList<>(16);
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

			for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
				MemberCondition memberCondition = new MemberCondition(
						ruleRangMemberPojo.getNumberString(),
						ruleRangMemberPojo.getNameString(),
						"",
						ruleRangMemberPojo.getScopeString()
				);
				// A null propBoolean counts as false.
				boolean propBoolean = Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean());
				memberCondition.setProp(propBoolean);
				if (propBoolean) {
					// A property entry's long number is "property number!value number", and the
					// cache lookup key adds the dimension in front. For dimension D, property P
					// and value V, the long number is "P!V" and the key is "D!P!V".
					memberCondition.setLongnumber(ruleRangMemberPojo.getPropRuleRangMemberPojo().getNumberString() + "!" + memberCondition.getNumber());
					CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, ruleRangePojo.getNumberString() + "!" + memberCondition.getLongnumber());
					if (customPropertyValue != null) {
						memberCondition.setId(ObjUtils.getString(customPropertyValue.getId()));
					}
				}
				// The condition id is set from the stored idString; for property entries
				// backRangeDimMember stored the dialog's "mid" value there.
				memberCondition.setId(ruleRangMemberPojo.getIdString());
				memberCondition.setVariable(ruleRangMemberPojo.getVariable());

				conList.add(memberCondition);
			}
			rangeF7Param.setCon_list(conList);
		}

		// 预算期间要开启变量模式
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString())) {
			// BudgetPeriod enables variable mode with multiple variables, so stored variable
			// entries (flagged via setVariable above) can be shown and picked.
			rangeF7Param.setIsNeedVar("isNeedVar");
			rangeF7Param.setMultiVariable(true);
		}

		// For Metric the prepared rangeF7Param is not opened. The single-select F7 is scoped to
		// the row's business model, allows leaf members only and skips permission checks. Its
		// result arrives in backRangeDimMember as a ListSelectedRowCollection.
		if (SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())) {
			// 度量维度使用单选F7，只能选叶子成员
			MemberF7Parameter f7Param = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
					NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber()),
					ListSelectedRow.class.getName());
			f7Param.setBusModelId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
			f7Param.setOnlySelLeaf(true);
			f7Param.setVerifyPermission(false);
			// 回填已有的选择结果
			List<RuleRangMemberPojo> metricRuleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
			if (CollectionUtils.isNotEmpty(metricRuleRangMemberPojoList)) {
				// The stored metric member number is resolved in the business model's Metric view
				// so its id can be preselected; an unresolved number leaves nothing preselected.
				Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), metricRuleRangMemberPojoList.get(0).getNumberString());
				if (member != null) {
					f7Param.setSelectIds(Collections.singleton(member.getId()));
				}
			}
			NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(getPlugin(), "backRangeDimMember"));
		} else {
			// Only ChangeType gets view selection. The first stored member's view id is cached
			// under the ChangeType number plus "viewId", and only when it is non-null and
			// non-zero.
			LambdaUtils.run(() -> {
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
				getPageCache().put(SysDimensionEnum.ChangeType.getNumber() + "viewId", ObjUtils.getString(tempViewIdLong));
			});

			CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), ruleRangePojo.getNumberString(), viewIdLong, getView(), rangeF7Param);
		}
	}


	/**
	 * Close callback of the dimension list opened by showDimForRuleRow. The cached event name
	 * chooses the target list: "add_individual_dimension" fills the individual dimensions, and
	 * anything else fills the common range. Each selected row becomes a RuleRangePojo with no
	 * members, and ids already in the target list are skipped. Example: existing ids {101} and
	 * selected {101, 102} add only 102.
	 */
	public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
		String eventArgsString = getPageCache().get("eventArgsString");
		String eventNameString = getPageCache().get("eventNameString");
		// Cleared right after reading, so the cached values serve this one callback only.
		getPageCache().remove("eventArgsString");
		getPageCache().remove("eventNameString");

		// 参数
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

		RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
		// If the row is no longer in modelPojo the selection is dropped and nothing is sent back.
		if (targetRuleManageRowPojo == null) {
			return;
		}

		if ("add_individual_dimension".equals(eventNameString)) {
			List<RuleRangePojo> individualRuleRangePojoList = targetRuleManageRowPojo.getIndividualRuleRangePojoList();
			// A missing list is created and attached to the row first, so the additions reach
			// modelPojo.
			if (individualRuleRangePojoList == null) {
				individualRuleRangePojoList = new ArrayList<>(16);
				targetRuleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);
			}

			// The set of existing ids is built once before the loop and is not updated as rows are
			// added.
			Set<String> idStringSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
			for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
				String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
				if (idStringSet.contains(idString)) {
					continue;
				}

				RuleRangePojo ruleRangePojo = new RuleRangePojo();
				ruleRangePojo.setIdString(idString);
				ruleRangePojo.setNumberString(listSelectedRow.getNumber());
				ruleRangePojo.setNameString(listSelectedRow.getName());

				individualRuleRangePojoList.add(ruleRangePojo);
			}
		} else {
			List<RuleRangePojo> ruleRangePojoList = targetRuleManageRowPojo.getRuleRangePojoList();
			// A missing common range list is created and attached the same way.
			if (ruleRangePojoList == null) {
				ruleRangePojoList = new ArrayList<>(16);
				targetRuleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
			}

			Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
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
		}

		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}


	/**
	 * Close callback of the member picker from showRangeDimMembForm; it replaces every member of
	 * the range whose id matches the cached range. For Metric, the one selected row's "memberid"
	 * is resolved and must have a currency, non-monetary or rate data type; it is then stored with
	 * scope ONLY and sets the execution range options. Other dimensions store each returned row as
	 * a property value, a variable or a member with its scope. For Account, the left side is then
	 * trimmed to the account's mounted dimensions, and all account members must share one dataset.
	 */
	public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		// With no return data nothing changes and nothing is sent to the front end.
		if (ObjectUtils.isEmpty(returnData)) {
			return;
		}
		// The arguments cached by showRangeDimMembForm are read but not removed, so they stay in
		// place until replaced.
		String eventArgsString = getPageCache().get("eventArgsString");
		if (StringUtils.isBlank(eventArgsString)) {
			return;
		}

		// 初始化数据
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
		if (ruleManageRowPojo == null) {
			return;
		}

		// The range is matched by id, and the first match receives the new members.
		List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
				.filter(ruleRangePojo -> currentRuleRangePojo.getIdString().equals(ruleRangePojo.getIdString()))
				.collect(Collectors.toList());

		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// Maps dimension numbers to the business model's view ids; members below are resolved
		// inside these views.
		Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

		RuleRangePojo ruleRangePojo = ruleRangePojoList.get(0);

		// 处理成员
		if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
			ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
			Long memberidLong = Convert.toLong(selectedRow.getDataMap().get("memberid"));
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), memberidLong);
			// Holds the allowed data type indexes, which are compared with the member's "datatype"
			// property string.
			List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
					.map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
			Map<String, String> propertieMap = member.getProperties();
			// A member with no properties fails the check as well.
			if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
				throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
			}

			List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
			// A new list is attached before filling, so the Metric range ends with exactly one
			// member.
			ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

			RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
			ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
			ruleRangMemberPojo.setNumberString(member.getNumber());
			ruleRangMemberPojo.setNameString(member.getName());
			RangeEnum onlyRangeEnum = RangeEnum.ONLY;
			// The scope is stored as the ONLY constant's index in string form, together with its
			// number and name, matching how other ranges store scopes.
			ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
			ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
			ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());

			// The execution range list must be set before defaultExecuterangeString runs, because
			// that default is computed from the row.
			if (member.hasAgg()) {
				ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
			} else {
				ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
			}
			ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
			ruleRangMemberPojoList.add(ruleRangMemberPojo);
		} else {
			DynamicObjectCollection memverDynamicObjectCollection = (DynamicObjectCollection) returnData;

			// 更新到ruleRangePojo
			List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
			ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

			// 范围枚举
			Map<Long, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum -> (long) rangeEnum.getIndex(), rangeEnum -> rangeEnum));

			final String dimensionNumberString = ruleRangePojo.getNumberString();
			// The property cache for the model is rebuilt before it is read, so the property
			// lookups below use freshly built data.
			MemberPropCacheService.rebulid(modelIdLong);
			final MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

			//模板变量id对应现时填报值
			Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), modelIdLong);

			for (DynamicObject memberDynamicObject : memverDynamicObjectCollection) {
				RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
				// 类型
				String typeString = memberDynamicObject.getString("type");
				// 属性
				if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
					long propValueIdLong = memberDynamicObject.getLong("mid");
					// 属性值id
					ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
					ruleRangMemberPojo.setNumberString(memberDynamicObject.getString("number"));
					ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
					ruleRangMemberPojo.setPropBoolean(true);
					LambdaUtils.run(() -> {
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
				}
				// 成员
				else {
					String memberNumberString = memberDynamicObject.getString("number");
					// A variable row keeps the variable's number and the dialog's mid and is
					// flagged as a variable. The check before it receives a message that names the
					// rule number, or an empty string when the rule has none.
					if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) {
						String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleRangeJsAction_1", "epm-eb-formplugin", ruleManageRowPojo.getNumberString() == null ? "" : ruleManageRowPojo.getNumberString());
						//在这里保存的时候就校验是否包含未赋值的变量
						ReportVarUtil.getRealDimByVar(modelIdLong, memberNumberString, dimensionNumberString, varValues, msg);
						ruleRangMemberPojo.setIdString(memberDynamicObject.getString("mid"));
						// 变量值
						ruleRangMemberPojo.setNumberString(memberNumberString);
						ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
						ruleRangMemberPojo.setVariable(true);
					} else {
						// An ordinary member is resolved by number in the business model's view
						// for this dimension, and its id, number and name are taken from the cache
						// rather than from the dialog.
						Member member = modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
						ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
						ruleRangMemberPojo.setNumberString(member.getNumber());
						ruleRangMemberPojo.setNameString(member.getName());
					}
				}
				// 范围
				String scopeString = memberDynamicObject.getString("scope");
				ruleRangMemberPojo.setScopeString(scopeString);
				// The scope string is parsed to a long and looked up by enum index; the enum's
				// number and name are stored beside it.
				RangeEnum rangeEnum = rangeEnumMap.get(ObjUtils.getLong(scopeString));
				ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
				ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());

				ruleRangMemberPojoList.add(ruleRangMemberPojo);
			}
		}

		// 处理的是科目时，按左式科目的可用维度过滤左式成员，并校验科目成员同属一个数据集
		if (SysDimensionEnum.Account.getNumber().equals(currentRuleRangePojo.getNumberString())) {
			// 左式科目Id
			Long leftAccountId = RuleJsUtils.getLeftAccountId(ruleManageRowPojo, modelCacheHelper);
			// With a left-side account, each member formula item that has an Account entry keeps
			// only the entries whose dimension is mounted on that account, or is Account itself.
			// Items without an Account entry are left as they are.
			if (leftAccountId != null) {
				List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
				// 科目挂载维度及附属维度
				List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId, modelIdLong);
				Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
				dimSet.add(SysDimensionEnum.Account.getNumber());
				// 移除左式中不在可用维度内的成员
				for (FormulaPojo formulaPojo : formulaPojoList) {
					if (!"member".equals(formulaPojo.getTypeString())) {
						continue;
					}
					// 左式 成员
					// 科目
					FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
							item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
					if (formulaMembPojo == null) {
						continue;
					}
					// 维度
					List<FormulaMembPojo> collect = formulaPojo.getNotMainMemberList().stream()
							.filter(item -> dimSet.contains(item.getDimNumber())).collect(Collectors.toList());
					formulaPojo.setNotMainMemberList(collect);
				}
			}

			// Every account range member is resolved by number to its dataset id. More than one
			// distinct id raises a business error prefixed with the row's order when it is
			// positive, else the rule number, else nothing. Example: members in datasets 10 and 20
			// give a set of size 2, so an error is raised and modelPojo is not sent back.
			LambdaUtils.run(() -> {
				List<RuleRangMemberPojo> ruleRangMemberPojoList1 = ruleRangePojo.getRuleRangMemberPojoList();
				if (CollectionUtils.isEmpty(ruleRangMemberPojoList1)) {
					return;
				}
				Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
						.map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId())
						.collect(Collectors.toSet());
				if (dataSetIdLongSet.size() != 1) {
					String messageString = LambdaUtils.get(() -> {
						if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
							return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
						}
						if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
							return ruleManageRowPojo.getNumberString();
						}
						return "";
					});
					throw new KDBizException(ResManager.loadResFormat("%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
				}
			});

		}

		// This point is reached only when no check above threw; then the whole edited modelPojo
		// goes back to the front end.
		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}


}
