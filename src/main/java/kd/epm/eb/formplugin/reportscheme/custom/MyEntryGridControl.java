/*
 * Shows one page at a time of the report process list as grid rows. onFetchPageData asks the
 * page's ReportPreparationListPlugin for the process ids of the requested page and queries those
 * processes. It sorts them by template order and then organisation order, and batch-writes them
 * into the billlist_entity rows together with the paging state. Changing the page size or page
 * index redraws the grid and reselects the rows whose process ids are in the page cache entry
 * totalSelect, so a selection survives paging. The plugin is looked up once and kept in a field
 * for later calls.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 明细控件
 * 
 */
public class MyEntryGridControl extends EntryGrid {
	/**
	 * 数据缓存Id
	 */
	private String cacheId = "";

	/**
	 * Scheme object written into the scheme column of every rendered row; it must be set before
	 * rendering, or the column receives null.
	 */
	private DynamicObject schemeObj;

	private ReportPreparationListPlugin reportPreparationListPlugin;

	/**
	 * @return schemeObj : return the property of schemeObj.
	 */
	public DynamicObject getSchemeObj() {
		return schemeObj;
	}

	/**
	 * @param schemeObj
	 *            : set the property of schemeObj.
	 */
	public void setSchemeObj(DynamicObject schemeObj) {
		this.schemeObj = schemeObj;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(final String cacheId) {
		this.cacheId = cacheId;
	}

	/**
	 * With a name, the plugin is looked up by full class name on the view's plugin proxy. With an
	 * empty name, the first registered plugin is taken, or null if there are none.
	 */
	private IFormPlugin getFormPlugin(final IFormView view, final String pluginName) {
		IFormPlugin plugin = null;
		final FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		if (StringUtils.isNotEmpty(pluginName)) {// 按插件全路径名查找插件
			plugin = pluginProxy.getPlugin(pluginName);
		} else {// 默认取第一个
			if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
				plugin = pluginProxy.getPlugIns().get(0);
			}
		}
		return plugin;
	}

	public ReportPreparationListPlugin getReportPreparationListPlugin() {
		// Cached after the first successful lookup; a null result is not cached, so the lookup is
		// retried on the next call.
		if (reportPreparationListPlugin != null) {
			return reportPreparationListPlugin;
		}
		final IFormPlugin iPlugin = getFormPlugin(getView(),
				"kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
		reportPreparationListPlugin = (ReportPreparationListPlugin) iPlugin;
		return reportPreparationListPlugin;
	}

	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		// 由页码和每页行数计算起始行索引
		int startRowIndex = (pageIndex - 1) * pageRows;

		ReportPreparationListPlugin reportPreparationListPlugin = getReportPreparationListPlugin();
		if (reportPreparationListPlugin == null) {
			// When the page has no such plugin registered, a new one is built on this view's model
			// and page cache and kept for later calls.
			reportPreparationListPlugin = new ReportPreparationListPlugin(getView(), this.getView().getModel(),
					this.getView().getPageCache());
			this.reportPreparationListPlugin = reportPreparationListPlugin;
		}

		final List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows,
				true);
		// Total row count across all pages, read before the empty check; it feeds the grid's
		// paging state.
		final int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();
		if (CollectionUtils.isEmpty(reportListByPage)) {
			// An empty page returns false before deleteEntryData runs, so the rows already shown
			// are kept.
			return false;
		}
		deleteEntryData();

		Set<Long> ids = new HashSet(reportListByPage);

