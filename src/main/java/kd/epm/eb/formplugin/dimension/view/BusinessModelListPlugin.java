/*
 * Lists the business models of one chosen model and handles adding, editing and deleting them. The
 * chosen model id is kept as a string in the page cache under "model", and getQfilter turns it
 * into the list filter used by both refreshList and setFilter. Adding a model, or clicking a name,
 * opens a modal edit form, and closing that form refreshes the list. Delete runs three reference
 * checks in order and asks for confirmation; only a Yes answer deletes. A custom data provider
 * adds joined dimension, view and relation names and a readable sync status to each page of rows.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.dimension.dimensionrelation.BusinessRelationSyncStatusEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Registers itself in initialize as the list's data provider factory, filter supplier and
 * hyperlink handler, and as the F7 listener of the model field. The cached model id is shared
 * state read by getModelId, openAddPage and the delete branch of itemClick.
 */
public class BusinessModelListPlugin extends MainSubAbstractListPlugin implements HyperLinkClickListener, CreateListDataProviderListener,
		SetFilterListener, BeforeF7SelectListener{
	
	private static final Log log = LogFactory.getLog(BusinessModelListPlugin.class);
	
	private static final String TOOLBARAP = "toolbarap";
	private static final String MODEL = "model";
	/**
	 * Action id given to the edit form's close callback in openAddPage; closedCallBack matches it
	 * to refresh the list.
	 */
	private static final String ADD_CLOSECALLBACK = "addBusinessModel";
	private static final String PRE = "pre";
	private static final String NEXT = "next";
	private static final String rowlist = "rowlist";
	private static final String rowseq = "rowseq";
	private static final String BILLLIST = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getControl(BILLLIST);
		// Listeners are attached here, before data is created, so the first list load already uses
		// the custom provider and the model filter.
		billList.addCreateListDataProviderListener(this);
		billList.addSetFilterListener(this);
		billList.addHyperClickListener(this);
		// 体系选择的F7过滤
		BasedataEdit modelBaseDate = (BasedataEdit) getView().getControl(MODEL);
		modelBaseDate.addBeforeF7SelectListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 选择当前用户使用的体系模型
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
		if (IDUtils.isNotNull(modelId)) {
			getModel().setValue(MODEL, modelId);
			getPageCache().put(MODEL, modelId.toString());
			modelChanged(modelId);
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
		// These controls are hidden in both branches, whether or not a model was found.
		getView().setVisible(false, new String[]{"upcube","upcubelog","relationshow","relationstatus","relationdate"});
	}

	/**
	 * The cache must be updated before refreshList, because getQfilter reads the id through
	 * getModelId, which prefers the cache.
	 */
	public void modelChanged(Long modelId) {
		getPageCache().put(MODEL, modelId.toString());
		refreshList();
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
			if (model!=null) {
				Long modelId = model.getLong("id");
				//保存用户使用点
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				modelChanged(modelId);
			}else {
				// Clears the cached id before refreshing, so the filter is not built from the
				// previously selected model.
				this.getPageCache().put(MODEL, null);
				refreshList();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("add".equals(key)) {
			// getModelId returns 0 when neither the cache nor the field holds a model, so 0 here
			// means no model is chosen.
			long modelId = getModelId();
			if (modelId == 0L) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择体系", "BusinessModelListPlugin_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
			openAddPage(null);
		}else if ("delete".equals(key)) {
			BillList list = getControl(BILLLIST);
			Long pkId = (Long) list.getFocusRowPkId();
			if (pkId == null || pkId == 0L) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一行数据", "BusinessModelListPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// Reads the cache directly and relies on a model having been selected before a row can
			// be focused.
			Long modelId = Long.valueOf(getPageCache().get(MODEL));

			// The checks run in this order: member quotes and datasets, then control settings,
			// then analysis report parameters. The first non-empty message stops the delete, and
			// the confirm dialog appears only if all three pass.
			String msg = checkQuote(pkId, modelId);
			if (StringUtils.isNotEmpty(msg)) {
				String infoStr = ResManager.loadResFormat("%1，不允许删除。", "BusinessModelListPlugin_11", "epm-eb-formplugin", new Object[] { msg });
				getView().showTipNotification(infoStr);
				return;
			}
			msg = checkControl(pkId, modelId);
			if (StringUtils.isNotEmpty(msg)) {
				getView().showTipNotification(msg);
				return;
			}
			msg = checkAnalyseReport(pkId,modelId);
			if (StringUtils.isNotEmpty(msg)) {
				getView().showTipNotification(msg);
				return;
			}

			// Deletion is deferred to confirmCallBack; the callback id "delete_comfirm" must match
			// the string tested there exactly.
			getView().showConfirm(
					ResManager.loadKDString("将会删除所选业务模型，是否继续删除？", "BusinessModelListPlugin_3", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
		} else if ("refresh".equals(key)) {
			refreshList();
		}else if("upcube".equals(key)){
            BillList list = getControl(BILLLIST);
            Long pkId = (Long) list.getFocusRowPkId();
            if (pkId == null || pkId == 0L) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一行数据", "BusinessModelListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
			// Needs a focused row, like delete. The confirmation is tagged "upcube_comfirm" for
			// confirmCallBack.
			getView().showConfirm(
					ResManager.loadKDString("同步模型维度关系，执行后将仅允许对业务模型的有效维度组合进行读写处理，请确保有数据的维度组合在维度关系已正确维护。", "BusinessModelListPlugin_13", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("upcube_comfirm", this));
        }else if("upcubelog".equals(key)){
        }
	}

	/**
	 * Collects the ids of analysis report parameters bound to this model and business model, then
	 * asks the quote checker whether any of them is referenced, using the member type taken from
	 * the parameter enum. It returns an empty string when nothing is quoted.
	 */
	private String checkAnalyseReport(Long pkId, Long modelId) {
		String message = "";
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("bizmodel",QCP.equals,pkId);
		DynamicObjectCollection parameters = QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(), "id", new QFilter[]{qFilter});
		Set<Long> paramIds = parameters.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		CheckQuote checkQuote = new CheckQuote(modelId, 0L, paramIds, VariableTypeEnum.Parameter.getRefMemberType());
		QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
		if (quoteCheckResult.isHasQuote()){
			message = ResManager.loadKDString("业务模型被分析报告模板中的参数引用，不可删除。", "BusinessModelListPlugin_17", "epm-eb-formplugin", new Object[0]);
		}
		return message;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		// Only a Yes result deletes; Cancel leaves the data untouched.
		if ("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			delete();
		}
		if ("upcube_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
		}
			// Refreshes the list at once, then refreshes it again from a background task after
			// five seconds, but only if the view has not been destroyed by then. An interrupted
			// sleep is rethrown as a KDBizException that keeps the original exception as its
			// cause.
			if("buildRelationOlap_refresh".equals(key)) {
				BillList list = getControl(BILLLIST);
				list.refresh();
				// 延迟后再次刷新列表（页面未关闭时）
				ThreadPools.executeOnce("buildRelationOlap_refresh", ()->{
					try {
						Thread.sleep(5000);
						FormView view = (FormView) getView();
						boolean destory = view.isDestory();
						if (!destory){
							BillList list1 = getView().getControl(BILLLIST);
							list1.refresh();
						}
					} catch (InterruptedException e) {
						KDBizException kdBizException = new KDBizException(e.getMessage());
						kdBizException.initCause(e);
						throw kdBizException;
					}
				});
			}
	}

	/**
	 * Works on the focused row: it first removes that business model's permission records, then
	 * the business model itself, then the analysis report parameters bound to it. Any exception is
	 * logged and recorded in a failure log, then rethrown with its message only. A failure
	 * therefore skips the refreshList after the try block.
	 */
	private void delete() {
		BillList list = getControl(BILLLIST);
		Long id = (Long) list.getFocusRowPkId();
		try {
			// 删除业务模型体系权限
			MembPermRecordUtil.delPermRecordByBcrAndDim(getModelId(), id, null);
			DeleteServiceHelper.delete("eb_businessmodel", new QFilter[] { new QFilter("id", QCP.equals, id) });

			// Deletes only the parameters whose model and bizmodel both match, which are the same
			// ones checkAnalyseReport inspected.
			DeleteServiceHelper.delete(VariableTypeEnum.Parameter.getMetadata(),
					new QFilter[]{new QFilter("model", QCP.equals, getModelId()),new QFilter("bizmodel", QCP.equals, id)});
			getView().showSuccessNotification(
					ResManager.loadKDString("删除成功", "BusinessModelListPlugin_4", "epm-eb-formplugin", new Object[0]));
			writeSuccessLog(ResManager.loadKDString("删除", "BusinessModelListPlugin_5", "epm-eb-formplugin", new Object[0]), "");
		} catch (Exception e) {
			log.error("delete-error", e);
			writeFailLog(ResManager.loadKDString("删除", "BusinessModelListPlugin_5", "epm-eb-formplugin", new Object[0]), "");
			throw new KDBizException(e.getMessage());
		}
		refreshList();
	}

	/**
	 * Each referencing entity stores the two ids under its own field names ("bussmodel",
	 * "businessmodel", "cardentity.bussmodel"). It returns the first matching entity's message, or
	 * an empty string when none refer to the business model.
	 */
	private String checkControl(Long bizModelId, Long modelId) {

		String message = "";
		// 控制版本设置
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter datasetQf = new QFilter("bussmodel", "=", bizModelId);

		boolean quoteByDataset = QueryServiceHelper.exists("eb_controlversion", new QFilter[] { modelQf, datasetQf });
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“控制版本设置”引用，不可删除", "BusinessModelListPlugin_8", "epm-eb-formplugin",
					new Object[0]);
			return message;
		}
		// 预算控制维度
		modelQf = new QFilter("model", "=", modelId);
		datasetQf = new QFilter("businessmodel", "=", bizModelId);

		quoteByDataset = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[] { modelQf, datasetQf });
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“预算控制维度”引用，不可删除", "BusinessModelListPlugin_9", "epm-eb-formplugin",
					new Object[0]);
			return message;
		}
		// 维度匹配规则
		modelQf = new QFilter("cardentity.model", "=", modelId);
		datasetQf = new QFilter("cardentity.bussmodel", "=", bizModelId);

		quoteByDataset = QueryServiceHelper.exists("eb_adddimmaterule", new QFilter[] { modelQf, datasetQf });
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“维度匹配规则”引用，不可删除", "BusinessModelListPlugin_10", "epm-eb-formplugin",
					new Object[0]);
			return message;
		}

		return message;
	}

	private String checkQuote(Long bizModelId, Long modelId) {

		// The member-quote check comes first, and its own message is returned. The delete branch
		// then wraps that message in the "not allowed to delete" format text.
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(modelId, 0L,bizModelId,MemberTypeEnum.BUSINESS_MODEL));
		if (quote.isHasQuote()) {
			return quote.getMsg();
		}

		String message = "";
		// 数据集
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter datasetQf = new QFilter("businessmodel", "=", bizModelId);

		boolean quoteByDataset = QueryServiceHelper.exists("eb_dataset", new QFilter[] { modelQf, datasetQf });
		if (quoteByDataset) {
			message = ResManager.loadKDString("所选业务模型已被数据集引用", "BusinessModelListPlugin_61", "epm-eb-formplugin", new Object[0]);
			return message;
		}
		return message;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		control.getKey();
	}

	/**
	 * Resets the filter to the current model and clears the selection in both forms before
	 * refreshing. This is called after a model change, a delete, the edit form closing, and the
	 * toolbar refresh.
	 */
	private void refreshList() {
		BillList list = getControl(BILLLIST);
		list.setFilter(getQfilter());
		list.getSelectedRows().clear();
		list.clearSelection();
		list.refresh();
	}

	/*
	 * 打开业务模型编辑页面，id为空时新增
	 */
	private void openAddPage(String id) {
		// An empty id opens the form in add mode; otherwise the id is passed as a custom parameter
		// to edit that record. The cached model id is always passed along.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_addbusinessmodel");
		showParameter.setCustomParam(MODEL, getPageCache().get(MODEL));
		if (StringUtils.isNotEmpty(id)) {
			showParameter.setCustomParam("id", id);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(
				ResManager.loadKDString("业务模型", "BusinessModelListPlugin_7", "epm-eb-formplugin", new Object[0]));
		getView().showForm(showParameter);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		// Only the "name" column opens the editor, for the focused row's primary key.
		String key = hyperLinkClickEvent.getFieldName();
		if ("name".equals(key)) {
			BillList list = getControl(BILLLIST);
			Long id = (Long) list.getFocusRowPkId();
			openAddPage(String.valueOf(id));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if (ADD_CLOSECALLBACK.equals(key)) {
			refreshList();
		}
	}

	@Override
	public Long getModelId() {
		String modelId = getPageCache().get(MODEL);
		if (StringUtils.isEmpty(modelId)) {
			DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
			if (model==null) {
				return 0L;
			}
			modelId = model.getString("id");
			getPageCache().put(MODEL, modelId);
		}
		return Long.valueOf(modelId);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds the model filter every time the list builds its query, so paging and sorting stay
		// limited to the chosen model.
		e.getCustomQFilters().add(getQfilter());
	}

	private QFilter getQfilter() {
		long modelId = getModelId();
		QFilter qModel = new QFilter("model", "=", modelId);
		return qModel;
	}

	@Override
	public void createListDataProvider(final BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider: it loads one page normally, then runs one query for view
		// entries and one for dimension relations over that page's ids, and writes the joined
		// texts into extra columns.
		args.setListDataProvider(new ListDataProvider(){

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection allRows = super.getData(start, limit);
				List<Long> mainIds = new ArrayList<>();
				for (DynamicObject row : allRows) {
					mainIds.add(Long.parseLong(row.getString("id")));
				}
				QFilter qfOrg = new QFilter("id", QCP.in, mainIds.toArray());
				// The query returns one row per view entry, so one business model can appear
				// several times under the same id. For example, entries (Entity, ViewA) and
				// (Account, empty) give dimshow "Entity,Account" and viewshow "ViewA".
				DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel", "id,viewentry.dimension.name,viewentry.view.name", new QFilter[] {qfOrg});

				Map<String, String> showDim = new HashMap<>(16);
				Map<String, String> showView = new HashMap<>(16);

				rows.forEach(row->{

					String entryentityId = row.getString("id");
					String dimName = row.getString("viewentry.dimension.name");
					String viewName = row.getString("viewentry.view.name");

					// View names are appended only when non-empty, while dimension names are
					// appended for every entry row.
					if(StringUtils.isNotEmpty(row.getString("viewentry.view.name"))){
						if(showView.get(entryentityId) != null){
							showView.put(entryentityId, showView.get(entryentityId) + "," + viewName);
						}else{
							showView.put(entryentityId, viewName);
						}
					}
					if(showDim.get(entryentityId) != null){
						showDim.put(entryentityId, showDim.get(entryentityId) + "," + dimName);
					}else{
						showDim.put(entryentityId, dimName);
					}
				});

				//维度关系
				QFilter qFilter = new QFilter("businessmodel.fbasedataid_id",QCP.in,mainIds.toArray());
				DynamicObjectCollection relations = QueryServiceHelper.query("epm_dimensionrelation",
						"id,number,name,businessmodel.fbasedataid_id",
						new QFilter[]{qFilter});
				Map<String,String> showRelation = new HashMap<>(16);
				for(DynamicObject relation:relations){
					String businessmodelId = relation.getString("businessmodel.fbasedataid_id");
					String name = relation.getString("name");
					// merge joins relation names for the same business model with commas; for
					// example, "R1" then "R2" becomes "R1,R2".
					showRelation.merge(businessmodelId,name,(a,b)->a+ "," + b);
				}

				// The three text properties are created once per page and added through the first
				// row's entity type. The later set calls rely on every row of the page sharing
				// that type.
				TextProp dimProp = null;
				TextProp viewProp = null;
				TextProp relationProp = null;

				for (DynamicObject row : allRows) {
					String entryentityId = row.getString("id");
					String dim = showDim.get(entryentityId);
					String view = showView.get(entryentityId);
					String relation = showRelation.get(entryentityId);
					if (dimProp == null) {
						dimProp = new TextProp();
						dimProp.setName("dimshow");
						row.getDataEntityType().getProperties().add(dimProp);
					}
					if (viewProp == null) {
						viewProp = new TextProp();
						viewProp.setName("viewshow");
						row.getDataEntityType().getProperties().add(viewProp);
					}
					if (relationProp == null) {
						relationProp = new TextProp();
						relationProp.setName("relationshow");
						row.getDataEntityType().getProperties().add(relationProp);
					}
					row.set("dimshow", dim);
					row.set("viewshow", view);
					row.set("relationshow", relation);
					// Replaces the stored status number with its display name from the sync status
					// enum.
					String relationstatus  = BusinessRelationSyncStatusEnum.getNameByNumber(row.getString("relationstatus"));
					row.set("relationstatus", relationstatus);
				}
				return allRows;
			}
		});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key) && this.getControl(MODEL) != null) {

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<QFilter>();
			}
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			NewF7Utils.dealSelectRows(showParameter, e);
		}
	}
}
