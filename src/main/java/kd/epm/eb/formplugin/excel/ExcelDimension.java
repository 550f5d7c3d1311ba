/*
 * Serves an Excel client's lookups of budget models, business scopes, datasets, dimensions,
 * members, views, enum values, permissions and report scheme assignments, turning platform queries
 * into plain maps or entity lists. Most public methods read a parameter map keyed by names such as
 * "modelId", "bizScopeId" or "dimensionId". The private getCslScheme groups a model's dimension
 * views by dimension id. getBizModelDimensionList and getMemberByModelId both use that grouping to
 * pick a dimension's base view (source 1) and to resolve view numbers, names and child views. No
 * per-instance state is kept; the only field is a static logger.
 */
package kd.epm.eb.formplugin.excel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelBizModelEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.formula.ExcelQueryValue;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ExcelDimension {

	private static Log log = LogFactory.getLog(ExcelDimension.class);

	/**
	 * Returns the models the current user reaches, either through functional permission or through
	 * a BGM-application role, limited to reporttype "7". A null param gives null. Each entry is a
	 * map with Id, Name, Number and ShowNumber, where both number keys carry shownumber. IsAdmin
	 * is true when the model id is in the user's limited model list.
	 */
	public Object getModelList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_getModelList:", log);
		if (param == null) {
			return null;
		}
		QFilter qUser = new QFilter("user.id", "=", UserUtils.getUserId());
		Set<Long> ids = FunPermissionHelper.getAllHasPermModel(new QFilter[] { qUser });
		Set<Long> idSet = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",ApplicationTypeEnum.BGM);
		// Merging into a Set collapses models granted both ways, so the "in" filter lists each id
		// once.
		ids.addAll(idSet);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("id", "in", ids.toArray()));
		qFilters.add(new QFilter("reporttype", "=", "7"));

		// The optional "modifytime" value narrows the result to models changed at or after it,
		// using the pattern yyyy-MM-dd HH:mm:ss. If the text does not parse, the error is logged
		// and the filter is dropped, so all permitted models come back.
		if (param.containsKey("modifytime")) {
			try {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				qFilters.add(new QFilter("modifytime", ">=", format.parse(param.get("modifytime").toString())));
			} catch (ParseException e) {
				log.error(e);
			}
		}
		// Fetched once before the loop; each model row is only checked for membership in this set
		// to fill IsAdmin.
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
		DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id,name,shownumber",
				qFilters.toArray(new QFilter[] {}));
		Map<String, Object> data = null;
		List<Object> modelNameList = new ArrayList<Object>();
		for (DynamicObject dy : dys) {
			data = new HashMap<String, Object>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number", dy.getString("shownumber"));
			data.put("ShowNumber", dy.getString("shownumber"));
			data.put("IsAdmin", manageModelIds.contains(dy.getLong("id")));
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_getModelList:", log);
		return modelNameList;
	}

	/**
	 * Lists the business scopes of the model whose id is passed under "Id", not "modelId". Each
	 * loaded row becomes a map with Id, Name and Number. No match gives an empty list.
	 */
	public Object getBizScopeList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_getBizScopeList:", log);
		Object modelId = param.get("Id");
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_businessmodel", "id,number, name",
				qfBuilder.toArray());
		List<Object> modelNameList = new ArrayList<Object>(dys.length);
		Map<String, Object> data = null;
		for (DynamicObject dy : dys) {
			data = new HashMap<String, Object>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number", dy.getString("number"));
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_getBizScopeList:", log);
		return modelNameList;
	}

	/**
	 * Builds one ExcelBizModelEntity for each pair of dataset and dataset dimension in the model,
	 * carrying the dataset's business scope fields. Returns null when the model has no datasets.
	 * Example: a dataset whose entries are Entity and Period yields three entities: Entity, Period
	 * and a synthetic Account.
	 */
	public Object getBizModelList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_getBizModelList:", log);
		Object modelId = param.get("modelId");
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_dataset",
				"id,number, name,businessmodel,entryentity.datasetdim", qfBuilder.toArray());
		if (dys == null || dys.length == 0) {
			return null;
		}
		List<Object> returns = new ArrayList<Object>(16);
		List<ExcelBizModelEntity> temp = null;
		ExcelBizModelEntity bizModelObj = null;
		for (DynamicObject dy : dys) {
			DynamicObjectCollection dynamicObjects = dy.getDynamicObjectCollection("entryentity");
			// temp is reset for each dataset, so the account check below sees only this dataset's
			// dimensions, while returns keeps every dataset's rows.
			temp = new ArrayList<ExcelBizModelEntity>(16);

			for (DynamicObject dimension : dynamicObjects) {
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				bizModelObj.setDimensionId(dimension.getLong("datasetdim.id"));
				bizModelObj.setDimensionName(dimension.getString("datasetdim.name"));
				bizModelObj.setDimensionNumber(dimension.getString("datasetdim.number"));
				bizModelObj.setDimensionShortNumber(dimension.getString("datasetdim.shortnumber"));
				temp.add(bizModelObj);
				returns.add(bizModelObj);
			}
			// The match ignores case, so "ACCOUNT" or "Account" counts. A dataset with no entries
			// has an empty temp, so it contributes only the synthetic Account row.
			Boolean hasAccount = temp.stream()
					.anyMatch(e -> e.getDimensionNumber().equalsIgnoreCase("account"));
			if (!hasAccount) {
				// The synthetic Account row uses dimension id 0 and the fixed number, name and
				// short number shown below, because no real dimension row backs it.
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				bizModelObj.setDimensionId(0L);
				bizModelObj.setDimensionName("Account");
				bizModelObj.setDimensionNumber("Account");
				bizModelObj.setDimensionShortNumber("A");
				returns.add(bizModelObj);
			}
		}
		ExcelApiCommon.doLog("suc_getBizModelList:", log);
		return returns;
	}

	/**
	 * Reads the t_eb_viewentry rows of the business scope given by "bizScopeId" and returns one
	 * map per row. The dimension's number, name, short number and seq come from the model cache of
	 * "modelId". Each map is followed by one extra map for every direct child view of the chosen
	 * view. The views themselves come from getCslScheme, so the call needs "modelId" as well.
	 */
	public Object getBizModelDimensionList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_getBizModelDimensionList:", log);
		List<Object> bizModelDimensionList = new ArrayList<Object>();
		Map<Long, List<ExcelDimensionViewEntity>> viewLsts = getCslScheme(param);
		Long modelId = IDUtils.toLong( param.get("modelId"));
		IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);			
		Map<String, Object> data = null;
		Object bizScopeId = param.get("bizScopeId");
		// The scope id goes through IDUtils.toLong before it is joined into the SQL text, so the
		// text holds a long value.
		String sql = "select fid,fseq,fdimensionid,fviewid from t_eb_viewentry where fid = " + IDUtils.toLong(bizScopeId);
		try (DataSet ds = DB.queryDataSet("getBizModelDimensionList", DBRoute.of("epm"), sql, null)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				data = new HashMap<String, Object>();
				data.put("Id", row.getLong("fid"));
				data.put("dimensionId", row.getLong("fdimensionid"));
				// The cache is asked again for each field. A dimension missing from the cache
				// gives " " for the text fields and 0 for dimensionSeq instead of failing.
				data.put("dimensionNumber", mocalCache.getDimension(row.getLong("fdimensionid")) == null ? " " :
					  mocalCache.getDimension(row.getLong("fdimensionid"))
				                    .getNumber());
				data.put("dimensionName", mocalCache.getDimension(row.getLong("fdimensionid")) == null ? " " :
			          mocalCache.getDimension(row.getLong("fdimensionid"))
		                    .getName());
				data.put("dimensionShortNumber", mocalCache.getDimension(row.getLong("fdimensionid")) == null ? " " :
			          mocalCache.getDimension(row.getLong("fdimensionid"))
		                    .getShortNumber());
				data.put("dimensionSeq", mocalCache.getDimension(row.getLong("fdimensionid")) == null ? 0 :
					mocalCache.getDimension(row.getLong("fdimensionid"))
		                    .getSeq());  
							
				Long viewId = row.getLong("fviewid");
				List<ExcelDimensionViewEntity> viewIds = viewLsts.get(row.getLong("fdimensionid"));
				// An fviewid of 0 means no view is set for the row, so the dimension's base view
				// is used. Example: views 11 (source 1) and 12 (source 2) with fviewid 0 give
				// viewId 11, number and name from view 11, and source 1. With no source-1 view,
				// viewId stays 0, and number and name become "".
				if (viewId.compareTo(0l) == 0) {
					viewId = getBaseViewId(viewIds);
				}
				data.put("viewId", viewId);
				data.put("viewNumber", getViewNameNumber(viewIds, viewId, true));
				data.put("viewName", getViewNameNumber(viewIds, viewId, false));
				data.put("seq", row.getInteger("fseq"));
				data.put("source", getViewSource(viewIds, viewId));
				bizModelDimensionList.add(data);
				// Child rows go right after their parent row, so the list runs: dimension row,
				// then its child views. Only views whose parent is exactly viewId are added;
				// grandchildren are not.
				addOtherViews(viewLsts.get(row.getLong("fdimensionid")), viewId, row.getLong("fdimensionid"),
						bizModelDimensionList);
			}
		}
		ExcelApiCommon.doLog("suc_getBizModelDimensionList:", log);
		return bizModelDimensionList;
	}

	/**
	 * Adds a map for each view whose parent id equals viewId. Id and viewId both hold the child
	 * view's id, and seq is fixed at 1. These maps carry no dimension number, name or short number
	 * keys. A null or empty view list adds nothing.
	 */
	private void addOtherViews(List<ExcelDimensionViewEntity> viewIds, Long viewId, Long dimensionId,
			List<Object> bizModelDimensionList) {
		if (viewIds == null || viewIds.size() == 0) {
			return;
		}
		Map<String, Object> data = null;
		for (ExcelDimensionViewEntity view : viewIds) {
			if (viewId.compareTo(view.getParentId()) == 0) {
				data = new HashMap<String, Object>();
				data.put("Id", view.getId());
				data.put("dimensionId", dimensionId);
				data.put("viewId", view.getId());
				data.put("viewNumber", view.getNumber());
				data.put("viewName", view.getName());
				data.put("seq", 1);
				data.put("source", view.getSource());
				bizModelDimensionList.add(data);
			}
		}
	}

	/**
	 * Looks up viewId in the list by linear search and returns its number when isNumber is true,
	 * else its name. Returns "" when the list is null or no view matches, for example when viewId
	 * is 0.
	 */
	private String getViewNameNumber(List<ExcelDimensionViewEntity> viewIds, Long viewId, boolean isNumber) {
		if (viewIds == null) {
			return "";
		}
		for (ExcelDimensionViewEntity viewid : viewIds) {
			if (viewId.compareTo(viewid.getId()) == 0) {
				return isNumber ? viewid.getNumber() : viewid.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the first view whose source is 1, or 0 when the list is null or has none. Lists
	 * built by getCslScheme are in descending id order, so among several source-1 views the
	 * highest id wins.
	 */
	private Long getBaseViewId(List<ExcelDimensionViewEntity> viewIds) {
		if (viewIds == null) {
			return 0l;
		}
		for (ExcelDimensionViewEntity viewid : viewIds) {
			if (viewid.getSource() == 1) {
				return viewid.getId();
			}
		}
		return 0l;
	}

	/**
	 * Returns the source of the view with this id, or 0 when the list is null or the id is absent.
	 */
	private int getViewSource(List<ExcelDimensionViewEntity> viewIds, Long viewId) {
		if (viewIds == null) {
			return 0;
		}
		for (ExcelDimensionViewEntity view : viewIds) {
			if (viewId.compareTo(view.getId()) == 0) {
				return view.getSource();
			}
		}
		return 0;
	}

	/**
	 * Generic single-row lookup. It reads "formId" for the entity, "selectFields" as a
	 * comma-separated field list, and "qFilter" as a list of maps with property, cp (comparison)
	 * and value. The filter list is iterated without a null check, so "qFilter" must be present.
	 * Returns null for a null param or when no row matches.
	 */
	public Object getDynamicObject(Map<String, Object> param) {
		if (param == null) {
			return null;
		}
		String entityName = (String) param.get("formId");
		String selectFields = (String) param.get("selectFields");
		List<QFilter> qFilter = new ArrayList<QFilter>(10);
		List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("qFilter");
		for (Map<String, Object> item : filters) {
			qFilter.add(new QFilter(item.get("property").toString(), item.get("cp").toString(), item.get("value")));
		}
		DynamicObject dy = QueryServiceHelper.queryOne(entityName, selectFields, qFilter.toArray(new QFilter[] {}));
		if (dy != null) {
			Map<String, Object> data = new HashMap<String, Object>(16);
			// Keys are the trimmed field names, so "id, name" yields the keys "id" and "name" with
			// the row's values.
			for (String item : selectFields.split(",")) {
				data.put(item.trim(), dy.get(item.trim()));
			}
			return data;
		}
		return null;
	}

	/**
	 * 根据模型Id获得维度成员
	 * 
	 * @param param
	 * @return
	 */
	public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
		// For each dimension of the model, or only the one given by "dimensionId", this queries
		// that dimension's own member entity (its membermodel) and builds an ExcelDimMemberEntity
		// per member. The view members of the whole model are then appended. Views from
		// getCslScheme supply the default schemeId.
		List<ExcelDimMemberEntity> members = new ArrayList<ExcelDimMemberEntity>();
		Map<Long, List<ExcelDimensionViewEntity>> viewLsts = getCslScheme(param);
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(param.get("modelId"))));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("id", "=", IDUtils.toLong(param.get("dimensionId"))));
		}
		// Dimensions are read in ascending id order, so members come grouped by dimension in that
		// order, each group in descending member id.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension",
				"id,membermodel,issysdimension", qFilters.toArray(new QFilter[] {}), "id asc")) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				String memberModel = row.getString("membermodel");
				List<QFilter> qMemberFilters = new ArrayList<>();
				qMemberFilters.add(new QFilter("model.id", "=", param.get("modelId")));
				// This key is "modifyTime" (camel case), unlike "modifytime" in getModelList. It
				// is parsed again for every dimension; if it fails to parse, the error is logged
				// and the member query runs without the time filter.
				if (param.containsKey("modifyTime")) {
					try {
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						qMemberFilters
								.add(new QFilter("modifytime", ">=", format.parse(param.get("modifyTime").toString())));
					} catch (ParseException e) {
						log.error(e);
					}
				}
				// System dimensions get no dimension.id filter, so their member entity is filtered
				// by model, and time if given, only.
				if (!row.getBoolean("issysdimension")) {
					qMemberFilters.add(new QFilter("dimension.id", "=", row.getLong("id")));
				}
				String selectFields = "id,number,name,isleaf,level,parent.id,createtime,modifytime,longnumber,dseq,membersource";
				// Each member entity needs one extra column: dataset.id, view or datatype. The
				// later switch reads that column to fill schemeId or dataType.
				switch (memberModel) {
				case "epm_accountmembertree":
					selectFields += " ,dataset.id";
					break;
				case "epm_changetypemembertree":
					selectFields += " ,view";
					break;
				case "epm_metricmembertree":
					selectFields += " ,datatype";
					break;
				}
				Long dimensionId = row.getLong("id");				
				try (DataSet dssub = QueryServiceHelper.queryDataSet("", memberModel, selectFields,
						qMemberFilters.toArray(new QFilter[] {}), "id desc")) {
					while (dssub != null && dssub.hasNext()) {
						Row memberRow = dssub.next();
						ExcelDimMemberEntity member = new ExcelDimMemberEntity();
						member.setId(memberRow.getLong("id"));
						member.setMemberId(memberRow.getLong("id"));
						member.setNumber(memberRow.getString("number"));
						member.setName(memberRow.getString("name"));
						member.setIsLeaf(memberRow.getBoolean("isleaf"));
						member.setLevel(memberRow.getInteger("level"));
						member.setParentId(memberRow.getLong("parent.id"));
						member.setCreateTime(memberRow.getDate("createtime"));
						member.setModifyTime(memberRow.getDate("modifytime"));
						member.setLongNumber(memberRow.getString("longnumber"));
						member.setDseq(memberRow.getLong("dseq"));
						member.setDimensionId(row.getLong("id"));
						member.setMemberSource(memberRow.getString("membersource"));
						// schemeId rules: account members take their dataset id. Change-type
						// members take their own view when it is positive, else the base view.
						// Metric members take the base view and get dataType "0" when datatype is
						// empty. All other members take the base view.
						switch (memberModel) {
						case "epm_accountmembertree":
							member.setSchemeId(memberRow.getLong("dataset.id"));
							break;
						case "epm_changetypemembertree":
							// A null or non-positive view falls back to the dimension's base view.
							// For example, view 0 with base view 11 gives schemeId 11.
							if (memberRow.getLong("view") == null || memberRow.getLong("view").compareTo(0L) <= 0) {
								member.setSchemeId(getBaseViewId(viewLsts.get(dimensionId)));
							} else {
								member.setSchemeId(memberRow.getLong("view"));
							}
							break;
						case "epm_metricmembertree":
							String dataType = memberRow.getString("datatype");
							if (StringUtil.isEmptyString(dataType)) {
								member.setDataType("0");
							} else {
								member.setDataType(dataType);
							}
							member.setSchemeId(getBaseViewId(viewLsts.get(dimensionId)));
							break;
						default:
							member.setSchemeId(getBaseViewId(viewLsts.get(dimensionId)));
							break;
						}

						members.add(member);
					}
				}
			}
		}
		// View members are appended for the whole model even when "dimensionId" narrowed the
		// dimensions above.
		members.addAll(getViewMember(IDUtils.toLong(param.get("modelId"))));
		return members;
	}

	/**
	 * Lists every eb_viewmember row of the model in descending id order. id is the view-member row
	 * id, memberId is the underlying member id, and schemeId is the owning view. Modify time comes
	 * from modifydate, and create time and member source are not set.
	 */
	private List<ExcelDimMemberEntity> getViewMember(Long modelId) {
		List<ExcelDimMemberEntity> members = new ArrayList<ExcelDimMemberEntity>();
		List<QFilter> qMemberFilters = new ArrayList<>();
		qMemberFilters.add(new QFilter("model.id", "=", modelId));
		String selectFields = "id,number,name,isleaf,level,parent.id,view.id,modifydate,longnumber,dseq,memberid,dimension.id";
		try (DataSet dssub = QueryServiceHelper.queryDataSet("", "eb_viewmember", selectFields,
				qMemberFilters.toArray(new QFilter[] {}), "id desc")) {
			while (dssub != null && dssub.hasNext()) {
				Row memberRow = dssub.next();
				ExcelDimMemberEntity member = new ExcelDimMemberEntity();
				member.setId(memberRow.getLong("id"));
				member.setMemberId(memberRow.getLong("memberid"));
				member.setNumber(memberRow.getString("number"));
				member.setName(memberRow.getString("name"));
				member.setIsLeaf(memberRow.getBoolean("isleaf"));
				member.setLevel(memberRow.getInteger("level"));
				member.setParentId(memberRow.getLong("parent.id"));
				member.setModifyTime(memberRow.getDate("modifydate"));
				member.setLongNumber(memberRow.getString("longnumber"));
				member.setDseq(memberRow.getLong("dseq"));
				member.setDimensionId(memberRow.getLong("dimension.id"));
				member.setSchemeId(memberRow.getLong("view.id"));
				members.add(member);
			}
		}
		return members;
	}

	public Map<String, List<String>> getScenePeriodMap(Long modelid) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		return map;
	}

	/**
	 * 根据模型Id获得维度
	 * 
	 * @param param
	 * @return
	 */
	public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
		// Returns the model's dimensions in ascending id order, with id, number, name, short
		// number, dseq and modify time. No match gives an empty list.
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension",
				"id,name,number,shortnumber,dseq,modifytime", qFilters.toArray(new QFilter[] {}), "id asc");
		List<ExcelDimensionEntity> dimensions = new ArrayList<ExcelDimensionEntity>();
		dimData.forEach(dimRow -> {
			ExcelDimensionEntity dim = new ExcelDimensionEntity();
			dim.setId(dimRow.getLong("id"));
			dim.setNumber(dimRow.getString("number"));
			dim.setName(dimRow.getString("name"));
			dim.setShortNumber(dimRow.getString("shortnumber"));
			dim.setDseq(dimRow.getInteger("dseq"));
			dim.setModifyTime(dimRow.getDate("modifytime"));
			dimensions.add(dim);
		});
		return dimensions;
	}

	/**
	 * 根据模型维度，获得维度属性
	 * 
	 * @param param
	 * @return
	 */
	public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
		// Returns custom property values of the model, optionally of one dimension, in descending
		// id order. Each is shaped as a flat root node: parent id 0, level 1, and a long number
		// equal to its number.
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("model.id", "=", param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension.id", "=", param.get("dimensionId")));
		}
		DataSet propertyData = QueryServiceHelper.queryDataSet("", "eb_custompropertyvalue",
				"id,number,name,dseq,property", qFilters.toArray(new QFilter[] {}), "id desc");
		List<ExcelDimPropertyEntity> properties = new ArrayList<ExcelDimPropertyEntity>();
		propertyData.forEach(propertyRow -> {
			ExcelDimPropertyEntity property = new ExcelDimPropertyEntity();
			property.setId(propertyRow.getLong("id"));
			property.setNumber(propertyRow.getString("number"));
			property.setName(propertyRow.getString("name"));
			property.setParentId(0L);
			property.setLevel(1);
			property.setLongNumber(propertyRow.getString("number"));
			property.setDseq(propertyRow.getLong("dseq"));
			properties.add(property);
		});
		return properties;
	}

	/**
	 * 获取动态静态成员信息
	 * 
	 * @param param
	 * @return
	 */
	public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
		// Returns one entry per dimension of the model, in ascending id order. Each entry has
		// member scope 10, is marked not dynamic, and repeats the dimension number as
		// dimensionNumber.
		List<ExcelDynamicMemberEntity> result = new ArrayList<ExcelDynamicMemberEntity>();
		Object modelId = param.get("modelId");
		List<QFilter> qFilters = new ArrayList<QFilter>(2);
		qFilters.add(new QFilter("model_id", "=", modelId));
		DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension",
				"id,membermodel,number,name", qFilters.toArray(new QFilter[] {}), "id asc");
		dimData.forEach(dimRow -> {
			dimRow.get("id").toString();
			String number = dimRow.get("number").toString();
			ExcelDynamicMemberEntity member = new ExcelDynamicMemberEntity();
			member.setId((Long) dimRow.get("id"));
			member.setName(dimRow.get("name").toString());
			member.setNumber(dimRow.get("number").toString());
			member.setMemberScope(10);
			member.setDynamic(false);
			member.setDimensionNumber(number);
			result.add(member);
		});
		return result;
	}

	/**
	 * 根据模型Id获得视图
	 *
	 * @param param
	 * @return
	 */
	public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
		// Flattens getCslScheme's per-dimension lists into one list. Order across dimensions
		// follows HashMap iteration; within a dimension it stays descending by view id.
		Map<Long, List<ExcelDimensionViewEntity>> dimensionViewMap = getCslScheme(param);
		if (dimensionViewMap == null) {
			return null;
		}
		List<ExcelDimensionViewEntity> returns = new ArrayList<ExcelDimensionViewEntity>(16);
		dimensionViewMap.forEach((key, views) -> {
			returns.addAll(views);
		});
		return returns;
	}

	/**
	 * Loads every dimension view of "modelId" in descending id order and groups them by dimension
	 * id, keeping that order inside each list. Effective status, legal-org view, enable and node
	 * type are set to fixed values rather than read from the row. source drives base-view
	 * selection in getBaseViewId.
	 */
	private Map<Long, List<ExcelDimensionViewEntity>> getCslScheme(Map<String, Object> param) {
		Long modelId = IDUtils.toLong(param.get("modelId"));
		List<QFilter> qFilters = new ArrayList<QFilter>(2);
		qFilters.add(new QFilter("model.id", "=", modelId));
		DynamicObject[] dimData = BusinessDataServiceHelper.load("eb_dimensionview",
				"id,number,name,parent.id,isleaf,level,source,modifydate,description,dimension.id,baseview.id,usage,longnumber",
				qFilters.toArray(new QFilter[] {}), "id desc");
		DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
		for (DynamicObject dyobj : dimData) {
			dyobj.refreshDataEntityState();
			filterSchemes.add(dyobj);
		}
		Map<Long, List<ExcelDimensionViewEntity>> returns = new HashMap<Long, List<ExcelDimensionViewEntity>>(16);
		for (DynamicObject row : filterSchemes) {
			ExcelDimensionViewEntity scheme = new ExcelDimensionViewEntity();
			scheme.setId(row.getLong("id"));
			scheme.setNumber(row.getString("number"));
			scheme.setName(row.getString("name"));
			scheme.setParentId(row.getLong("parent.id"));
			scheme.setLeaf(row.getBoolean("isleaf"));
			scheme.setLevel(row.getInt("level"));
			scheme.setModifyTime(row.getDate("modifydate"));
			scheme.setLongNumber(row.getString("longnumber"));
			scheme.setEffectiveStatus(true);
			scheme.setLegalOrgView(false);
			scheme.setEnable(true);
			scheme.setNodeType(0);
			scheme.setUsage(row.getInt("usage"));
			scheme.setBaseview(row.getLong("baseview.id"));
			scheme.setDimension(row.getLong("dimension.id"));
			scheme.setSource(row.getInt("source"));
			// Get-or-create of the per-dimension list. Putting it back on every row is harmless,
			// because the same list object is stored again.
			List<ExcelDimensionViewEntity> schemes = returns.get(scheme.getDimension());
			if (schemes == null) {
				schemes = new ArrayList<ExcelDimensionViewEntity>(16);
			}
			schemes.add(scheme);
			returns.put(scheme.getDimension(), schemes);
		}
		return returns;
	}

	/**
	 * 根据模型Id获得枚举值
	 * 
	 * @param param
	 * @return
	 */
	public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
		// Returns the model's enum values in descending id order. The entity's name comes from
		// enumname and its value from enumnumber.
		List<QFilter> qFilters = new ArrayList<QFilter>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		DynamicObject[] enumValueData = BusinessDataServiceHelper.load("eb_enumvalue", "id,dimid,enumname,enumnumber",
				qFilters.toArray(new QFilter[] {}), "id desc");
		List<ExcelEnumValueEntity> enumValues = new ArrayList<ExcelEnumValueEntity>(enumValueData.length);
		for (DynamicObject valueRow : enumValueData) {
			ExcelEnumValueEntity enumValue = new ExcelEnumValueEntity();
			enumValue.setId(valueRow.getLong("id"));
			enumValue.setDimensionId(valueRow.getLong("dimid"));
			enumValue.setName(valueRow.getString("enumname"));
			enumValue.setValue(valueRow.getString("enumnumber"));
			enumValues.add(enumValue);
		}
		return enumValues;
	}

	/**
	 * Delegates to the ExcelQueryValue instance. Any exception is logged and rethrown as
	 * KDBizException, with its message in the error code and the original kept as the cause.
	 */
	public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
		List<ExcelPermissionEntity> allMemberRight = new ArrayList<ExcelPermissionEntity>();
		try {
			allMemberRight = ExcelQueryValue.getInstance().getUserPermissionMember(param);
		} catch (Exception e) {
			log.error("ExcelApiService.getUserPermissionMember_ERROR:", e);
			throw new KDBizException(
					new ErrorCode("ExcelApiService.getUserPermissionMember_ERROR:", e.getMessage()), e);
		}
		return allMemberRight;
	}

	/**
	 * Returns true at once when the dimension number "dimNum" needs no data-permission check in
	 * the model. Otherwise the answer is whether "userId" has root permission on the model.
	 * "dimNum" must be present because toString is called on it.
	 */
	public boolean hasDimPerm(Map<String, Object> param) {
		Long modelId = IDUtils.toLong(param.get("modelId"));
		Long userId = IDUtils.toLong(param.get("userId"));
		String dimNum = param.get("dimNum").toString();
		if (!DimMembPermUtil.needCheckDataPerm(dimNum, modelId)) {
			return true;
		}
		return ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
	}

	/**
	 * Loads the dataset from cache by id and returns null when it is not found. Otherwise it
	 * returns the view id map that BusinessModelServiceHelper gives for the dataset's business
	 * model.
	 */
	public Map<String, Long> getViewByDataSet(long dataSetId) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "=", dataSetId));
		DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset",
				"id, name, number,businessmodel", builder.toArray());
		if (ds == null)
			return null;

		Long busModelId = ds.getDynamicObject("businessmodel").getLong("id");
		return BusinessModelServiceHelper.getViewIds(busModelId, true);

	}

	/**
	 * Returns report scheme assignments of "modelId" whose scheme status is not DISABLE, as a
	 * LinkedList. A null or empty param gives an empty list.
	 */
	public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param) {
		List<ExcelRptSchemeAssignEntity> result = new LinkedList<>();
		if (param == null || param.isEmpty())
			return result;

		Long modelId = IDUtils.toLong(param.get("modelId"));
		String name = (String) param.get("name");
		QFilter qFilter = new QFilter("model.id", "=", modelId)
				.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
		if (StringUtils.isNotEmpty(name)) {
			// The optional "name" is matched as a substring; for example, "Q1" becomes the pattern
			// %Q1%.
			qFilter.and("name", "like", "%" + name + "%");
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign",
				"id,name,scheme.id,scheme.number,scheme.name,scheme.orgview.id,scheme.orgview.number,scheme.orgview.name,year.id,year.number,year.name,datatype.id,datatype.number,datatype.name,version.id,version.number,version.name,bizrange.id,bizrange.number,bizrange.name,assigntime",
				new QFilter[]{qFilter});
		if (dynamicObjects != null) {
			// Copies each row into an entity. The year fields fill the period fields, bizrange
			// fills the bizmodel fields, and assigntime becomes the last assign time.
			dynamicObjects.forEach(e -> {
				ExcelRptSchemeAssignEntity entity = new ExcelRptSchemeAssignEntity();
				entity.setModelId(modelId);
				entity.setId(e.getLong("id"));
				entity.setName(e.getString("name"));
				entity.setSchemeId(e.getLong("scheme.id"));
				entity.setSchemeNumber(e.getString("scheme.number"));
				entity.setSchemeName(e.getString("scheme.name"));
				entity.setOrgViewId(e.getLong("scheme.orgview.id"));
				entity.setOrgViewNumber(e.getString("scheme.orgview.number"));
				entity.setOrgViewName(e.getString("scheme.orgview.name"));
				entity.setPeriodId(e.getLong("year.id"));
				entity.setPeriodNumber(e.getString("year.number"));
				entity.setPeriodName(e.getString("year.name"));
				entity.setDatatypeId(e.getLong("datatype.id"));
				entity.setDatatypeNumber(e.getString("datatype.number"));
				entity.setDatatypeName(e.getString("datatype.name"));
				entity.setVersionId(e.getLong("version.id"));
				entity.setVersionNumber(e.getString("version.number"));
				entity.setVersionName(e.getString("version.name"));
				entity.setBizmodelId(e.getLong("bizrange.id"));
				entity.setBizmodelNumber(e.getString("bizrange.number"));
				entity.setBizmodelName(e.getString("bizrange.name"));
				entity.setLastAssignTime(e.getDate("assigntime"));
				result.add(entity);
			});
		}
		return result;
	}
}
