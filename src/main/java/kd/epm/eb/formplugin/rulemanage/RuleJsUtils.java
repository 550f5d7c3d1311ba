/*
 * Builds, converts and validates the data objects behind a rule-editing page that exchanges
 * formulas with a front-end custom control. New rows are seeded from the model cache with Account
 * and Metric scope entries, and the execute-range options are narrowed when the default Metric
 * member is an aggregate. invokeCustom wraps any payload in an InvokePojo and pushes it to the
 * control; for model updates it first bumps the version and fills in missing token uuids. Formula
 * tokens are converted to and from member combinations (FormulaMemberPojo) and, by reflection, to
 * per-function converter classes. The check methods walk each editable row's right-hand tokens and
 * throw KDBizException naming the 1-based row when dimensions or datasets do not line up.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; the logger is the only shared field, so every method can be called
 * from any form plugin without setup.
 */
public class RuleJsUtils {

	/**
	 * Used only by the two reflective function converters to record the cause before it is
	 * replaced by a business exception.
	 */
	private static final Log log = LogFactory.getLog(RuleJsUtils.class);

	/**
	 * Creates a blank, disabled, editable rule row for the given model, business model and current
	 * dimension. Account and Metric each get a mandatory scope entry unless they are the current
	 * dimension; for example, with current dimension Account the scope list holds only Metric. The
	 * Metric entry is pre-filled with the Money member when that member can be found, and the
	 * execute-range options depend on whether that member aggregates.
	 */
	public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, long bizCtrlRangeIdLong,
			String currentDimNumberString) {

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

		RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
		// A fresh global id per row; checkCurrentRowsRangeHasAccountMember later finds the row in
		// the model list by comparing this id.
		ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
		ruleManageRowPojo.setEnableBoolean(false);
		ruleManageRowPojo.setReadOnlyBoolean(false);
		List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
		ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

		ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
		ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));
		// The business model may be absent; then the row keeps no business model name, but the id
		// string is still set.
		DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance()
				.getBusinessModel(bizCtrlRangeIdLong);
		if (businessModelDynamicObject != null) {
			ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
		}

		ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
		// The selected dimension starts out equal to the current one.
		ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

		// 科目
		if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
			// The Account dimension must exist in the model cache, because its id is read without
			// a null check.
			Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
			RuleRangePojo ruleRangePojo = new RuleRangePojo();
			ruleRangePojo.setIdString(accountDimension.getId().toString());
			ruleRangePojo.setNameString(accountDimension.getName());
			ruleRangePojo.setNumberString(accountDimension.getNumber());
			ruleRangePojo.setNecessaryBoolean(true);
			ruleRangePojoList.add(ruleRangePojo);
		}
		// 指标
		if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
			// The Metric dimension is read the same way and must also exist.
			Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
			RuleRangePojo ruleRangePojo = new RuleRangePojo();
			ruleRangePojo.setIdString(metricDimension.getId().toString());
			ruleRangePojo.setNameString(metricDimension.getName());
			ruleRangePojo.setNumberString(metricDimension.getNumber());
			ruleRangePojo.setNecessaryBoolean(true);
			ruleRangePojoList.add(ruleRangePojo);
			// Returns null when the Money member is missing, and then the Metric entry keeps no
			// members.
			RuleRangMemberPojo monkeyRuleRangMemberPojo = getMetricMonkeyRuleRangMemberPojo(modelCacheHelper,
					bizCtrlRangeIdLong);
			if (monkeyRuleRangMemberPojo != null) {
				// A one-element fixed list; code that needs to add members must replace the list
				// rather than add to it.
				ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
				// 默认成员为汇总项时，禁用全部和非明细的执行范围
				if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
					ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
				}
			}
		}
		// Reached with an empty list when Metric is the current dimension, when no default member
		// was found, or when that member does not aggregate; all three get the full default option
		// list.
		if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
			ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
		}
		// Must come after the option list is set, since the default value is derived from the row
		// as it stands.
		ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));

		ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

		// Only dimensions bound to this business model are offered; BudgetPeriod is left out of
		// the dropdown.
		List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeIdLong);
		List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
				.filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
				.map(item -> {
					OptionPojo optionPojo = new OptionPojo();
					optionPojo.setLabelString(item.getName());
					optionPojo.setValueString(item.getNumber());
					return optionPojo;
				})
				.collect(Collectors.toList());
		ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

		return ruleManageRowPojo;
	}

	/**
	 * Resolves the Money member of the Metric dimension in the view used by the business model and
	 * wraps it as a single-member scope entry with the ONLY range. Returns null when the helper is
	 * null, the range id is null or 0, the Metric dimension is missing, or the member is not found
	 * in that view. The aggregate flag is copied so callers can restrict the execute range.
	 */
	public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper,
			Long bizCtrlRangeIdLong) {
		if (modelCacheHelper == null || bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0L) {
			return null;
		}
		Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
		if (dimension == null) {
			return null;
		}
		// Members are looked up per view, so the view id must first be resolved for this business
		// model and dimension.
		Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());
		Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
		if (member == null) {
			return null;
		}
		RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
		ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
		ruleRangMemberPojo.setNameString(member.getName());
		ruleRangMemberPojo.setNumberString(member.getNumber());
		RangeEnum onlyRangeEnum = RangeEnum.ONLY;
		// The scope is stored as the ONLY index in string form, alongside that range's number and
		// name for display.
		ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
		ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
		ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
		ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
		return ruleRangMemberPojo;
	}

	/**
	 * Takes the execute-range option map from RuleUtils, marks the ALL and NOTLEAF options
	 * disabled and returns all options in the map's iteration order. The map must contain both
	 * keys, because the get results are used without a null check.
	 */
	public static List<ExecuterangePojo> getAggExecuterangePojoList() {
		Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
		executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
		executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
		return new ArrayList<>(executerangePojoMap.values());
	}

	/**
	 * A plain text token whose value is "=".
	 */
	public static FormulaPojo getEqualsFormulaPojo() {
		FormulaPojo equalFormulaPojo = new FormulaPojo();
		equalFormulaPojo.setTypeString("text");
		equalFormulaPojo.setValueString("=");
		return equalFormulaPojo;
	}

	/**
	 * 通过自定义控件调用前端方法
	 *
	 * @param callbackEndMethodNameString 回调后端方法名称
	 */
	public static InvokePojo invokeCustom(CustomControl customControl,
			String frontMethodNameString,
			Object endToFrontObject,
			String callbackEndMethodNameString) {
		// Sends with no key; the callback method name is passed on as given.
		return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
	}

	/**
	 * 通过自定义控件调用前端方法
	 */
	public static InvokePojo invokeCustom(CustomControl customControl,
			String frontMethodNameString,
			Object endToFrontObject) {
		// Sends with neither key nor callback method.
		return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, null);
	}

	/**
	 * Wraps the payload in an InvokePojo with a fresh uuid and sets it as the control's data, so
	 * the front end runs frontMethodNameString and may call back callbackEndMethodNameString. When
	 * the method is updateModelPojo and the payload is a ModelPojo, that same object is changed
	 * before sending: its version goes up by one (a null or unparsable version counts as 0, so
	 * null becomes "1" and "5" becomes "6"), and every row's formula tokens get uuids.
	 */
	public static InvokePojo invokeCustom(CustomControl customControl,
			String keyString,
			String frontMethodNameString,
			Object endToFrontObject,
			String callbackEndMethodNameString) {
		// Both conditions are needed: other methods or payload types are sent unchanged.
		if ("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo) {
			ModelPojo modelPojo = (ModelPojo) endToFrontObject;
			Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
			if (versionLong == null) {
				versionLong = 0L;
			}
			modelPojo.setVersionString(ObjUtils.getString(versionLong + 1L));
			List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
			// A model with no rows is sent with only the version bump.
			if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
				for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
					setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
				}
			}
		}
		InvokePojo invokePojo = new InvokePojo();
		invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
		invokePojo.setKeyString(keyString);
		invokePojo.setFrontMethodNameString(frontMethodNameString);
		invokePojo.setEndToFrontObject(endToFrontObject);
		invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
		customControl.setData(invokePojo);
		return invokePojo;
	}

	/**
	 * Gives every token without a uuid a new simple uuid, then descends into its sub-tokens. A
	 * token that already has a non-blank uuid is skipped together with its sub-tokens, so
	 * sub-tokens are reached only through parents that were just given a uuid. Null or empty
	 * collections end the recursion.
	 */
	public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection) {
		if (CollectionUtils.isEmpty(formulaPojoCollection)) {
			return;
		}
		for (FormulaPojo formulaPojo : formulaPojoCollection) {
			if (StringUtils.isNotBlank(formulaPojo.getUuidString())) {
				continue;
			}
			formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
		}
	}

	/**
	 * Forwards to the business model helper, whose argument order differs: range id, dimension
	 * number, then model id.
	 */
	public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
		return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
	}

	/**
	 * Splits the text into one text token per character: "ab+1" gives four tokens "a", "b", "+"
	 * and "1". Blank input, including whitespace only, gives an empty list.
	 */
	public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
		List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
		if (StringUtils.isBlank(valueString)) {
			return formulaPojoList;
		}
		for (String itemString : valueString.split("")) {
			FormulaPojo formulaPojo = new FormulaPojo();
			formulaPojo.setTypeString("text");
			formulaPojo.setValueString(itemString);

			formulaPojoList.add(formulaPojo);
		}
		return formulaPojoList;
	}

	/**
	 * Returns a single text token carrying both display name and number; a blank name gives an
	 * empty list even when a number is given.
	 */
	public static List<FormulaPojo> getTextFormulaPojoList(String name, String number) {
		List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
		if (StringUtils.isBlank(name)) {
			return formulaPojoList;
		}

		FormulaPojo formulaPojo = new FormulaPojo();
		formulaPojo.setTypeString("text");
		formulaPojo.setValueString(name);
		formulaPojo.setNumberString(number);
		formulaPojoList.add(formulaPojo);

		return formulaPojoList;
	}

	/**
	 * An indivisible token showing "Remove" in red.
	 */
	public static FormulaPojo getRemoveFormulaPojo() {
		FormulaPojo formulaPojo = new FormulaPojo();
		formulaPojo.setTypeString("indivisible");
		formulaPojo.setValueString("Remove");
		StylePojo stylePojo = new StylePojo();
		stylePojo.setColorString("red");
		formulaPojo.setStylePojo(stylePojo);
		return formulaPojo;
	}

	/**
	 * Passes null as the execute range, which makes the options depend on the row's Metric member.
	 */
	public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
		return getExecuterangePojoList(ruleManageRowPojo, null);
	}

	/**
	 * Chooses the execute-range options for a row. A non-blank executerangeString other than LEAF
	 * gives the full default list; LEAF, or no value, derives the list from the row's Metric
	 * member: if that member is found in the Metric view of the row's business model and
	 * aggregates, ALL and NOTLEAF come back disabled, otherwise the full list is returned.
	 */
	public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo,
			String executerangeString) {
		if (StringUtils.isNotBlank(executerangeString)) {
			// 如有该数值，那么只需要判断，明细还是所有
			if (!LeafFeature.LEAF.name().equals(executerangeString)) {
				return RuleUtils.getExecuterangePojoList();
			}
			// The one-argument overload passes null, so this call goes to the member-based branch
			// below and does not loop.
			return getExecuterangePojoList(ruleManageRowPojo);
		}
		String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo,
				ruleManageRowPojo.getDimensionNumberString());
		// Without a Metric member there is nothing to restrict.
		if (StringUtils.isBlank(metricDimMemberNumberString)) {
			return RuleUtils.getExecuterangePojoList();
		}
		IModelCacheHelper modelCache = ModelCacheContext
				.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		// The view map is keyed by dimension number; a missing Metric entry gives a null view id
		// for the lookup.
		Map<String, Long> viewMap = modelCache
				.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
		String metricDimnumber = SysDimensionEnum.Metric.getNumber();
		Member member = modelCache.getMember(metricDimnumber, viewMap.get(metricDimnumber),
				metricDimMemberNumberString);
		// A member that cannot be found counts as non-aggregate.
		if (member != null && member.hasAgg()) {
			return getAggExecuterangePojoList();
		}
		return RuleUtils.getExecuterangePojoList();
	}

	/**
	 * Finds the number of the Metric member a row applies to. When the current dimension is
	 * Metric, the member is the first formula token, and it is used only if that token's type is
	 * "member". Otherwise the first member of the row's Metric scope entry is used. Every missing
	 * piece gives null.
	 */
	public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo,
			String currentDimNumberString) {
		if (SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList)) {
				return null;
			}
			FormulaPojo formulaPojo = formulaPojoList.get(0);
			if (formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
				return formulaPojo.getNumberString();
			}
			return null;
		}

		RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
				item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
		if (ruleRangePojo == null) {
			return null;
		}
		List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		return ruleRangMemberPojoList.get(0).getNumberString();
	}

	/**
	 * Turns a rule function into its editor token by reflection: the function name picks a
	 * RuleFunctionEnum, whose short name selects the class "<shortName>FunctionConvert" in the
	 * convert package. A new instance is made and convertToFormulaPojo(IModelCacheHelper,
	 * IRuleFunction) is called on it. Any failure to load, create or call the converter, an
	 * exception inside it, or a result of the wrong type is logged and rethrown as KDBizException
	 * naming the function.
	 */
	public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache,
			IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?> clazz = null;
		try {
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName()
					+ "FunctionConvert");
			// The converter class needs a public no-argument constructor.
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
			Object result = method.invoke(instance, modelCache, ruleFunction);
			return (FormulaPojo) result;
		} catch (Exception e) {
			log.error("convertToFormulaPojo:", e);
			throw new KDBizException(
					ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",
							functionEunm.getName()));
		}
	}

	/**
	 * The reverse of ruleFunctionToFunctionFormulaPojo: the converter class is chosen by the
	 * token's tool enum key, and convertToFunction(IModelCacheHelper, FormulaPojo) is called with
	 * the same failure handling.
	 */
	public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache,
			FormulaPojo formulaPojo) {
		String functionName = formulaPojo.getToolEnumKeyString();
		RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?> clazz = null;
		try {
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName()
					+ "FunctionConvert");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class, FormulaPojo.class);
			Object result = method.invoke(instance, modelCache, formulaPojo);
			return (IRuleFunction) result;
		} catch (Exception e) {
			log.error("convertToFunctionError:", e);
			throw new KDBizException(
					ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",
							functionEunm.getName()));
		}
	}

	/**
	 * Turns a stored member combination into a "member" token in which the Account member is the
	 * main member (token value is its name) and every other dimension member goes into the
	 * non-main list with its dimension name. Every referenced member must exist in the model
	 * cache, since its id is read directly. If there is no Account reference, the token gets no
	 * id, main member, value or number; if there are several, the last one wins, with a new global
	 * id each time.
	 */
	public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper,
			FormulaMemberPojo accountMemberPojo) {
		FormulaPojo accountFormulaPojo = new FormulaPojo();
		// Each conversion gets a new uuid, so converting the same pojo twice gives two tokens that
		// are told apart.
		accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
		accountFormulaPojo.setCallbackMethodNameString("showMembRange");
		List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);

		for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
			Member member = modelCacheHelper.getMember(refDimMember.getDimNumber(),
					refDimMember.getNumber());
			if (SysDimensionEnum.Account.getNumber().equals(refDimMember.getDimNumber())) {
				accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
				accountFormulaPojo.setMainMemberIdString(member.getId().toString());
				accountFormulaPojo.setValueString(member.getName());
				accountFormulaPojo.setNumberString(member.getNumber());
			} else {
				FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
				formulaMembPojo.setMemberIdString(member.getId().toString());
				formulaMembPojo.setDimNumber(refDimMember.getDimNumber());
				formulaMembPojo.setNumberString(member.getNumber());
				formulaMembPojo.setNameString(member.getName());
				// A blank dimension number or an unknown dimension leaves only the dimension name
				// unset; the member is still added.
				LambdaUtils.run(() -> {
					if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
						return;
					}
					Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
					if (dimension == null) {
						return;
					}
					formulaMembPojo.setDimensionNameString(dimension.getName());
				});
				notMainMemberList.add(formulaMembPojo);
			}
		}
		accountFormulaPojo.setNotMainMemberList(notMainMemberList);
		accountFormulaPojo.setTypeString("member");

		return accountFormulaPojo;
	}

	/**
	 * 以第一个维度作为主维度转换为公式对象
	 */
	public static FormulaPojo toFormulaPojoByMainDim(IModelCacheHelper modelCacheHelper,
			FormulaMemberPojo accountMemberPojo) {
		// Like toFormulaPojo, but the main member is the one whose id equals the pojo's main
		// member id, in any dimension, and the main dimension is taken from the first reference.
		// The token's value and number join every member's name and number in reference order with
		// "|": main "Sales"/"S01" then "East"/"E1" gives "Sales|East" and "S01|E1".
		FormulaPojo accountFormulaPojo = new FormulaPojo();
		accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
		accountFormulaPojo.setCallbackMethodNameString("showMembRange");
		List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
		// The reference list must not be empty; get(0) fails otherwise.
		accountFormulaPojo.setMainDimNumber(refDimMembers.get(0).getDimNumber());
		List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
		StringBuilder nameSb = new StringBuilder();
		StringBuilder numberSb = new StringBuilder();
		for (DimMemberPojo refDimMember : refDimMembers) {
			Member member = modelCacheHelper.getMember(refDimMember.getDimNumber(),
					refDimMember.getNumber());

			// The pojo's main member id must be set, since equals is called on it.
			if (accountMemberPojo.getMainDimMemberId().equals(member.getId()) ) {
				accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
				accountFormulaPojo.setMainMemberIdString(member.getId().toString());
				nameSb.append(member.getName()).append("|");
				numberSb.append(member.getNumber()).append("|");
			} else {
				FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
				formulaMembPojo.setMemberIdString(member.getId().toString());
				formulaMembPojo.setDimNumber(refDimMember.getDimNumber());
				formulaMembPojo.setNumberString(member.getNumber());
				formulaMembPojo.setNameString(member.getName());
				nameSb.append(member.getName()).append("|");
				numberSb.append(member.getNumber()).append("|");
				LambdaUtils.run(() -> {
					if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
						return;
					}
					Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
					if (dimension == null) {
						return;
					}
					formulaMembPojo.setDimensionNameString(dimension.getName());
				});
				notMainMemberList.add(formulaMembPojo);
			}
		}
		// Drops the trailing "|" left by the loop.
		nameSb.setLength(nameSb.length() - 1);
		numberSb.setLength(numberSb.length() - 1);
		accountFormulaPojo.setValueString(nameSb.toString());
		accountFormulaPojo.setNumberString(numberSb.toString());
		accountFormulaPojo.setNotMainMemberList(notMainMemberList);
		accountFormulaPojo.setTypeString("member");

		return accountFormulaPojo;
	}

	/**
	 * The reverse of toFormulaPojo: the token's number is taken as an Account member and becomes
	 * the first reference and the main member id. The non-main members follow in list order and
	 * are looked up by their stored member id. The Account member, each non-main member and each
	 * of their dimensions must exist, and the non-main list must not be null, since all are
	 * dereferenced directly.
	 */
	public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper,
			FormulaPojo accountFormulaPojo) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
		List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
		accountMemberPojo.setRefDimMembers(refDimMembers);

		String mainMemberNumber = accountFormulaPojo.getNumberString();
		Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), mainMemberNumber);
		accountMemberPojo.setMainDimMemberId(accountMember.getId());
		DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
		accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
		accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
		accountDimMemberPojo.setId(accountMember.getId());
		accountDimMemberPojo.setNumber(accountMember.getNumber());
		accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
		accountDimMemberPojo.setName(accountMember.getName());
		refDimMembers.add(accountDimMemberPojo);
		List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
		for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
			Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
			Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
					Convert.toLong(formulaMembPojo.getMemberIdString()));
			DimMemberPojo dimMemberPojo = new DimMemberPojo();
			dimMemberPojo.setDimNumber(formulaMembPojo.getDimNumber());
			dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
			dimMemberPojo.setId(member.getId());
			dimMemberPojo.setNumber(member.getNumber());
			dimMemberPojo.setLongNumber(member.getLongNumber());
			dimMemberPojo.setName(member.getName());
			refDimMembers.add(dimMemberPojo);
		}
		return accountMemberPojo;
	}

	/**
	 * The reverse of toFormulaPojoByMainDim: the main dimension comes from the token and falls
	 * back to Account when empty, and the main member is looked up by the id stored on the token.
	 * Non-main members are looked up by number here, not by id as in toFormulaMemberPojo. The main
	 * member becomes the first reference.
	 */
	public static FormulaMemberPojo toFormulaMemberPojoByMainDim(IModelCacheHelper modelCacheHelper,
			FormulaPojo accountFormulaPojo) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
		List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
		accountMemberPojo.setRefDimMembers(refDimMembers);
		String mainDimNumber = accountFormulaPojo.getMainDimNumber();
		if(StringUtils.isEmpty(mainDimNumber)){
			// 未设置主维度时默认使用科目维度
			mainDimNumber = SysDimensionEnum.Account.getNumber();
		}
		Dimension mainDim = modelCacheHelper.getDimension(mainDimNumber);
		Long mainMemId = IDUtils.toLong(accountFormulaPojo.getMainMemberIdString());
		// Rules saved without a main member id cannot be converted; the error asks the user to
		// upgrade the old rule from the rule list first.
		if(IDUtils.isEmptyLong(mainMemId)){
			throw new KDBizException(ResManager.loadKDString("YearValue函数无维度组合主成员id，请先在规则列表升级旧规则",
					"RuleJsUtils_2", "epm-eb-formplugin", new Object[0]));
		}
		Member mainMember = modelCacheHelper.getMember(mainDimNumber, mainMemId);
		accountMemberPojo.setMainDimMemberId(mainMember.getId());
		DimMemberPojo mainDimMemberPojo = new DimMemberPojo();
		mainDimMemberPojo.setDimNumber(mainDimNumber);
		mainDimMemberPojo.setDimShortNumber(mainDim.getShortNumber());
		mainDimMemberPojo.setId(mainMember.getId());
		mainDimMemberPojo.setNumber(mainMember.getNumber());
		mainDimMemberPojo.setLongNumber(mainMember.getLongNumber());
		mainDimMemberPojo.setName(mainMember.getName());
		refDimMembers.add(mainDimMemberPojo);
		List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
		for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
			Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
			Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
					formulaMembPojo.getNumberString());
			DimMemberPojo dimMemberPojo = new DimMemberPojo();
			dimMemberPojo.setDimNumber(formulaMembPojo.getDimNumber());
			dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
			dimMemberPojo.setId(member.getId());
			dimMemberPojo.setNumber(member.getNumber());
			dimMemberPojo.setLongNumber(member.getLongNumber());
			dimMemberPojo.setName(member.getName());
			refDimMembers.add(dimMemberPojo);
		}
		return accountMemberPojo;
	}

	/**
	 * Returns the id of the first Account member in the row's scope when all those members belong
	 * to one dataset, else null. For example, members in datasets 7 and 7 give the first member's
	 * id; datasets 7 and 9 give null. A missing Account scope entry or an empty member list also
	 * gives null. Each member must exist in the model cache.
	 */
	public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo,
			IModelCacheHelper iModelCacheHelper) {
		RuleRangePojo ruleRangePojo =
				LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(),
						item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		if (ruleRangePojo == null) {
			return null;
		}
		List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		Long datasetIdLong = null;
		Long accountMemberIdLong = null;
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
			Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
					ruleRangMemberPojo.getNumberString());
			Long itemDatasetIdLong = accountMember.getDatasetId();
			if (datasetIdLong == null) {
				datasetIdLong = itemDatasetIdLong;
				accountMemberIdLong = accountMember.getId();
			} else if (!datasetIdLong.equals(itemDatasetIdLong)) {
				return null;
			}
		}
		return accountMemberIdLong;
	}

	/**
	 * The strict form of getLeftAccountId, used for the current row of a model: it returns null
	 * only when the row is not found in the model by id (a null row never matches). An Account
	 * scope with no members, or members from different datasets, throws KDBizException with the
	 * 1-based row number.
	 */
	public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo,
			RuleManageRowPojo currentRowPojo,
			IModelCacheHelper modelCacheHelper) {
		// The current row's id must be non-null, since equals is called on it for each list entry.
		Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(),
				item -> item != null && (currentRowPojo != null && currentRowPojo.getIdString().equals(item.getIdString())));
		if (targetIndexInteger == null) {
			return null;
		}
		// 第几行
		Integer orderNumberInteger = targetIndexInteger + 1;
		// The index is known to be valid here, so a found row without an Account scope is an error
		// rather than null.
		RuleRangePojo ruleRangePojo =
				LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(),
						item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
			throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择",
					"RuleErrorInfo_37", "epm-eb-formplugin", orderNumberInteger));
		}
		Long datasetIdLong = null;
		Long accountMemberIdLong = null;
		// The first member fixes the dataset; each later member is compared with it, so the first
		// mismatch throws.
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
					ruleRangMemberPojo.getNumberString());
			Long itemDatasetIdLong = accountMember.getDatasetId();
			if (datasetIdLong == null) {
				datasetIdLong = itemDatasetIdLong;
				accountMemberIdLong = accountMember.getId();
			} else if (!datasetIdLong.equals(itemDatasetIdLong)) {
				throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查",
						"RuleErrorInfo_38", "epm-eb-formplugin", orderNumberInteger));
			}
		}
		return accountMemberIdLong;
	}

	/**
	 * 检查右等式成员与适用范围的维度设置
	 */
	public static void checkScopeOfMember(ModelPojo modelPojo) {
		// For each editable row with more than two tokens, checks that every right-side member or
		// YearValue token whose Account member belongs to a different dataset than the left
		// Account member can be combined with it. Dimensions only on the right must have a member
		// chosen on the token (not checked for YearValue), and dimensions only on the left must
		// have members in the row's scope. The first failure throws with the row number.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			// 只读的行不做处理
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 第几行
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				// The 1-based position is stored on the row so error messages can name it, and it
				// remains set after the check.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// 规则不为空，有运算字符
			if (CollectionUtils.isEmpty(formulaPojoList)
					|| formulaPojoList.size() <= 2) {
				continue;
			}

			// The cache is resolved per row from that row's model id.
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
			// The left Account member must exist, since its id and dataset id are read directly.
			Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountNumberString);
			// 用科目查那个维度
			Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap =
					DatasetServiceHelper.getInstance().listDimensionByAccountId(mainAccountMember.getId(), modelIdLong).stream()
							.filter(LambdaUtils.distinct(item -> item.getId()))
							.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			// Dimensions are de-duplicated by id and then keyed by number; two distinct dimensions
			// with the same number would make toMap throw.
			Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
			Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();

			// 从第三项开始，判断每项
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// A YearValue function is checked alongside plain member tokens; every other token
				// type is skipped.
				boolean yearValueFunc = "function".equals(formulaPojo.getTypeString()) &&
						RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());

				if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
					continue;
				}
				// 右侧科目成员编码
				String rightAccountMemberNumberString = (String) LambdaUtils.get(
						() -> {
							// 如果当前维度是科目
							if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
								// When the row's current dimension is Account, the token's own
								// number is the Account member; otherwise it must come from the
								// Account entry in the token's non-main members.
								return formulaPojo.getNumberString();
							}
							FormulaMembPojo accountFormulaMembPojo =
									LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
											item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
							if (accountFormulaMembPojo == null) {
								return null;
							}
							return accountFormulaMembPojo.getNumberString();
						});
				if (yearValueFunc) {
					// For YearValue, the Account slice is the third sub-token, so the function
					// needs at least three. The value found there replaces the one found above; if
					// the non-main list has no Account entry, the earlier value stays.
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					} else {
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					}
				}
				/* 如果不是科目项，或者没找到科目，那么不需要检测 */
				if (StringUtils.isBlank(rightAccountMemberNumberString)) {
					continue;
				}
				Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMemberNumberString);
				if (rightAccountMember == null) {
					continue;
				}
				Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
				/* 和主成员一个数据集，不需要检测 */
				if (leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
					continue;
				}
				Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap =
						DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMember.getId(),
								modelIdLong).stream()
								.filter(LambdaUtils.distinct(item -> item.getId()))
								.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));

				Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
				// 左右两侧共有的维度
				Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
						notMainDimensionNumberStringSet);
				/* 有没有选择的非主成员 */
				if (!yearValueFunc && notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
					// 未选择的维度
					Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
					// Keys the token's non-main members by dimension number, keeping only
					// dimensions that exist on the right but not on the left. Example: right
					// {Account, Entity, Product}, left {Account, Entity} leaves {Product}; a token
					// without a Product member gives an empty map, sizes 1 and 0 differ, and the
					// row fails. A dimension listed twice on the token would make toMap throw.
					Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(() -> {
						if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
							return Collections.emptyMap();
						}
						return formulaPojo.getNotMainMemberList().stream()
								.filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null &&
										subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
								.collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
					});
					/* 参与运算，又没有选择成员的维度 */
					if (subtractNumberStringSet.size() != subtractFormulaMembPojoMap.size()) {
						// 没有设置的维度
						Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
						// The missing dimensions are listed as "name(number)", sorted and
						// comma-joined in the message.
						String dimensionString =
								notMainDimensionMap.entrySet().stream()
										.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
										.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
										.sorted()
										.collect(Collectors.joining(","));
						String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());
						throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”成员范围未设置“%3”，请设置。",
								"RuleErrorInfo_54", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString));
					}
				}

				// This side applies to YearValue tokens too: every left-only dimension needs a
				// scope entry with at least one member, and an entry with an empty member list
				// counts as unset.
				if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
					Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
							intersectionNumberStringSet);
					Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
							.filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString())
									&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
							.collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));

					if (subtractRuleRangePojoMap.size() != subtractNumberStringSet.size()) {
						// 没有设置的维度
						Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
						String dimensionString =
								leftDimensionMap.entrySet().stream()
										.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
										.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
										.sorted()
										.collect(Collectors.joining(","));
						throw new KDBizException(ResManager.loadResFormat("第%1行规则中适用范围未设置“%2”，请设置。",
								"RuleErrorInfo_55", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionString));
					}
				}
			}
		}
	}

	/**
	 * 检查YearValue函数设置的维度均存在于左式科目的数据集中
	 */
	public static void checkYearValueDimContainLeftDataSet(ModelPojo modelPojo) {
		// Checks that each YearValue token whose Account slice has no Account member uses only
		// dimensions found in the left Account member's dataset: the slice's main dimension, its
		// non-main dimensions, and the dimension chosen in its child function. The first row's
		// model id is used for every row, so the list must be non-empty and its first row
		// non-null.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			// 只读的行不做处理
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 第几行
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				// Sets the 1-based row number as in checkScopeOfMember.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// 规则不为空，有运算字符
			if (CollectionUtils.isEmpty(formulaPojoList)
					|| formulaPojoList.size() <= 2) {
				continue;
			}

			// The left Account member must exist; its id selects the dataset dimensions to compare
			// against.
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountNumberString);
			// 用科目查那个维度
			Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap =
					DatasetServiceHelper.getInstance().listDimensionByAccountId(mainAccountMember.getId(), modelIdLong).stream()
							.filter(LambdaUtils.distinct(item -> item.getId()))
							.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

			// 从第三项开始，判断每项
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				boolean yearValueFunc = "function".equals(formulaPojo.getTypeString()) &&
						RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
				if (yearValueFunc) {
					// Starts empty so the blank check below holds when no Account member is found.
					String rightAccountMemberNumberString = "";
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
					// The Account member is found the same way as in checkScopeOfMember.
					if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					} else {
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					}
					/* 已找到科目成员时不做检查 */
					if (StringUtils.isNotBlank(rightAccountMemberNumberString)) {
						continue;
					}
					Set<String> selYVDimNumberSet = new HashSet<>(16);
					String mainDimNumber = accFormulaPojo.getMainDimNumber();
					if (SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
						// 科目维度切片不作为判断条件
						continue;
					}
					// With an Account main dimension ruled out above, the main dimension is always
					// part of the selection.
					selYVDimNumberSet.add(mainDimNumber);
					// 维度列表
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						selYVDimNumberSet.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toSet()));
					}

					// 子函数中选择的维度
					FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
					if (childFormulaPojo != null) {
						// The child token is converted back into its rule function by reflection
						// only to read the dimension chosen in it, stored as a String under the
						// DIMENSIONLIST key.
						IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
						Map<String, Object> allValues = childFun.getAllValues();
						String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
						selYVDimNumberSet.add(dimNumber);
					}

					Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
							selYVDimNumberSet);

					// Any selected dimension outside the left dataset makes the row fail.
					if (selYVDimNumberSet.size() > intersectionNumberStringSet.size()) {
						Collection<String> subtractNumberStringSet = CollectionUtils.subtract(selYVDimNumberSet, intersectionNumberStringSet);
						// 维度map
						Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(subtractNumberStringSet.toArray(new String[0]));
						// Names come from the model cache, because these dimensions are by
						// definition absent from the left dataset map.
						String dimensionString =
								dimensionMap.entrySet().stream()
										.filter(entry -> subtractNumberStringSet.contains(entry.getKey()))
										.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
										.sorted()
										.collect(Collectors.joining(","));
						String formulaPojoString = StrUtils.format("{}", formulaPojo.getValueString());
						throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”设置了左式数据集不存在的维度“%3”，请检查。",
								"RuleErrorInfo_69", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString));
					}
				}
			}
		}
	}

	/**
	 * 检查YearValue函数跨数据集的使用限制
	 */
	public static void checkDifferentDataSetFunc(ModelPojo modelPojo) {
		// Forbids YearValue tokens whose Account member belongs to a different dataset than the
		// row's left Account member in two cases: rows that run on ALL or NOTLEAF, and rows whose
		// member tokens use a BudgetPeriod variable outside the yearly group types. Rows are
		// scanned for both facts first and checked afterwards, and the first failure throws with
		// the row number. As in the check above, the first row's model id is used for all rows.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			// 只读的行不做处理
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 第几行
			Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
			if (orderNumberInteger == null || orderNumberInteger <= 0) {
				// The local keeps the value read before this fill; the messages below call the
				// getter, so they show the filled number.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			String executerangeString = ruleManageRowPojo.getExecuterangeString();
			// Read before the token check, so LeafFeature.of receives the stored string even for
			// rows that are then skipped.
			LeafFeature leafFeature = LeafFeature.of(executerangeString);
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// 规则不为空，有运算字符
			if (CollectionUtils.isEmpty(formulaPojoList)
					|| formulaPojoList.size() <= 2) {
				continue;
			}

			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			// The left Account member must exist, since its dataset id is read directly.
			Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountNumberString);
			Long leftDatasetId = mainAccountMember.getDatasetId();
			// All period variables of the model, loaded with the id, number, dimension, model and
			// group type fields needed to match and classify them.
			List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
					.field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
					.whereEqual("fmodelid", modelIdLong).toRowList();
			// 偏移周期
			Map<String, Long> periodOffset = new HashMap<>(16);
			// 是否有不同数据集的科目，只要没出现就不需要检测了
			boolean hasDiffDataSet = false;
			String yearValueName = RuleFunctionEnum.YearValue.getName();

			// Unlike the other checks, every token is scanned, including the first two, so period
			// variables on the left side also count.
			for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
				String typeString = formulaPojo.getTypeString();

				// Member tokens are used only to collect period variables; they never set the
				// dataset flag.
				if ("member".equals(typeString)) {
					List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							// 记录非年度分组的期间变量
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
									&& formulaMembPojo.isVariable()) {
								LambdaUtils.run(() -> {
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null) {
										return;
									}
									EbPeriodvariable ebPeriodvariable =
											LambdaUtils.getTarget(ebPeriodvariableList,
													item -> dimension.getId().equals(item.getDimensionidLong()) &&
															item.getNumberString().equals(formulaMembPojo.getNumberString()));
									if (ebPeriodvariable == null) {
										return;
									}
									// Yearly group types are ignored; any other variable is
									// recorded against the token's key. Only whether the map is
									// empty is used later.
									if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList()
											.contains(ebPeriodvariable.getGrouptypeString())) {
										return;
									}
									periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
								});
							}
						}
					}
					continue;
				}
				if ("function".equals(formulaPojo.getTypeString())
						&& yearValueName.equals(formulaPojo.getToolEnumKeyString())) {
					String rightAccountMemberNumberString = "";
					// The Account slice is found as in checkScopeOfMember, and a YearValue without
					// an Account member is skipped.
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
					if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					} else {
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					}
					// 如果未找到科目，那么跳过检测
					if (StringUtils.isBlank(rightAccountMemberNumberString)) {
						continue;
					}
					Member rightMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
							rightAccountMemberNumberString);
					// The right Account member must exist, since its dataset id is read directly.
					Long rightDatasetId = rightMember.getDatasetId();
					// 存在不同数据集，不需要再检测了
					if (!hasDiffDataSet && !IDUtils.equals(leftDatasetId, rightDatasetId)) {
						hasDiffDataSet = true;
					}
				}
			}
			// 都适用或仅非明细不允许使用不同数据集函数
			if (hasDiffDataSet && (LeafFeature.NOTLEAF == leafFeature || LeafFeature.ALL == leafFeature)) {
				// Cross-dataset YearValue is allowed only when the execute range is LEAF or unset,
				// and then only without non-yearly period variables.
				throw new KDBizException(ResManager.loadResFormat("第%1行都适用或仅非明细的规则%2函数不允许跨数据集。",
						"RuleErrorInfo_70", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), yearValueName));
			}
			// 期间偏移有不同数据集
			if (hasDiffDataSet && !periodOffset.isEmpty()) {
				// Applies to LEAF rows as well: any non-yearly period variable in the row rules
				// out cross-dataset YearValue.
				throw new KDBizException(ResManager.loadResFormat("第%1行期间偏移的规则%2函数不允许跨数据集。",
						"RuleErrorInfo_71", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), yearValueName));
			}
		}
	}
}
