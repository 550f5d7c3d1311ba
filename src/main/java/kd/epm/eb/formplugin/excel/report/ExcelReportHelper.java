/*
 * Supplies an Excel report client with report tasks grouped into template catalog trees, the
 * active report schemes of a model, the default scheme assignment, a template's dimension members,
 * and business-rule objects built from cell dimension members. getExcelReportList drives the main
 * path. It loads the scheme, resolves the matching assignment id, gathers the visible entity and
 * template ids, and fetches report processes. It then removes the processes that fail the
 * permission check, in place, before it looks up submitting organizations and groups what is left
 * under catalog nodes. The class has no fields, so each call works only on its arguments and on
 * fresh queries.
 */
package kd.epm.eb.formplugin.excel.report;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelDimTypeEnum;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Has no instance state; each public method creates its own helpers and issues its own queries, so
 * one instance can serve repeated calls.
 */
public class ExcelReportHelper {

	/**
	 * Returns the catalog tree for one organization under one scheme, period, version and data
	 * type. It returns an empty list when any id is null, when the scheme cannot be loaded, or
	 * when no processes or templates remain after filtering.
	 */
	public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {

		Long modelId = IDUtils.toLong(param.get("modelId"));// 接受参数modelId
		Long schemeId = IDUtils.toLong(param.get("schemeId"));// 接受参数schemeId
		Long periodId = IDUtils.toLong(param.get("periodId")); // 接受参数periodId
		Long versionId = IDUtils.toLong(param.get("versionId"));// 接受参数versionId
		Long dataTypeId = IDUtils.toLong(param.get("dataTypeId"));// 接受参数dataTypeId
		Long orgId = IDUtils.toLong(param.get("orgId"));// 接受参数orgId

		// getReportProcessList takes a set of organizations, so the single orgId is wrapped in a
		// one-element set.
		Set<Long> orgIds = new HashSet<Long>(1);
		orgIds.add(orgId);

		List<TemplateCatalog> templateCatalogs = new ArrayList<>(16);

		if (modelId == null || CollectionUtils.isEmpty(orgIds) || schemeId == null || periodId == null
				|| versionId == null || dataTypeId == null) {
			return templateCatalogs;
		}

		// The scheme row supplies the org view and business range ids that the entity and template
		// lookups below need.
		DynamicObject scheme = getScheme(schemeId);

		if (scheme == null) {
			return templateCatalogs;
		}

		Long orgViewId = scheme.getLong("orgview.id");

		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		// Passed to getTemplateTreeIdSet and later to filterEntityInTemplate, which computes its
		// own copy when this map is still empty at that point.
		Map<Long, Set<Long>> entityIdQuoteInTemplate = new HashMap<>(16);
		Set<Long> temp = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId,
				scheme.getLong("bizrange.id"), orgViewId);
		// Resolves to 0 when no assignment row matches the five ids; that 0 is passed on as the
		// task process id of each report entry.
		Long schemeAssignId = getSchemeAssignId(modelId, schemeId, periodId, versionId, dataTypeId);
		Set<Long> templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, schemeAssignId,
				orgViewId, temp, entityIdQuoteInTemplate);

		Map<Long, DynamicObject> templates = getTemplates(templateIdSet);

		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
				periodId, dataTypeId, versionId, orgIds, templateIdSet);
		// Removes rejected processes from reportProcessList itself. It must run before
		// getSubmitOrg and buildExcelMap so that both see only the permitted processes.
		filterEntityInTemplate(modelId, schemeId, schemeAssignId, orgViewId, reportProcessList, entityIdQuoteInTemplate,
				templateIdSet);

		Map<Long, DynamicObject> submitOrgs = getSubmitOrg(reportProcessList);
		templateCatalogs = buildExcelMap(modelId, orgViewId, reportProcessList, templates, schemeAssignId, submitOrgs);

		return templateCatalogs;
	}

	/**
	 * Lists the report schemes of the model that have at least one assignment and are not
	 * disabled, newest id first. Unlike the other methods, it reads the model id under the
	 * lowercase key modelid.
	 */
	public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {

		Long modelId = IDUtils.toLong(param.get("modelid"));
		// 查询任务方案id列表-过滤停用的
		QFilter filter = new QFilter("model", "=", modelId).and(
				new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));

		// One scheme can have several assignments, so schemeIdList may repeat ids; the IN filter
		// below still yields each scheme row once.
		DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign",
				"id, scheme_id", filter.toArray());
		List<Long> schemeIdList = Arrays.stream(assignList).map(dyObj -> dyObj.getLong("scheme_id"))
				.collect(Collectors.toList());
		filter = new QFilter("id", "in", schemeIdList);
		DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_rptscheme",
				"id,number,name,modifydate,bizrange.id,orgview.id", filter.toArray(), "id desc");

		List<ExcelRptSchemeEntity> returns = new ArrayList<>(16);

		dimData.forEach(row -> {
			ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
			rptScheme.setModelId(modelId);
			rptScheme.setId(row.getLong("id"));
			rptScheme.setNumber(row.getString("number"));
			rptScheme.setName(row.getString("name"));
			rptScheme.setModifyTime(row.getDate("modifydate"));
			rptScheme.setOrgviewId(row.getLong("orgview.id"));
			rptScheme.setBizRangeId(row.getLong("bizrange.id"));
			// Every scheme returned here is flagged as a task report with the value 1.
			rptScheme.setTaskReport(1);
			returns.add(rptScheme);
		});

		return returns;
	}

	/**
	 * 根据任务方案获取可见实体
	 *
	 * @param param
	 * @return
	 */
	public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {

		// The keys here are camel case, unlike the modelid key read by getRptScheme.
		Long modelId = IDUtils.toLong(param.get("modelId"));
		Long schemeId = IDUtils.toLong(param.get("schemeId"));
		Long bizRangeId = IDUtils.toLong(param.get("bizRangeId"));
		Long orgviewId = IDUtils.toLong(param.get("orgviewId"));

		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		// 获取该任务方案下所有可见实体树的 id
		return reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, bizRangeId, orgviewId);
	}

	/**
	 * 获取前台传递过来的所有维度成员，所有维度成员在excel所在开放查询中可能有的是null
	 *
	 * @param formShowParameter
	 * @return
	 */
	public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(FormShowParameter formShowParameter) {
		// A null parameter object gives null instead of throwing.
		if (formShowParameter == null) {
			return null;
		}
		Map<String, String> allDimNums = (Map<String, String>) formShowParameter.getCustomParam("allDimNum");// 维度成员列表
		// These three params are unboxed into primitive longs, so a missing value throws a
		// NullPointerException here instead of reaching the delegate.
		long modelId = (Long) formShowParameter.getCustomParam("modelId");// 模型ID
		long dataSetId = (Long) formShowParameter.getCustomParam("dataSetId");// 数据集ID
		long templateId = (Long) formShowParameter.getCustomParam("templateId");// 报表ID
		String dataUnit = (String) formShowParameter.getCustomParam("dataunit");// 单位
		String metricCellStyleInfo = (String) formShowParameter.getCustomParam("metricCellStyleInfo");
		List<MetricCellStyleInfo> metricCellStyleInfoList;
		// The style info arrives as a JSON array string; without it, an empty list is passed so
		// the plugin never receives null.
		if (metricCellStyleInfo != null) {
			metricCellStyleInfoList = (List<MetricCellStyleInfo>) JsonUtils.readValue(metricCellStyleInfo,
					new TypeReference<List<MetricCellStyleInfo>>() {
					});
		} else {
			metricCellStyleInfoList = new ArrayList<>(1);
		}
		ExcelReportShowBizRuleBo reportShowBizRuleBo = getBizRuleObjByDimMembs(allDimNums, metricCellStyleInfoList,
				modelId, dataSetId, templateId, dataUnit);
		// Both forms are kept: the parsed list goes to the plugin, and the raw JSON string is
		// stored on the result for later use.
		if (reportShowBizRuleBo != null) {
			reportShowBizRuleBo.setMetricCellStyleInfo(metricCellStyleInfo);
		}

		return reportShowBizRuleBo;
	}

	/**
	 * 获取前台传递过来的所有维度成员，所有维度成员在excel所在开放查询中可能有的是null
	 *
	 * @return
	 */
	public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(
									Map<String, String> cellDimNumberToMemberNumberPair,
									List<MetricCellStyleInfo> metricCellStyleInfoList,
									long modelId, long dataSetId, long templateId, String dataUnit) {

		// Builds a new plugin instance on each call and seeds it with the ids it needs, then
		// delegates the member-to-rule resolution to it.
		ExcelReportShowBizRulePlugin2 rulePlugin2 = new ExcelReportShowBizRulePlugin2();
		rulePlugin2.setMetricCellStyleInfoList(metricCellStyleInfoList);
		// The page cache holds strings, so the numeric ids are stored with String.valueOf;
		// dataUnit is stored as given and may be null.
		rulePlugin2.getPageCache().put("dataSetId", String.valueOf(dataSetId));// 数据集ID
		rulePlugin2.getPageCache().put("templateId", String.valueOf(templateId));// 报表ID
		rulePlugin2.getPageCache().put("dataUnit", dataUnit);// 单位
		rulePlugin2.getPageCache().put("modelId", String.valueOf(modelId));// 模型ID

		return (ExcelReportShowBizRuleBo) rulePlugin2.getBizRuleObjByDimMembs(cellDimNumberToMemberNumberPair, modelId);
	}

	/**
	 * Lists one AdHocSolutionDimMember per template dimension whose number resolves to a cached
	 * Dimension, in the order page, viewpoint, column, row. Page and viewpoint entries take their
	 * member from defaultmember. Row and column entries take the first member configured on the
	 * template.
	 */
	public List<AdHocSolutionDimMember> getSolutionDimMembers(ITemplateModel templateModel_temp,
			Map<String, String> defaultmember, IModelCacheHelper modelCacheHelper) {
		List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
		long templateId = templateModel_temp.getTemplateBaseInfo().getId();

		// key是维度编码，id是维度成员id
		Map<String, String> defaultDimMember = new HashMap<>(16);
		// Turns each dimension number to member number pair into dimension number to member id,
		// resolving the member through the template's view for that dimension. An unresolvable
		// member makes getMember return null, and then getId throws.
		if (defaultmember != null) {
			defaultmember.forEach((K, V) -> {
				String s = defaultDimMember.put(K, modelCacheHelper
						.getMember(K, templateModel_temp.getDimemsionViews().get(K), V).getId().toString());
			});
		}

		// One counter numbers the page and viewpoint entries; it is reset for the column and row
		// entries.
		int i = 0;
		AdHocSolutionDimMember dimMember = null;

		for (IPageDimensionEntry pageDimensionEntry : templateModel_temp.getPagemembentry()) {
			IDimension dimension = pageDimensionEntry.getDimension();
			// Page entries receive the counter minus one. With two page dimensions and one
			// viewpoint dimension, the indexes passed are -1, 0 and then 1.
			dimMember = getSingleDimMember(i - 1, ExcelDimTypeEnum.PAGE.getIndex(),
					modelCacheHelper.getDimension(dimension.getNumber()), defaultDimMember, templateId);
			if (dimMember != null) {
				returns.add(dimMember);
			}
			i++;
		}

		// Viewpoint entries continue the page counter and are tagged with the PAGE type index as
		// well.
		for (IViewPointDimensionEntry viewPointDimensionEntry : templateModel_temp.getViewpointmembentry()) {
			IDimension dimension = viewPointDimensionEntry.getDimension();
			dimMember = getSingleDimMember(i - 1, ExcelDimTypeEnum.PAGE.getIndex(),
					modelCacheHelper.getDimension(dimension.getNumber()), defaultDimMember, templateId);
			if (dimMember != null) {
				returns.add(dimMember);
			}
			i++;
		}

		// Column numbering starts again at 0 and runs through every partition's dimension entries
		// and then its metric members. For one partition with two dimensions and one metric the
		// indexes are 0, 1, 2, and the row entries then continue from 3.
		i = 0;
		List<RowColPartition> colPartitions = templateModel_temp.getPartitionSetting().getColPartition();
		for (RowColPartition colPartition : colPartitions) {
			for (IRowColDimensionEntry colDimensionEntry : colPartition.getRowColDimensionEntries()) {
				dimMember = getSingleDimMember(i, ExcelDimTypeEnum.COL.getIndex(),
						modelCacheHelper.getDimension(colDimensionEntry.getDimension().getNumber()), defaultDimMember,
						templateId);
				if (dimMember != null) {
					String dimensionNumber = colDimensionEntry.getDimension().getNumber();
					// Replaces the default member with the id of the entry's first member; an
					// entry with an empty member list throws IndexOutOfBoundsException at get(0).
					dimMember.setMember(modelCacheHelper.getMember(dimensionNumber,
							templateModel_temp.getDimemsionViews().get(dimensionNumber),
							colDimensionEntry.getMembers().get(0).getNumber()).getId().toString());
					returns.add(dimMember);
				}
				i++;
			}

			// Metric members are resolved by their own dimension number and member number instead
			// of a dimension entry.
			for (IMetricDimMmeber metricDimMmeber : colPartition.getMetricDimMmebers()) {
				dimMember = getSingleDimMember(i, ExcelDimTypeEnum.COL.getIndex(),
						modelCacheHelper.getDimension(metricDimMmeber.getDimnumber()), defaultDimMember, templateId);
				if (dimMember != null) {
					String dimensionNumber = metricDimMmeber.getDimnumber();
					dimMember.setMember(modelCacheHelper.getMember(dimensionNumber,
							templateModel_temp.getDimemsionViews().get(dimensionNumber), metricDimMmeber.getNumber())
							.getId().toString());
					returns.add(dimMember);
				}
				i++;
			}
		}

		// The counter is not reset here, so row indexes follow on after the last column index.
		List<RowColPartition> rowPartitions = templateModel_temp.getPartitionSetting().getRowPartition();
		for (RowColPartition rowParPartition : rowPartitions) {
			for (IRowColDimensionEntry colDimensionEntry : rowParPartition.getRowColDimensionEntries()) {
				dimMember = getSingleDimMember(i, ExcelDimTypeEnum.ROW.getIndex(),
						modelCacheHelper.getDimension(colDimensionEntry.getDimension().getNumber()), defaultDimMember,
						templateId);
				if (dimMember != null) {
					String dimensionNumber = colDimensionEntry.getDimension().getNumber();
					dimMember.setMember(modelCacheHelper.getMember(dimensionNumber,
							templateModel_temp.getDimemsionViews().get(dimensionNumber),
							colDimensionEntry.getMembers().get(0).getNumber()).getId().toString());
					returns.add(dimMember);
				}
				i++;
			}

			for (IMetricDimMmeber metricDimMmeber : rowParPartition.getMetricDimMmebers()) {
				dimMember = getSingleDimMember(i, ExcelDimTypeEnum.ROW.getIndex(),
						modelCacheHelper.getDimension(metricDimMmeber.getDimnumber()), defaultDimMember, templateId);
				if (dimMember != null) {
					String dimensionNumber = metricDimMmeber.getDimnumber();
					dimMember.setMember(modelCacheHelper.getMember(dimensionNumber,
							templateModel_temp.getDimemsionViews().get(dimensionNumber), metricDimMmeber.getNumber())
							.getId().toString());
					returns.add(dimMember);
				}
				i++;
			}
		}

		return returns;
	}

	/**
	 * excel报表查询，获取任务分配信息
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> getSchemeAssignRecord(Map<String, Object> param) {

		// The result has the keys RptScheme, BudgetPeriod, DataType and Version, or is empty when
		// there is no active assignment or the scheme cannot be loaded.
		Map<String, Object> returnValues = new HashMap<>(4);

		Long modelId = IDUtils.toLong(param.get("modelId"));// 接受参数modelId

		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
		try {
			// The sort puts the default assignment first and the latest assignment time next; the
			// limit of 1 keeps only that row.
			DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
					"id, scheme, year, datatype, version", filter.toArray(), "defaultassign desc,assigntime desc", 1);
			if (CollectionUtils.isEmpty(assignList)) {
				return returnValues;
			}

			DynamicObject dynamicObject = assignList.get(0);

			DynamicObject scheme = getScheme(dynamicObject.getLong("scheme"));

			if (scheme == null) {
				return returnValues;
			}

			ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
			rptScheme.setModelId(modelId);
			rptScheme.setId(scheme.getLong("id"));
			rptScheme.setNumber(scheme.getString("number"));
			rptScheme.setName(scheme.getString("name"));
			rptScheme.setModifyTime(scheme.getDate("modifydate"));
			rptScheme.setOrgviewId(scheme.getLong("orgview.id"));
			rptScheme.setBizRangeId(scheme.getLong("bizrange.id"));

			// RptScheme is put first, so a failure on any later getLong can leave a map that holds
			// only that key.
			returnValues.put("RptScheme", rptScheme);
			returnValues.put("BudgetPeriod", dynamicObject.getLong("year"));
			returnValues.put("DataType", dynamicObject.getLong("datatype"));
			returnValues.put("Version", dynamicObject.getLong("version"));

		} catch (Exception exception) {
			return returnValues;
		}

		return returnValues;
	}

	/**
	 * 通过任务方案Id查询任务方案信息
	 *
	 * @param schemeId 任务方案Id
	 * @return DynamicObject
	 */
	private DynamicObject getScheme(Long schemeId) {

		// A null id skips the query entirely.
		if (null == schemeId) {
			return null;
		}

		QFilter qFilter = new QFilter("id", "=", schemeId);
		// orgview and bizrange are loaded as reference fields, so callers read their ids through
		// orgview.id and bizrange.id.
		return BusinessDataServiceHelper.loadSingle("eb_rptscheme",
				"id,number,name,modifydate,orgview, bizrange", qFilter.toArray());
	}

	/**
	 * 通过模型ID,任务方案ID,预算期间,版本,数据类型,查询任务分配主表ID
	 *
	 * @param modelId    模型ID
	 * @param schemeId   方案ID
	 * @param periodId   预算期间ID
	 * @param versionId  版本ID
	 * @param dataTypeId 数据类型ID
	 * @return 任务分配主表ID，查不到时为0
	 */
	private Long getSchemeAssignId(Long modelId, Long schemeId, Long periodId, Long versionId, Long dataTypeId) {

		// Any null argument returns 0 at once, so callers never pass null into the filter.
		if (null == modelId || null == schemeId || null == periodId || null == versionId || null == dataTypeId) {
			return 0L;
		}

		QFilter qFilter = new QFilter("model", "=", modelId)
				.and(new QFilter("scheme.status", "!=",
						RptSchemeStatusEnum.DISABLE.getNumber()));
		qFilter.and("year", "=", periodId);
		qFilter.and("scheme", "=", schemeId);
		qFilter.and("version", "=", versionId);
		qFilter.and("datatype", "=", dataTypeId);
		// queryOne returns a single row, and 0 is returned when no assignment matches all five
		// ids.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id",
				qFilter.toArray());
		if (null != dynamicObject) {
			return dynamicObject.getLong("id");
		}
		return 0L;
	}

	/**
	 * 获取提交组织的数据
	 *
	 * @param reportProcessList
	 * @return
	 */
	private Map<Long, DynamicObject> getSubmitOrg(List<ReportProcess> reportProcessList) {
		// Maps each submitting organization's id to its id, name and number row; organizations
		// that are not found are simply absent, so the caller skips them.
		Map<Long, DynamicObject> map = new HashMap<>(16);
		if (CollectionUtils.isEmpty(reportProcessList)) {
			return map;
		}

		// A set, so an organization that submits several processes is queried only once.
		Set<Long> submitOrgIds = new HashSet<>(16);
		for (ReportProcess reportProcess : reportProcessList) {
			submitOrgIds.add(reportProcess.getSubmitEntity());
		}

		QFilter qFilter = new QFilter("id", "in", submitOrgIds);
		DynamicObjectCollection submitOrgs = QueryServiceHelper.query("epm_entitymembertree",
				"id,name,number", qFilter.toArray());

		if (!CollectionUtils.isEmpty(submitOrgs)) {
			for (DynamicObject dynamicObject : submitOrgs) {
				map.put(dynamicObject.getLong("id"), dynamicObject);
			}
		}

		return map;
	}

	/**
	 * Maps template id to its row, which carries the catalog id, name, number and parent, so that
	 * buildExcelMap needs no further template query.
	 */
	private Map<Long, DynamicObject> getTemplates(Set<Long> ids) {

		Map<Long, DynamicObject> map = new HashMap<>(16);

		if (CollectionUtils.isEmpty(ids)) {
			return map;
		}

		QFilter qFilter = new QFilter("id", "in", ids);

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity",
				"id,number,name,templatetype,dataunit,templatecatalog.id,templatecatalog.name,templatecatalog.number,templatecatalog.parent,isrelation",
				qFilter.toArray());
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			map.put(dynamicObject.getLong("id"), dynamicObject);
		}

		return map;
	}

	private List<TemplateCatalog> buildExcelMap(Long modelId, Long orgViewId, List<ReportProcess> reportProcessList,
			Map<Long, DynamicObject> templates, Long schemeAssignId, Map<Long, DynamicObject> submitOrgs) {

		List<TemplateCatalog> templateCatalog = new ArrayList<>(16);

		// When nothing remains to show, the catalog query is skipped and no empty catalog nodes
		// are returned.
		if (CollectionUtils.isEmpty(reportProcessList) || templates.isEmpty()) {
			return templateCatalog;
		}

		List<ExcelReportList> excelReportLists = new ArrayList<>(reportProcessList.size());

		for (ReportProcess reportProcess : reportProcessList) {
			DynamicObject template = templates.get(reportProcess.getTemplateId());
			// Processes whose template was not among the loaded ids are left out of the result.
			if (template == null) {
				continue;
			}
			ExcelReportList excelReportList = new ExcelReportList();
			ExcelReportList.ExcelReportBaseInfo baseInfo = new ExcelReportList.ExcelReportBaseInfo();
			baseInfo.setModelId(modelId);
			baseInfo.setTemplateId(template.getLong("id"));
			baseInfo.setTemplateName(template.getString("name"));
			baseInfo.setTemplateNumber(template.getString("number"));
			baseInfo.setTemplateType(template.getLong("templatecatalog.id"));
			baseInfo.setTemplateTypeName(template.getString("templatecatalog.name"));
			baseInfo.setTemplateTypeNumber(template.getString("templatecatalog.number"));
			baseInfo.setParentId(template.getLong("templatecatalog.parent"));
			baseInfo.setProcessId(reportProcess.getId());
			// The same assignment id, which can be 0, is set on every entry.
			baseInfo.setTaskProcessId(schemeAssignId);
			baseInfo.setOrgId(reportProcess.getEntityId());
			baseInfo.setOrgViewId(orgViewId);
			baseInfo.setProcessType(ProcessTypeEnum.REPORT.getNumber());
			baseInfo.setReportType(template.getString("templatetype"));
			baseInfo.setDataUnit(template.getInt("dataUnit"));
			baseInfo.setEnableDimRelation(template.getBoolean("isrelation"));
			excelReportList.setBaseInfo(baseInfo);

			ExcelReportList.ExcelReportOtherInfo otherInfo = new ExcelReportList.ExcelReportOtherInfo();
			otherInfo.setReportStatus(reportProcess.getStatus());

			// The organization fields are left unset when the submitting organization was not
			// found.
			DynamicObject submitOrg = submitOrgs.get(reportProcess.getSubmitEntity());
			if (submitOrg != null) {
				otherInfo.setSubmitOrgId(submitOrg.getLong("id"));
				otherInfo.setSubmitOrgNumber(submitOrg.getString("number"));
				otherInfo.setSubmitOrgName(submitOrg.getString("name"));
			}
			otherInfo.setSubmitor(reportProcess.getSubmitUserName());
			excelReportList.setOtherInfo(otherInfo);
			excelReportLists.add(excelReportList);
		}

		// 构建目录树
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("enable", "=", "1");

		DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog",
				"id,name,number,parent.id,longnumber,sequence", qFilter.toArray(), "sequence ASC");
		// Root catalogs are those with parent id 0; the query's sequence order is kept, so roots
		// come out in ascending sequence.
		List<DynamicObject> catalogRootNodes = (List<DynamicObject>) catalogs.stream()
				.filter(x -> x.getLong("parent.id") == 0).collect(Collectors.toList());
		templateCatalog = new ArrayList<>(catalogRootNodes.size());
		for (DynamicObject catalog : catalogRootNodes) {
			TemplateCatalog currentCatalog = new TemplateCatalog();
			currentCatalog.setId(catalog.getLong("id"));
			currentCatalog.setName(catalog.getString("name"));
			currentCatalog.setNumber(catalog.getString("number"));
			currentCatalog.setLongNumber(catalog.getString("longnumber"));
			currentCatalog.setDesq(catalog.getInt("sequence"));
			currentCatalog.setParentId(catalog.getLong("parent.id"));

			// A report is attached to the catalog whose id equals its catalog id, the value that
			// baseInfo holds as its template type.
			currentCatalog.setTemplates(excelReportLists.stream()
					.filter(k -> k.getBaseInfo().getTemplateType() == catalog.getLong("id"))
					.collect(Collectors.toList()));

			BuildCatalogTree(currentCatalog, catalogs, excelReportLists);

			templateCatalog.add(currentCatalog);
		}

		return templateCatalog;
	}

	/**
	 * Builds the children of a node from the full catalog list and then recurses into each child,
	 * so every level scans all catalogs again. Children keep the sequence order of the query.
	 */
	private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs,
			List<ExcelReportList> templates) {

		List<TemplateCatalog> childCatalog = (List<TemplateCatalog>) catalogs.stream()
				.filter(x -> x.getLong("parent.id") == currentCatalog.getId()).map(x -> {
					TemplateCatalog catalog = new TemplateCatalog();
					catalog.setId(x.getLong("id"));
					catalog.setName(x.getString("name"));
					catalog.setNumber(x.getString("number"));
					catalog.setLongNumber(x.getString("longnumber"));
					catalog.setDesq(x.getInt("sequence"));
					catalog.setParentId(x.getLong("parent.id"));

					catalog.setTemplates(templates.stream()
							.filter(k -> k.getBaseInfo().getTemplateType() == x.getLong("id"))
							.collect(Collectors.toList()));
					return catalog;
				}).collect(Collectors.toList());

		// Leaf nodes receive an empty child list, not null.
		currentCatalog.setChilderns(childCatalog);

		for (TemplateCatalog catalog : childCatalog) {
			BuildCatalogTree(catalog, catalogs, templates);
		}
	}

	/**
	 * 要先获取schemeid读取权限范围设置处配置的实体成员
	 *
	 * @param reportProcessList  该任务下所有报表实体组合成的集合
	 * @param entityIdQuoteInTemplate 所有报表中的页面维和行列中的父节点的id和其所映射的成员的id组成的map
	 */
	private void filterEntityInTemplate(Long modelId, Long schemeId, Long schemeAssignId, Long orgViewId,
			List<ReportProcess> reportProcessList, Map<Long, Set<Long>> entityIdQuoteInTemplate,
			Set<Long> templateIdSet) {

		// When the model cache cannot be obtained, nothing is filtered and the list stays
		// unchanged.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if (modelCacheHelper == null) {
			return;
		}

		// 获得实体范围结果
		TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
		// 获取系统配置的权限范围
		Map<Long, Set<Object>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId);

		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		// When the caller's map is null or empty, a fresh mapping is computed for the templates.
		// The reassignment is local, so the caller's map is not updated.
		if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
			entityIdQuoteInTemplate = reportPreparationListHelper.entityIdQuoteInTemplate(templateIdSet,
					modelCacheHelper, schemeId, schemeAssignId, orgViewId, modelId);
		}

		Set<Long> quoteTemplateIdSetInPageDim = reportPreparationListHelper.getQuoteTemplateIdSetInPageDim(
				modelCacheHelper, modelId);

		// Shared across all canAddReportProcess calls so that entity range member lookups can be
		// reused between processes.
		Map<String, List<Member>> entityRangeCache = new HashMap<>(16);

		// 查找用户全部的模板权限
		TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(
				modelId, TemplateTypeEnum.BUDGET, templateIdSet, null);

		// 权限过滤
		if (templateEntityRangeMap != null && templateEntityRangeMap.size() > 0) {
			// Filtering only happens when the scheme has configured entity ranges; with none
			// configured, every process is kept.
			Iterator<ReportProcess> iterator = reportProcessList.iterator();
			while (iterator.hasNext()) {
				ReportProcess reportProcess = iterator.next();

				// 报表维度中的组织
				Long entityId = reportProcess.getEntityId();

				// 报表模板
				Long templateId = reportProcess.getTemplateId();

				// The helper decides, per template and entity pair, from the scheme's ranges,
				// page-dimension references, the template's entity references and the user's
				// template permissions.
				boolean b = reportPreparationListHelper.canAddReportProcess(
												templateEntityRangeMap,
												templateId,
												entityId,
												quoteTemplateIdSetInPageDim,
												entityIdQuoteInTemplate,
												modelCacheHelper,
												orgViewId,
												entityRangeCache,
												userTemplatePermDetails);

				if (!b) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the list.
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * 构建单个维度成员实体
	 * @Title getSingleDimMember
	 * @Parames [i, type, dimension, defaultmember, templateId]
	 */
	private AdHocSolutionDimMember getSingleDimMember(int i, int type, Dimension dimension, Map<String, String> defaultmember, long templateId) {

		// A dimension number that is not found in the model cache gives null, and each caller then
		// skips that entry.
		if (dimension == null) {
			return null;
		}

		AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
		// Both the id and the solution id are set to the template id.
		dimMember.setId(templateId);
		dimMember.setSolutionId(templateId);
		dimMember.setType(type);
		dimMember.setDimensionId(dimension.getId());
		// The index is stored as a Long converted from the int counter, which includes -1 for the
		// first page entry.
		dimMember.setDimensionIndex(IDUtils.toLong(i));
		// Looked up by dimension number; null when the caller supplied no default for this
		// dimension, and row and column callers overwrite it afterward.
		String member = defaultmember.get(dimension.getNumber());
		dimMember.setMember(member);
		
		return dimMember;
	}
}