		List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);

		getModel().beginInit();
		// The page state is first set to zero rows at start index 0 in its own init block. Only
		// after the rows are batch-created is it set to the real total and start index.
		setEntryPageInfo(pageRows, 0, 0);
		getModel().endInit();

		getModel().beginInit();
		renderEntryByPage(reportProcessDynamicList);
		setEntryPageInfo(pageRows, rowCount, startRowIndex);
		getModel().endInit();

		return true;
	}

	/**
	 * 查询报表流程数据，并按模板顺序和组织顺序排序
	 */
	public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {
		// The page ids come from the plugin. The approval columns are queried as empty-string
		// placeholders and passed, with the template map and approval bill ids, to
		// ApproveUtils.updateProcessDynamics after sorting.
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
				"id, template.name, template.id,template.number, entity, entity.name, entity.number, status, modifydate, modifier.name, submituser.name,"
						+ " submitentity, submitentity.name, submitdate, approvebill, '' as approvedesc, '' as audittype, '' as auditor,"
						+ " '' as rejectopinion, '' as rejecthasmodify, '' as splitbills",
				filter.toArray());

		final Map<Long, Long> processTemplateMap = new HashMap(16);
		final Set<Long> approveBillIds = new HashSet(16);
		for (DynamicObject processObj : reportProcessDynamicList) {
			processTemplateMap.put(processObj.getLong("id"), processObj.getLong("template.id"));
			approveBillIds.add(processObj.getLong("approvebill"));
		}
		Map<Long, Integer> orgSeqOfDeep = getReportPreparationListPlugin().getOrgSeqOfDeep();
		Long schemeAssignId = getReportPreparationListPlugin().getCurrentSchemeAssignId();
		Set<Long> templateIdSet = getReportPreparationListPlugin().getReportPreparationListLocal().getTemplateIdSet();
		final Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance()
				.getTemplateSortMap(schemeAssignId, templateIdSet);

		// Rows with no template number sort after all others. Otherwise templates are ordered by
		// template number, unless both templates have an entry in the scheme's template sort map.
		// For example, numbers T01 and T02 with sort values 2 and 1 put T02 first. Ties are broken
		// by organisation depth order, and organisations missing from that order sort last.
		List<DynamicObject> processDynamics = (List<DynamicObject>) reportProcessDynamicList.stream()
				.sorted((o1, o2) -> {
					String templateNum1 = o1.getString("template.number");
					String templateNum2 = o2.getString("template.number");

					long templateId1 = o1.getLong("template.id");
					long templateId2 = o2.getLong("template.id");

					if (StringUtils.isEmpty(templateNum1) && StringUtils.isEmpty(templateNum2)) {
						return 0;
					}

					if (StringUtils.isEmpty(templateNum1)) {
						return 1;
					}

					if (StringUtils.isEmpty(templateNum2)) {
						return -1;
					}

					processTemplateMap.put(o1.getLong("id"), templateId1);
					processTemplateMap.put(o2.getLong("id"), templateId2);
					approveBillIds.add(o1.getLong("approvebill"));
					approveBillIds.add(o2.getLong("approvebill"));

					int seq = templateNum1.compareTo(templateNum2);

					if (templateSortMap != null && templateSortMap.size() > 0) {
						Integer templateSeq1 = templateSortMap.get(templateId1);
						Integer templateSeq2 = templateSortMap.get(templateId2);
						if (templateSeq1 != null && templateSeq2 != null) {
							// Subtraction of the two sort positions gives the order; a sort map
							// holding only small positions keeps this within int range.
							seq = templateSeq1 - templateSeq2;
						}
					}

					if (seq == 0 && orgSeqOfDeep != null) {
						Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
						Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));

						if (entitySeq1 == null && entitySeq2 == null) {
							return 0;
						}

						if (entitySeq1 == null) {
							return 1;
						}

						if (entitySeq2 == null) {
							return -1;
						}

						return entitySeq1.compareTo(entitySeq2);
					}

					return seq;
				}).collect(Collectors.toList());
		ApproveUtils.getInstance().updateProcessDynamics(processDynamics, processTemplateMap, approveBillIds);
		return processDynamics;
	}

	@Override
	public void setPageRows(int rows) {
		super.setPageRows(rows);

		// After the page size changes, the grid is redrawn and the rows stored in totalSelect are
		// reselected, counting from page index 0.
		this.getView().updateView(key);

		selectRow(0);
	}

	/**
	 * Writes one process into the row at index cell by cell. The two dates are formatted and
	 * written only when the source text is not blank, so a blank date leaves the cell unchanged.
	 */
	public void renderEntryByPage(DynamicObject processObj, int index) {
		getModel().setValue("scheme", this.schemeObj, index);
		getModel().setValue("process", processObj.getLong("id"), index);// 流程id
		getModel().setValue("reportnumber", processObj.getString("template.number"), index);
		getModel().setValue("reportname", processObj.getString("template.name"), index);
		getModel().setValue("entityname", processObj.getString("entity.name"), index);
		getModel().setValue("status", getBgTaskStateDesc(processObj.getString("status")), index);
		String modifydate = processObj.getString("modifydate");
		if (StringUtils.isNotBlank(modifydate)) {
			getModel().setValue("modifydate", DateTimeUtils.formatFromStr(modifydate), index);
		}
		getModel().setValue("modifier", processObj.getString("modifier.name"), index);
		getModel().setValue("submituser", processObj.getString("submituser.name"), index);
		getModel().setValue("submitentity", processObj.getString("submitentity.name"), index);
		String submitdate = processObj.getString("submitdate");
		if (StringUtils.isNotBlank(submitdate)) {
			getModel().setValue("submitdate", DateTimeUtils.formatFromStr(submitdate), index);
		}
		getModel().setValue("approvebill", processObj.getLong("approvebill"), index);
		getModel().setValue("approvedesc", processObj.getString("approvedesc"), index);// 审批单状态
		getModel().setValue("audittype", processObj.getString("audittype"), index);
		getModel().setValue("rejecthasmodify", processObj.getString("rejecthasmodify"), index);
		getModel().setValue("auditor", processObj.getString("auditor"), index);
		getModel().setValue("rejectopinion", processObj.getString("rejectopinion"), index);
		getModel().setValue("splitbills", processObj.getString("splitbills"), index);

	}

	public void renderEntryByPage(final List<DynamicObject> reportProcessDynamicList) {
		final AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// The values passed to addRow must follow exactly this column order. Approvedesc is the
		// fifth column in both, after reportname.
		final TableValueSetter vs = new TableValueSetter("scheme", "process", "reportnumber", "reportname",
				"approvedesc", "entityname", "status", "modifydate", "modifier", "submituser", "submitentity",
				"submitdate", "approvebill", "audittype", "rejecthasmodify", "auditor", "rejectopinion", "splitbills");

		int i = 0;
		for (DynamicObject processObj : reportProcessDynamicList) {
			vs.addRow(schemeObj, processObj.getLong("id"), processObj.getString("template.number"),
					processObj.getString("template.name"), processObj.getString("approvedesc"),
					processObj.getString("entity.name"), getBgTaskStateDesc(processObj.getString("status")),
					DateTimeUtils.formatFromStr(processObj.getString("modifydate")),
					processObj.getString("modifier.name"), processObj.getString("submituser.name"),
					processObj.getString("submitentity.name"),
					DateTimeUtils.formatFromStr(processObj.getString("submitdate")), processObj.getLong("approvebill"),
					processObj.getString("audittype"), processObj.getString("rejecthasmodify"),
					processObj.getString("auditor"), processObj.getString("rejectopinion"),
					processObj.getString("splitbills"));

		}

		// Rows are created in one batch on the billlist_entity entry; the caller wraps this in
		// beginInit and endInit.
		model.batchCreateNewEntryRow("billlist_entity", vs);
	}

	private String getBgTaskStateDesc(final String status) {

        // The incomplete state shows a fixed localized label instead of that enum constant's own
        // name.
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
            return ResManager.loadKDString("审核未通过", "", "", new Object[0]);
        }

		for (final BgTaskStateEnum value : BgTaskStateEnum.values()) {
			if (StringUtils.equals(value.getNumber(), status)) {
				return value.getName();
			}
		}

		// Statuses that match no task state, including null, show as an empty string.
		return "";
	}

	/**
	 * The three values are kept per entry on the data entity state, keyed by this grid's key.
	 */
	public void setEntryPageInfo(final int pageSize, final int rowCount, final int startRowIndex) {
		final DynamicObject billObj = this.getModel().getDataEntity(true);
		billObj.getDataEntityState().setEntryPageSize(getKey(), pageSize);
		billObj.getDataEntityState().setEntryRowCount(getKey(), rowCount);
		billObj.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
	}

	public void deleteEntryData() {
		getModel().deleteEntryData(getKey());
	}

	/**
	 * Takes a zero-based page index. With 20 rows per page, row 3 of page index 1 becomes absolute
	 * row 1*20+3 = 23. Rows whose process id is in the Base64-serialized totalSelect set are
	 * selected, and the first of them gets focus.
	 */
	public void selectRow(int pageIndex) {
		int pageRow = getPageRow();
		String totalSelect = getView().getPageCache().get("totalSelect");
		Set<Long> processIds = new HashSet<>(16);
		if(StringUtils.isNotEmpty(totalSelect)){
			processIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(key);
		List<Integer> containIndex = new ArrayList<>(16);
		//获取选中行
		for (int j = 0; j < entryEntity.size(); j++) {
			DynamicObject dynamicObject = entryEntity.get(j);
			long processId;
			if(dynamicObject != null){
				// The template_entity grid stores its process under tprocess; any other key reads
				// process.
				if (StringUtils.equals("template_entity",key)){
					processId = dynamicObject.getLong("tprocess.id");
				}else{
					processId = dynamicObject.getLong("process.id");
				}
				if (processIds.contains(processId)) {
					containIndex.add(pageIndex * pageRow + j);
				}
			}
		}
		// Nothing is selected when no row on this page is in the stored selection.
		if(containIndex.size()>0){
		    int[] rows = new int[containIndex.size()];
		    for(int i=0;i<containIndex.size();i++) {
		        rows[i] = containIndex.get(i);
            }
			selectRows(rows,rows[0]);
		}
	}

	@Override
	public void setPageIndex(int pageIndex) {
		super.setPageIndex(pageIndex);
		this.getView().updateView(key);
		// The grid's page index is one-based, while selectRow expects zero-based, hence the minus
		// one. The current page is then stored as text under currentPageIndex.
		selectRow(pageIndex -1);
		this.getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
	}
}
