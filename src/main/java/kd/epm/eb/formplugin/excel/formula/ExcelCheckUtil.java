/*
 * Decides whether one spreadsheet formula cell, given by a model id, a query key and a string of
 * dimension-member pairs, may take a value typed in by hand. checkCellAllowEntered first runs
 * checkParams. That stage checks the required parameters and the model id. It parses the pair
 * string into a dimension-to-member map, merged over the filter dimensions, and confirms each
 * member exists and the dimension set matches the dataset of the account member. After that a
 * chain of entry rules runs. Every check writes into one result map keyed by the query key: null
 * means passed and text starting with ERROR_PRE means failed, and each stage stops at its first
 * failure. loadDimensionMap looks model helpers up in a per-thread cache that lasts until
 * clearCache.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 检查参数
 *
 *
 */
public class ExcelCheckUtil {

	/*公式参数key*/
	public static final String MODEL_ID_KEY = "ModelId";

	/**
	 * Parameter keys read from the formula map; NOT_ALLOW_EMPTY_PARAM2 lists the ones checkParams
	 * requires before any other step.
	 */
	public static final String DATASET_ID_KEY = "DataSetId";

	public static final String QUERY_KEY = "QueryKey";

	/**
	 * Key names used by the other formula kind; the checks shown here read only the keys in
	 * NOT_ALLOW_EMPTY_PARAM2.
	 */
	public static final String DIMENSION_MEMBER_KEY = "DimensionMembers";

	public static final String FORMULAS_KEY = "Formulas";

	/*V公式参数key*/
	public static final String FORMULA_DIM_MEMBERS_KEY = "FormulaDimMembers";

	/*S公式参数key*/
	public static final String VALUE_KEY = "Value";

	/*GetV公式不允许为空的key*/
	public static final String[] NOT_ALLOW_EMPTY_PARAM1 = {DIMENSION_MEMBER_KEY, FORMULAS_KEY};
	/*V公式不允许为空的key*/
	public static final String[] NOT_ALLOW_EMPTY_PARAM2 = {MODEL_ID_KEY, QUERY_KEY, FORMULA_DIM_MEMBERS_KEY};

	/**
	 * One map of model id to cache helper per thread, filled lazily by getModelCacheHelper and
	 * dropped only by clearCache on that same thread.
	 */
	private static ThreadLocal<Map<Long, IModelCacheHelper>> modelCache = new ThreadLocal<>();

	/**
	 * Splits the FormulaDimMembers string into pairs, and MEM_SEPARATOR splits each pair into
	 * short dimension code and member, as in "ab@M1,cd@M2".
	 */
	public static final String DIM_SEPARATOR = ",";

	public static final String MEM_SEPARATOR = "@";

	/**
	 * Written directly in front of every failure message, so a failed value reads "Err!" plus the
	 * text with no separator.
	 */
	public static final String ERROR_PRE = "Err!";


	/**
	 * 校验指定的模型、维度数据集、维度集合、维度成员是否允许手工录入V值
	 *
	 * @param params
	 *
	 * @return
	 */
	public static Map<String, Object> checkCellAllowEntered(Map<String, Object> params, Map<String, String> dimensions, Map<String, String> filterDimMap) {
		// Result map holds the query key mapped to null when hand entry is allowed, or to an error
		// text otherwise. If a required parameter is missing, the error goes under the string form
		// of the parameter map instead, because the query key may be the value that is missing.
		// The dimensions map is an output that checkParams fills.
		Map<String, Object> checkResults = new HashMap<>(16);
		// Must run first: after it succeeds, dimensions holds only dataset dimensions with
		// existing members, and the account member is known to resolve, so the getMember call
		// below is not null.
		boolean paramFlag = checkParams(params, dimensions, filterDimMap, checkResults);
		if (!paramFlag) {
			return checkResults;
		}
		//获取体系缓存工具类
		Long modelId = ExcelCheckUtil.getValueT(params, MODEL_ID_KEY);
		String key = ExcelCheckUtil.getValueT(params, QUERY_KEY);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		//取科目数据集
		String accountNumber = SysDimensionEnum.Account.getNumber();
		Long datasetId = modelCacheHelper.getMember(accountNumber, dimensions.get(accountNumber)).getDatasetId();
		//判断维度是否允许手工录入
		boolean isValid = ExcelCheckUtil.checkDimensionsAllowEntered(checkResults, key, modelCacheHelper, datasetId, dimensions);
		if (!isValid) {
			return checkResults;
		}

		// Clears any leftover error text under the key, for example a malformed-pair message from
		// parsing, because every rule passed.
		checkResults.put(key, null);
		//返回结果对象
		return checkResults;
	}

