/*
 * Static helpers for budget adjustment forms. They decide whether a model or form belongs to the
 * BGM/BGMD, EB or BG application, narrow member queries to write-permitted numbers, and fill
 * default bail orgs on adjustment detail rows. They also check a full dimension combination sent
 * from a report before adding it as a new entry row. handleReportDimMember runs the checks in this
 * order: completeness, numeric metric, leaf members, adjustment rule, write permission, then
 * fillMember2EntryEntity. Model data comes from ModelCacheContext.getOrCreate, and
 * setWriteDimMemFilter releases that context with ModelCacheContext.remove once it has read member
 * numbers.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustUtil {
	
	private AdjustUtil(){}

	/**
	 * With a model id that IDUtils treats as set, the model's report type decides. Otherwise the
	 * form's application number decides, and the result is true for both BGM and BGMD.
	 */
	public static boolean isBgm(IFormView view,long modelId) {
		if(IDUtils.isNotNull(modelId)){
			return isBGMModel(modelId);
		}

		String appnumber = view.getFormShowParameter().getAppId();
		// The show parameter's app id is kept only when it is one of the EB, BG or BGM app
		// numbers. Any other value, including null, is replaced by the form config's app id before
		// the enum lookup.
		if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) &&  !ApplicationTypeEnum.BG.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
			appnumber = view.getFormShowParameter().getFormConfig().getAppId();
		}
		ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appnumber, view);
		return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app;
	}

	/**
	 *
	 * desc:模型是否为bgm或bgmd
	 */
	public static boolean isBGMModel(long modelId) {
		// A zero id returns false without reading the model cache.
		if(modelId==0){
			return false;
		}
		// The model's report type is compared with the enum index, not with the app number used in
		// isBgm.
		String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
		return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
	}

	/**
	 * Resolves the application the same way as isBgm, but is true only for EB, not for BG, BGM or
	 * BGMD.
	 */
	public static boolean isEB(IFormView view,long modelId) {
		if(IDUtils.isNotNull(modelId)){
			return isEBModel(modelId);
		}
		String appnumber = view.getFormShowParameter().getAppId();
		if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) &&  !ApplicationTypeEnum.BG.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
			appnumber = view.getFormShowParameter().getFormConfig().getAppId();
		}
		return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appnumber,view);
	}

	public static boolean isEBModel(long modelId) {
		if(modelId==0){
			return false;
		}
		String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
		return ApplicationTypeEnum.EB.getIndex().equals(reportType);
	}

	/**
	 * Appends a "number in" filter limited to members the user may write in this dimension. When
	 * the permission helper returns null, the list is left unchanged. Existing plain "number in"
	 * filters are taken out and intersected with the permitted set. For example, permitted {A,B,C}
	 * and an existing filter number in (B,D) leave a single filter number in {B}. With no such
	 * filter, all permitted numbers are used.
	 */
	public static void setWriteDimMemFilter(List<QFilter> qFilters,Long modelId,Long bizModelId,String dimNumber){
		Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimNumber,modelId,bizModelId, DataPermTypeEnum.WRITE,true);

		if(writePermMembIds==null)
			return ;

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		List<Member> members = modelCacheHelper.getDimension(dimNumber).getMemberByIds(writePermMembIds);

		Set<String> numbers;

		// If the cache returns no member list, the filter is built from an empty set.
		if(members == null){
			numbers = new HashSet<>(16);
		}else{
			numbers = members.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
		}

		// The model context is released here, after its last use in this method.
		ModelCacheContext.remove();

		Set<String> numbersQfilter = getNumbersQfilter(qFilters);
		// The intersection happens only when earlier number filters were found. An empty
		// intersection still adds a filter with an empty set.
		if(numbersQfilter.size() > 0)
			numbers.retainAll(numbersQfilter);

		qFilters.add(new QFilter("number","in",numbers));
	}

	/**
	 * Has a side effect: it removes from the list each filter on "number" with "in" that has no
	 * nested filters and at least one value after de-duplication, and collects those values as
	 * strings. Filters with nests or no values stay in the list and are not merged.
	 */
	private static Set<String> getNumbersQfilter(List<QFilter> qFilters) {
		Set<String> numbers = new HashSet<>(16);

		qFilters.removeIf(q -> {
			if ("number".equals(q.getProperty()) && "in".equals(q.getCP())) {
				List<QFilter.QFilterNest> nests = q.getNests(false);
				if (nests==null|| nests.size()==0) {
					Object[] ob = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
					if (ob != null && ob.length > 0) {
						for (Object o : ob) {
							numbers.add(o.toString());
						}
						return true;
					}
				}
			}
			return false;
		});
		return numbers;
	}


	/**
	 * Resolves the application the same way as isBgm, but is true only for BG.
	 */
	public static boolean isBG(IFormView view,long modelId) {
		if(IDUtils.isNotNull(modelId)){
			return isBGModel(modelId);
		}
		String appnumber = view.getFormShowParameter().getAppId();
		if(!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) &&  !ApplicationTypeEnum.BG.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
			appnumber = view.getFormShowParameter().getFormConfig().getAppId();
		}
		return ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appnumber,view);
	}

	/**
	 *
	 * desc:模型是否为bg
	 */
	public static boolean isBGModel(long modelId) {
		if(modelId==0){
			return false;
		}
		String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
		return ApplicationTypeEnum.BG.getIndex().equals(reportType);
	}


	/**
	 * Only BG models get 14. Every other model gets 16, including modelId 0, because isBGModel
	 * returns false for it.
	 */
	public static int getBgmStartIndex(long modelId) {
		int startIndex = 16;
		if (isBGModel(modelId)) {
			startIndex = 14;
		}
		return startIndex;
	}
	/**
	 * A null billtype falls back to the adjust bill type number. An empty string is returned
	 * unchanged.
	 */
	public static String getFormType(IDataModel dataModel){
		// 单据来源
		String formType= (String) dataModel.getValue("billtype");
		if(formType==null)
			formType=EbAdjBillTypeEnum.adjust.getNumber();
		return formType;
	}
	
	/**
	 * fill default bailOrgId of rows in adjustment forms.
	 *
	 */
	public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill){
		DynamicObjectCollection entryEntity = adjustBill.getDynamicObjectCollection("adjdetailentity");
		if(CollectionUtils.isEmpty(entryEntity)){
			return;
		}
		Set<String> entityNumbers = entryEntity.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
		Map<String,Long> bailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, entityNumbers);
		for(DynamicObject object: entryEntity){
			object.set("defaultbailorg_id",bailOrgIds.get(object.getString("entity.number")));
		}
	}
	/**
	 * 处理报表中传来的完整的维度组合
	 */
	public static boolean handleReportDimMember (IFormView formView, Map<String, String> dimMemMap,Long entityViewId) {
		// 1.完整性检验,检验传过来的数据是否包括实体维度,科目维度,度量维度
		// 如果不完整,则提示数据不完整
		if (CollectionUtils.isEmpty(dimMemMap)) {
			formView.showTipNotification(ResManager.loadKDString("添加调整数据失败，请选择完整维度组合的数据进行调整。",
					"AdjustBudgetForm_4", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		// Both key presence and non-empty values are checked, since a key may map to an empty
		// string.
		if (!(dimMemMap.containsKey(SysDimensionEnum.Entity.getNumber())
				&& dimMemMap.containsKey(SysDimensionEnum.Account.getNumber())
				&& dimMemMap.containsKey(SysDimensionEnum.Metric.getNumber()))) {
			formView.showTipNotification(ResManager.loadKDString("添加调整数据失败，请选择完整维度组合的数据进行调整。",
					"AdjustBudgetForm_4", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
		String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
		String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
		if (StringUtils.isEmpty(entityNumber)
				|| StringUtils.isEmpty(accountNumber)
				|| StringUtils.isEmpty(metricNumber)) {
			formView.showTipNotification(ResManager.loadKDString("添加调整数据失败，请选择完整维度组合的数据进行调整。",
					"AdjustBudgetForm_4", "epm-eb-formplugin", new Object[0]));
			return false;
		}

		// 2.检验度量是否为数值类型
		IDataModel dataModel = formView.getModel();
		// Requires the model and bizmodel fields to be set on the form. Their ids drive the cache,
		// rule and permission lookups below.
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
		Long modelId = model.getLong("id");
		Long bizModelId = bizModel.getLong("id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// The metric type is worked out from the whole combination through the model cache.
		// Non-numeric metrics are refused.
		String metricType = ModelHelper.getMetricType(dimMemMap, modelCacheHelper);
		if (!MetricDataTypeEnum.isNumber(metricType)) {
			formView.showTipNotification(ResManager.loadKDString("不允许增加度量为非数值的进行调整/调剂，请重新选择数据。",
					"AdjustBudgetForm_7", "epm-eb-formplugin", new Object[0]));
			return false;
		}

		// 3.检验行里的实体,科目,度量,自定义维度成员是否为明细,否-不允许
		Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId,bizModelId);
		boolean isLeaf = isLeafMember(modelId, customDimMap, dimMemMap,entityViewId);
		if (!isLeaf) {
			formView.showTipNotification(ResManager.loadKDString("不允许增加非明细数据行进行调整/调剂，请重新选择数据。",
					"AdjustBudgetForm_1", "epm-eb-formplugin", new Object[0]));
			return false;
		}

		// 4.检验组合是否存在在调整规则内,不存在,不允许
		boolean isCheckPass = checkAdjustRule(dataModel,customDimMap, dimMemMap);
		if (!isCheckPass) {
			formView.showTipNotification(ResManager.loadKDString("不允许添加非调整规则范围内的维度组合，请检查调整规则。",
					"AdjustBudgetForm_2", "epm-eb-formplugin", new Object[0]));
			return false;
		}

		// 5.检验是否有相应的维度权限
		StringBuilder permInfo = new StringBuilder();
		// checkDimPerm appends each checked member number followed by a comma. The substring drops
		// the trailing comma, so entity E1 and account A1 give "E1,A1," and the message shows
		// "E1,A1".
		boolean isCheckDimPermPass = checkDimPerm(dataModel, dimMemMap,entityViewId,permInfo);
		if (!isCheckDimPermPass) {
			formView.showTipNotification(ResManager.loadResFormat("无该维度%1数据权限，增行失败，请联系管理员。",
					"AdjustBudgetForm_6", "epm-eb-formplugin",new Object[]{permInfo.substring(0,permInfo.length() - 1)}));
			return false;
		}

		// 6.填充至分录
		fillMember2EntryEntity(formView, customDimMap, dimMemMap);

		return true;
	}

	/**
	 * desc: 填充至分录entryentity
	 */
	public static void fillMember2EntryEntity(IFormView formView,Map<String,Dimension> customDimMap, Map<String, String> dimMemMap) {
		IDataModel dataModel = formView.getModel();

		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		Long modelId = model.getLong("id");

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

		// 实体
		String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
		Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
		Member entityMember = entityDimension.getMember(entityNumber);
		// 科目
		String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
		Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
		Member accountMember = accountDimension.getMember(accountNumber);
		// 度量
		String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
		Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
		Member metricMember = metricDimension.getMember(metricNumber);

		// The new row is inserted after the current last row, and the returned index is used for
		// every setValue below.
		int rowCount = dataModel.getEntryRowCount("entryentity");
		// 插入新行
		int newEntryRow = dataModel.insertEntryRow("entryentity", rowCount + 1); // 目标下标

		// 设置实体
		dataModel.setValue("adjentity", entityMember.getId(), newEntryRow);
		// 设置科目
		dataModel.setValue("adjaccount", accountMember.getId(), newEntryRow);
		// 设置度量
		dataModel.setValue("adjmetric", metricMember.getId(), newEntryRow);

		for (Map.Entry<String,Dimension> entry : customDimMap.entrySet()){
			String key = entry.getKey();
			Dimension dimension = entry.getValue();
			String dimNumber = dimension.getNumber();
			if(dimMemMap.containsKey(dimNumber)){
				String dimMemNum = dimMemMap.get(dimNumber);
				Member customDimMember = dimension.getMember(dimMemNum);
				// The field name is "adj" plus the customDimMap key, not the dimension number.
				// Custom dimensions missing from the combination leave their fields unset.
				dataModel.setValue("adj"+key,customDimMember.getId(),newEntryRow);
			}
		}

		// 时间
		String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		Dimension periodDimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		Member periodMember = periodDimension.getMember(periodNumber);
		// A non-leaf period is not added to budgetperiods.
		if(periodMember.isLeaf()) {
			//处理年度,插入period
			DynamicObjectCollection periods = ((DynamicObjectCollection) dataModel.getValue("budgetperiods"));
			// The LinkedHashSet keeps the existing order and detects duplicates. With [p1,p2]
			// present, adding p2 returns false and nothing is written, while adding p3 writes
			// [p1,p2,p3].
			Set<Long> periodIds = new LinkedHashSet<>(periods.size());
			for (DynamicObject period : periods ) {
				Long periodId = period.getLong("fbasedataid.id");
				periodIds.add(periodId);
			}
			boolean addFlag = periodIds.add(periodMember.getId());
			if(addFlag)
				dataModel.setValue("budgetperiods",periodIds.toArray());
		}
		formView.showSuccessNotification(ResManager.loadKDString("选择成功。",
				"AdjustBudgetForm_5", "epm-eb-formplugin", new Object[0]));
	}

	/**
	 * desc:判断传入的维度组合是否为明细行,即是否为当前维度组合的叶子节点
	 */
	private static boolean isLeafMember(Long modelId,Map<String,Dimension> customDimMap, Map<String, String> dimMemMap, Long entityViewId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
		// 实体
		boolean isEntityLeaf = false;
		String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
		Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
		// The entity is looked up inside the given entity view, so its leaf status follows that
		// view's hierarchy.
		Member entityMember = entityDimension.getMember(entityViewId, entityNumber);
		if (entityMember != null && entityMember.isLeaf()) {
			isEntityLeaf = true;
		}
		// 科目
		boolean isAccountLeaf = false;
		String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
		Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
		Member accountMember = accountDimension.getMember(accountNumber);
		if (accountMember != null && accountMember.isLeaf()) {
			isAccountLeaf = true;
		}
		// 度量
		boolean isMetricLeaf = false;
		String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
		Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
		Member metricMember = metricDimension.getMember(metricNumber);
		if (metricMember != null && metricMember.isLeaf()) {
			isMetricLeaf = true;
		}

		boolean isCustomDimLeaf  = true;
		for(Dimension dimension:customDimMap.values()){
			String dimNumber = dimension.getNumber();
			if(!dimMemMap.containsKey(dimNumber)){
				continue;
			}
			String dimMemNum = dimMemMap.get(dimNumber);
			Member customDimMember = dimension.getMember(dimMemNum);
			if(!customDimMember.isLeaf()){
				isCustomDimLeaf = false;
				break;
			}
		}
		return isEntityLeaf && isAccountLeaf && isMetricLeaf && isCustomDimLeaf;
	}

	/**
	 * desc:校验该等维度组合是否在调整规则内
	 */
	private static boolean checkAdjustRule(IDataModel dataModel,Map<String,Dimension> customDimMap, Map<String, String> dimMemMap) {
		Object adjustRuleObj = dataModel.getValue("adjustrule");
		if (adjustRuleObj == null) {
			return true;
		}
		DynamicObject adjustRule = (DynamicObject) adjustRuleObj;

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"),
				"bgm_adjustrule");
		DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(ruleDetailList)) {
			return true;
		}
		// 是否有实体维度的限制,有空实体的规则行时不校验实体
		boolean validEntity = true;
		Set<String> entityMemSet = new HashSet<>(16);
		// 获取所有entity
		for (DynamicObject ruleDetail : ruleDetailList) {
			String dimMemberStr = ruleDetail.getString("entity");
			if (StringUtils.isEmpty(dimMemberStr)) {
				validEntity = false;
				break;
			}
			String[] dimMemberArr = dimMemberStr.split(";");
			entityMemSet.addAll(Arrays.asList(dimMemberArr));
		}
		// 是否在调整规则内,不在,则不允许添加

		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
		Long modelId = model.getLong("id");
		Long bizModelId = bizModel.getLong("id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// 本次添加实体编码
		String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
		if(validEntity){
			// 校验实体是否在调整规则内
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId,SysDimensionEnum.Entity.getNumber());
			Set<String> entityNumberSet = new HashSet<>(16);
			// Each rule entity string is expanded to member numbers in the entity view bound to
			// the biz model, and the combination's entity must be among them.
			for(String entityStr : entityMemSet){
				 entityNumberSet.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper,memberPropCache,entityStr,viewId));
			}
			if (!entityNumberSet.contains(entityNumber)) {
				return false;
			}
		}
		// 校验科目是否在调整规则内
		String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
		// The account set is worked out for this combination's entity. A null result means
		// accounts are not limited.
		Set<String> allAccountNumber = AdjustImpExpUtil.getAllAccountNumber(entityNumber, ruleDetailList,modelId,bizModelId);
		// 若不限制科目,则 allAccountNumber 为 null
		if(allAccountNumber != null && !allAccountNumber.contains(accountNumber)){
			return false;
		}
		// 校验自定义维度是否在调整规则内
		for(Map.Entry<String,Dimension> entry : customDimMap.entrySet()){
			String key = entry.getKey();
			Dimension dimension = entry.getValue();
			String dimNumber = dimension.getNumber();
			String dimMemNum = dimMemMap.get(dimNumber);
			if(StringUtils.isEmpty(dimMemNum)){
				continue;
			}
			// The allowed numbers depend on the customDimMap key and the account. A null set means
			// the dimension is not limited.
			Set<String> customNumberSet = AdjustImpExpUtil.getAllCustomDimNumbers(key,ruleDetailList,accountNumber,modelCacheHelper,modelId,bizModelId);
			// 若不限制自定义维度,则customNumberSet为null
			if(customNumberSet != null && !customNumberSet.contains(dimMemNum)){
				return false;
			}
		}

		return true;
	}

	/**
	 * desc:进行维度权限校验
	 */
	private static boolean checkDimPerm(IDataModel dataModel, Map<String, String> dimMemMap,Long entityViewId,StringBuilder permInfo) {

		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
		Long modelId = model.getLong("id");
		Long bizModelId = bizModel.getLong("id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId)
				.stream().map(BaseCache::getNumber).collect(Collectors.toList());
		List<String> permControlDim = new ArrayList<>(16);

		List<Dimension> dimensionList;
		// EB and BG models take every model dimension. Other models take only the biz model's
		// dimensions, so controlled dimensions outside the biz model are not checked.
		if (ModelUtil.isEbOrBgModel(modelId)) {
			dimensionList = modelCacheHelper.getDimensionList();
		} else {
			dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
		}
		// Filtering over dimensionList keeps the model's dimension order, which is also the order
		// of numbers in permInfo.
		for (Dimension dimension : dimensionList) {
			if(permControlDims.contains(dimension.getNumber())){
				permControlDim.add(dimension.getNumber());
			}
		}

		Long userId = UserUtils.getUserId();
		DimMemberPermChecker permChecker = DimMembPermHelper
				.getPermChecker(modelId, bizModelId, permControlDim, userId, DimMembPermType.WRITE);
		Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
		for(String dimNumber : permControlDim){
			String memberNumber = dimMemMap.get(dimNumber);
			Member member;
			// Only the entity is resolved inside the entity view. Members that cannot be found are
			// left out of both the checked group and permInfo.
			if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
				member = modelCacheHelper.getMember(dimNumber,entityViewId,memberNumber);
			}else {
				member = modelCacheHelper.getMember(dimNumber, memberNumber);
			}
			if(member != null){
				MemberItem memberItem = new MemberItem(true,member.getId());
				memberGroup.put(dimNumber,memberItem);
				// 组合维度提示信息
				permInfo.append(member.getNumber()).append(",");
			}
		}
		return permChecker.check(memberGroup);
	}

}