	/**
	 * 检验参数，并获得单元格的维度组合
	 *
	 * @param formula          used V formula
	 * @param out_dimensions   单元格维度
	 * @param out_CheckResults 检验结果集合，key——QueryKey
	 * @return 参数是否合法
	 */
	private static boolean checkParams(Map<String, Object> formula,
									   Map<String, String> out_dimensions, Map<String, String> filterDimMap, Map<String, Object> out_CheckResults) {
		//公式参数整体校验
		boolean paramValid = ExcelCheckUtil.checkParamValid(out_CheckResults, formula, NOT_ALLOW_EMPTY_PARAM2);
		// On a missing ModelId, QueryKey or FormulaDimMembers, the error has already been recorded
		// under the parameter map's string form.
		if (!paramValid) {
			return false;
		}
		//取科目
		String accountNumber = SysDimensionEnum.Account.getNumber();
		Long modelId = ExcelCheckUtil.getValueT(formula, MODEL_ID_KEY);
		String key = ExcelCheckUtil.getValueT(formula, QUERY_KEY);
		// Puts the key in the map up front so the caller sees it even when no later step writes to
		// it; any error later overwrites this null.
		out_CheckResults.put(key, null);
		// checkModelIsExist returns true when the id is null, so true here means failure.
		if (ExcelCheckUtil.checkModelIsExist(out_CheckResults, modelId, key)) {
			return false;
		}
		//维度信息字符串
		String dimensionStr = ExcelCheckUtil.getValueT(formula, FORMULA_DIM_MEMBERS_KEY);
		//获得公式传递过来的维度
		out_dimensions.putAll(loadDimensionMap(modelId, dimensionStr, filterDimMap, key, out_CheckResults));
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		String accountMemberStr = out_dimensions.get(accountNumber);
		// Rejects a missing account member and also the literal text "ACCOUNT" in any letter case.
		if (StringUtils.isEmpty(accountMemberStr) || accountMemberStr.equalsIgnoreCase("ACCOUNT")) {
			ExcelCheckUtil.returnCheckResults(out_CheckResults, key, ResManager.loadKDString(
					"没有设置科目或者科目找不到对应的数据集。",
					"ExcelCheckUtil_1", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		//检验公式维度成员参数的合法性
		paramValid = ExcelCheckUtil.checkDimenMemberParam(out_CheckResults, key, out_dimensions, modelCacheHelper);
		if (!paramValid) {
			return false;
		}
		//检查参数维度成员与实际业务规则对应的维度成员是否一致
		Member accountMember = modelCacheHelper.getMember(accountNumber, accountMemberStr);
		Long datasetId = accountMember.getDatasetId();
		// The account member's dataset decides which dimensions the cell must carry.
		paramValid = ExcelCheckUtil.checkDimensionConsistent(out_CheckResults, key, out_dimensions, modelCacheHelper, datasetId);
		if (!paramValid) {
			return false;
		}
		return true;
	}


	/**
	 * 模型是否存在
	 *
	 * @param checkResults
	 * @param modelId
	 * @param key
	 * @return
	 */
	public static boolean checkModelIsExist(Map<String, Object> checkResults, Long modelId, String key) {
		// Returns true, after writing an error, only when the id counts as null to IDUtils, so
		// callers read true as "stop".
		if (IDUtils.isNull(modelId)) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString("体系不能为空。",
					"ApprovePlanListPlugin_36", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 检验公式参数维度中的维度成员是否正常
	 *
	 * @param checkResults
	 * @param queryKey
	 * @param dimensions
	 * @param modelCacheHelper
	 * @return
	 */
	private static boolean checkDimenMemberParam(Map<String, Object> checkResults, String queryKey,
												 Map<String, String> dimensions, IModelCacheHelper modelCacheHelper) {
		// Walks the map in its own order and reports only the first empty or unknown member; later
		// entries are left unchecked.
		Iterator<Map.Entry<String, String>> iterator = dimensions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String dimenNumber = entry.getKey();
			String dimenMember = entry.getValue();
			if (StringUtils.isEmpty(dimenMember)) {
				ExcelCheckUtil.returnCheckResults(checkResults, queryKey, String.format(
						ResManager.loadKDString("参数[%1$s]的成员不能为空。",
								"ExcelCheckUtil_14", "epm-eb-formplugin", new Object[0]), dimenNumber));
				return false;
			}
			Member member = modelCacheHelper.getMember(dimenNumber, dimenMember);
			if (member == null) {
				ExcelCheckUtil.returnCheckResults(checkResults, queryKey, String.format(
						ResManager.loadKDString("参数[%1$s]的成员[%2$s]不存在。",
								"ExcelCheckUtil_15", "epm-eb-formplugin", new Object[0]), dimenNumber, dimenMember));
				return false;
			}

		}
		return true;
	}

	/**
	 * 获取维度编码和维度成员
	 *
	 * @param modelId
	 * @param dimensionStr
	 * @param filterDimMap
	 * @param key
	 * @param checkResults
	 * @return
	 */
	public static Map<String, String> loadDimensionMap(Long modelId, String dimensionStr,
													   Map<String, String> filterDimMap, String key, Map<String, Object> checkResults) {

		// Uses the per-thread helper cache, unlike checkParams, which calls ModelCacheContext
		// directly.
		IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
		Map<String, String> dimensionMap = new HashMap<>(20);
		if (filterDimMap != null && filterDimMap.size() > 0) {
			// Filter dimensions go in first so a pair for the same dimension in the formula string
			// overrides them.
			dimensionMap.putAll(filterDimMap);
		}
		dimensionMap.putAll(loadDimensionMapByShortNumberStr(modelCacheHelper, dimensionStr, key, checkResults));

		String accountMember = dimensionMap.get(SysDimensionEnum.Account.getNumber());
		// With no account member, or one the model does not know, the map comes back unfiltered
		// and later checks report the problem.
		if (accountMember == null) {
			return dimensionMap;
		}
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMember);
		if (member == null) {
			return dimensionMap;
		}
		Long datasetId = member.getDatasetId();
		String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
		Set<String> dimenSet = Stream.of(dimensionNums).collect(Collectors.toSet());

		//过滤掉没在模型中的维度
		Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
		// Removes any dimension not in the account's dataset, for example a filter dimension the
		// dataset lacks, so extra context never breaks the dimension-count check.
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			String dimenKey = next.getKey();
			if (!dimenSet.contains(dimenKey)) {
				iterator.remove();
			}
		}
		return dimensionMap;
	}


	/**
	 * Returns the thread's cached helper for the model, creating it through ModelCacheContext on
	 * first use. The thread map is stored back only when a new helper is added, so entries stay
	 * until clearCache runs on this thread.
	 */
	public static IModelCacheHelper getModelCacheHelper(Long modelId) {
		Map<Long, IModelCacheHelper> cacheHelperMap = modelCache.get();
		if (cacheHelperMap == null) {
			cacheHelperMap = new HashMap<>(16);
		}
		IModelCacheHelper modelCacheHelper = cacheHelperMap.get(modelId);
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			cacheHelperMap.put(modelId, modelCacheHelper);
			modelCache.set(cacheHelperMap);
		}
		return modelCacheHelper;
	}

	/**
	 * Call when a thread's formula work ends; otherwise helpers stay attached to the thread.
	 */
	public static void clearCache() {
		modelCache.remove();
	}


	/**
	 * 根据传入的dimensionStr
	 *
	 * @param dimensionStr 公式传入的维度成员组合字符串，使用@分割维度和成员,使用英文逗号分割各个维度组合().如:e.Year@2022,ENTITY@1636983505591878656
	 * @return
	 */
	public static Map<String, String> loadDimensionMapByShortNumberStr(IModelCacheHelper modelCacheHelper
			, String dimensionStr, String queryKey, Map<String, Object> checkResults) {
		// Short codes are matched case-insensitively through the lowercase map. For "AB@M1,cd@M2",
		// both "ab" and "cd" are looked up and mapped to their full dimension numbers, while the
		// member text is kept as written.
		Map<String, String> dimensionMap = new HashMap<>(30);
		Map<String, String> dimensionShortNumberMap = loadDimensionShortNumberMap(modelCacheHelper);
		String[] split = dimensionStr.split(DIM_SEPARATOR);
		// An empty array only comes from input made of nothing but commas, such as ","; an empty
		// string still yields one empty piece, which then fails the pair-format check.
		if (split.length == 0) {
			return dimensionMap;
		}
		for (String dimAndMemStr : split) {
			String[] dimAndMemArr = dimAndMemStr.split(MEM_SEPARATOR);
			// A piece with no "@" or with more than one, such as "ab" or "ab@c@d", records a
			// format error, but parsing goes on with the other pieces.
			if (dimAndMemArr.length != 2) {
				ExcelCheckUtil.returnCheckResults(checkResults, queryKey, String.format(
						ResManager.loadKDString("参数中的[%1$s]格式不正确。",
								"ExcelCheckUtil_16", "epm-eb-formplugin", new Object[0]), dimAndMemStr));
			} else {
				String dimen = dimensionShortNumberMap.get(dimAndMemArr[0].toLowerCase(Locale.ENGLISH));
				String member = dimAndMemArr[1];
				dimensionMap.put(dimen, member);
			}
		}
		return dimensionMap;
	}


	/**
	 * 获取维度简码（小写）与维度编码的对应关系
	 *
	 * @param modelCacheHelper
	 * @return
	 */
	private static Map<String, String> loadDimensionShortNumberMap(IModelCacheHelper modelCacheHelper) {
		// Null entries and null dimensions are skipped; if two dimensions share a short code in
		// lower case, the one iterated last wins.
		List<Dimension> dimensionList = modelCacheHelper.getDimensions().entrySet().stream()
				.filter(entry -> (entry != null && entry.getValue() != null))
				.map(entry -> entry.getValue())
				.collect(Collectors.toList());
		// Sized to avoid rehashing: for 8 dimensions the capacity is 8 × 1.75 + 1 = 15.
		Map<String, String> resultMap = new HashMap<>((int) (dimensionList.size() * 1.75 + 1));
		for (Dimension dimension : dimensionList) {
			resultMap.put(dimension.getShortNumber().toLowerCase(Locale.ENGLISH), dimension.getNumber());
		}
		return resultMap;
	}


	/**
	 * 校验维度是否允许录入
	 *
	 * @param checkResults
	 * @param key
	 * @param modelCacheHelper
	 * @param datasetId
	 * @param dimensions
	 * @return
	 */
	private static boolean checkDimensionsAllowEntered(Map<String, Object> checkResults, String key,
													   IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimensions) {
		// Applies entry rules in a fixed order: write permission, leaf members, data lock, rolling
		// budget, change type, auto-offset trail, business-rule result, decomposition trail,
		// virtual members. The first rule that blocks writes its message and returns false.
		Long modelId = modelCacheHelper.getModelobj().getId();
		long busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
		// true means at least one dimension lacks write permission, and the message is already
		// recorded.
		boolean flag = checkDimPermNotOk(checkResults, key, dimensions, modelId, busModelId);
		if (flag) {
			return false;
		}
		// Here the sense flips: true means every member is a leaf.
		flag = cellIsLeafByDataset(dimensions, modelCacheHelper, datasetId, key, checkResults);
		if (!flag) {
			return false;
		}
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
		flag = CommonCheckUtil.checkDataLock(modelId, bizModelId, dimensions);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"当前维度组合已被数据锁定，不允许手工录入数据。", "ExcelCheckUtil_7", "epm-eb-business", new Object[0]));
			return false;
		}
		flag = CommonCheckUtil.checkRollBudget(modelId, dimensions);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"数据类型滚动预算滚动期间以前的数据，不允许手工录入数据。",
					"ExcelCheckUtil_8", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		flag = CommonCheckUtil.checkChangeType(dimensions);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"占用、执行下，不允许手工录入数据。",
					"ExcelCheckUtil_9", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper, dimensions, AuditTrailUseEnum.AUTO_OFFSET);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"自动抵消线索，不允许手工录入数据。",
					"ExcelCheckUtil_10", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		// A non-null business-rule object means the cell is computed by a rule, so hand entry is
		// refused.
		flag = ShowBizRuleUtils.getReportShowBizRuleBo(dimensions, modelId, null) != null;
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"业务规则计算出来的维度组合，不允许手工录入数据。",
					"ExcelCheckUtil_11", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper, dimensions, AuditTrailUseEnum.DECOMPOSE);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"审批调整线索下，不允许手工录入数据。",
					"ExcelCheckUtil_12", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		flag = ShowBizRuleUtils.containVirtualMemberBoolean(dimensions, modelCacheHelper);
		if (flag) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, ResManager.loadKDString(
					"含有虚拟节点，不允许手工录入数据。",
					"ExcelCheckUtil_13", "epm-eb-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * 检查是否有权限
	 *
	 * @param checkResults   结果集
	 * @param key            编码
	 * @param dimensions     维度
	 * @param modelId        模型
	 * @param bizModelId     业务模型
	 * @return 是否存在没有写入权限的维度
	 */
	private static boolean checkDimPermNotOk(Map<String, Object> checkResults, String key, Map<String, String> dimensions, long modelId, long bizModelId) {
		// Permission sets are kept per dimension number. A null set from DimMembPermHelper means
		// no restriction for that dimension and adds no message.
		Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(32);
		// Collects one message per dimension lacking write access, in map order with duplicates
		// dropped. These are joined with ',' so that a single result reports every such dimension,
		// not just the first.
		Set<String> tags = new LinkedHashSet<>();

		for (Map.Entry<String, String> entry : dimensions.entrySet()) {
			if (!permissionMap.containsKey(entry.getKey())) {
				Set<String> _permissions = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, bizModelId, DimMembPermType.WRITE, true);
				if (_permissions != null) {
					permissionMap.put(entry.getKey(), new HashSet<>(_permissions));
				} else {
					permissionMap.put(entry.getKey(), null);
				}
			}

			Set<String> permissions = permissionMap.get(entry.getKey());

			if (permissions != null && !permissions.contains(entry.getValue())) {
				tags.add(String.format(ResManager.loadKDString("当前用户没有(%1$s)维度的成员写入权限",
						"ExcelCheckUtil_17", "epm-eb-formplugin", new Object[0]),
						entry.getKey()));
			}
		}

		if (tags.size() > 0) {
			ExcelCheckUtil.returnCheckResults(checkResults, key, StringUtils.join(tags, ','));
			return true;
		}

		return false;
	}

	/**
	 * 引用单元格维度组合是否为明细维度
	 *
	 * @param allDimNum
	 * @param datasetId
	 * @param checkResults
	 * @return
	 */
	public static boolean cellIsLeafByDataset(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper, Long datasetId, String key, Map<String, Object> checkResults) {
		// Each member is resolved through the view the dataset uses for that dimension. A member
		// that does not resolve is skipped, and the first non-leaf member stops the loop with an
		// error naming its dimension and member.
		for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
			// 获取属于当前数据集的视图
			Long viewByDataSetAndDimNumber = iModelCacheHelper.getViewByDataSetAndDimNumber(datasetId, entry.getKey());
			// 根据视图、维度、成员名称获取成员
			Member member = iModelCacheHelper.getMember(entry.getKey(), viewByDataSetAndDimNumber, entry.getValue());
			if (member != null && !member.isLeaf()) {
				ExcelCheckUtil.returnCheckResults(checkResults, key, String.format(
						ResManager.loadKDString("维度[%1$s]成员[%2$s]为非明细维度，不允许手工录入数据。",
								"ExcelCheckUtil_6", "epm-eb-formplugin", new Object[0]), member.getDimension().getNumber(), member.getNumber()));
				return false;
			}
		}
		return true;
	}


	/**
	 * 检查传过来的维度是否是模型中的维度
	 *
	 * @param checkResults
	 * @param key
	 * @param dimensions
	 * @param modelCacheHelper
	 * @param datasetId
	 * @return
	 */
	private static boolean checkDimensionConsistent(Map<String, Object> checkResults, String key,
													Map<String, String> dimensions, IModelCacheHelper modelCacheHelper, Long datasetId) {
		// Two steps. First, a count mismatch lists the dataset dimensions missing from the
		// parameters, by name or by number when the model has no such dimension. Second, with
		// equal counts it reports the first parameter dimension not in the dataset. For example,
		// dataset {A,B,C} with parameters {A,B} reports C missing, while parameters {A,B,D} report
		// D as the difference.
		String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
		Set<String> paramDimens = dimensions.entrySet().stream()
				.map(entry -> entry.getKey()).collect(Collectors.toSet());
		if (dimensionNums == null || paramDimens.size() != dimensionNums.length) {
			Set<String> dimensionSet = Stream.of(dimensionNums)
					.filter(dimen -> !paramDimens.contains(dimen))
					.map(dimensionNumber -> {
						Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
						if (dimension == null) {
							return dimensionNumber;
						}
						return dimension.getName();
					}).collect(Collectors.toSet());
			String join = String.join(",", dimensionSet);
			ExcelCheckUtil.returnCheckResults(checkResults, key, String.format(
					ResManager.loadKDString("缺少维度[%1$s]信息。",
							"ExcelCheckUtil_4", "epm-eb-formplugin", new Object[0]), join));
			return false;
		}

		Set<String> dimenSet = new HashSet<>(Arrays.asList(dimensionNums));

		for (String paramDimen : paramDimens) {
			if (!dimenSet.contains(paramDimen)) {
				ExcelCheckUtil.returnCheckResults(checkResults, key, String.format(
						ResManager.loadKDString("参数维度成员与实际业务规则对应的维度成员不一致,差异维度【%1$s】。",
								"ExcelCheckUtil_5", "epm-eb-formplugin", new Object[0]), paramDimen));
				return false;
			}
		}
		return true;
	}


	/**
	 * 判断指定的参数是否为空并记录
	 *
	 * @param checkResults 结果集合
	 * @param params       参数集合
	 * @param paramKeys    需要校验的key
	 * @return 检验是否通过，true，通过，false，不通过
	 */
	public static boolean checkParamValid(Map<String, Object> checkResults, Map<String, Object> params,
										  String[] paramKeys) {
		// Checks the keys in array order and stops at the first null value or value whose toString
		// is empty.
		for (String paramKey : paramKeys) {
			Object obj = params.get(paramKey);
			if (obj == null || StringUtils.isEmpty(obj.toString())) {
				returnCheckResults(checkResults, params.toString(),
						String.format(
								ResManager.loadKDString("参数【%1$s】不能为空。",
										"ExcelCheckUtil_0", "epm-eb-formplugin", new Object[0]), paramKey));
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置检验结果
	 *
	 * @param checkResults 结果集
	 * @param key          键
	 * @param msg          消息模板
	 * @param format       消息参数
	 */
	private static void returnCheckResults(Map<String, Object> checkResults, String key,
										   String msg, String... format) {
		// Every call here passes a finished message and no format arguments, so msg is stored as
		// is, prefixed with ERROR_PRE.
		String errMsg = (format == null || format.length == 0) ? msg : String.format(msg, format);
		checkResults.put(key, StringUtils.join(new String[]{ERROR_PRE, errMsg}));
	}

	/**
	 * 获取Map中的值
	 *
	 * @param param
	 * @param key
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValueT(Map<String, Object> param, String key) {
		// The cast is unchecked. If the stored type differs from what the caller expects, for
		// example a String under ModelId read into a Long, the ClassCastException is thrown at the
		// caller's assignment.
		Object obj = param.get(key);
		if (obj == null) {
			return null;
		}
		return (T) obj;
	}


	/**
	 * 检查GetV等需要解析参数的方法中的参数是否规范
	 *
	 * @param formula
	 * @return
	 */
	public static Map<String, Object> checkGetVParam(Map<String, Object> formula,
													 Map<String, String> filterDimMap, Map<String, String> out_dimensions) {
		// Runs only the parameter stage, with no entry rules, and fills out_dimensions as a side
		// effect. An empty result map means a required parameter was missing in a way that
		// recorded nothing under the query key. Otherwise the query key maps to null on success or
		// to an error text.
		Map<String, Object> checkResults = new HashMap<>(16);
		ExcelCheckUtil.checkParams(formula, out_dimensions, filterDimMap, checkResults);
		return checkResults;
	}
}
