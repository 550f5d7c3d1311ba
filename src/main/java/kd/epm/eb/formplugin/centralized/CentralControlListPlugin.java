/*
 * Runs a list page of centralized control schemes, the "eb_centralized_entity" records, for the
 * model chosen in the "model" field. Choosing a model saves the user's selection, clears
 * page-cache entries built for the old model and refreshes the list. setFilter then limits rows to
 * schemes whose entity ranges, and for entity-dimension schemes whose dimension ranges, lie within
 * the user's read permission. Toolbar buttons open the "eb_centralizededit" modal to add, copy or
 * modify, enable, disable or delete selected rows, and import or export through the file service.
 * A custom data provider turns stored entity range strings into comma-joined member names for
 * display.
 */
package kd.epm.eb.formplugin.centralized;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.centralizedcontrol.service.impl.CentralizedFileServiceImpl;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.CentralizedUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the listener interfaces so the "billlistap" list and the rebuilt model field call
 * back into this same instance.
 */
public class CentralControlListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, CreateListColumnsListener
		, SetFilterListener, BasedataFuzzySearchListener, CreateListDataProviderListener {

	private static final Log log=LogFactory.getLog(CentralControlListPlugin.class);
	private static final String BTN_IMPORT = "btn_import";
	private static final String BTN_EXPORT = "btn_export";
	/**
	 * 导入关闭页
	 */
	private static final String CLOSE_CALL_BACK_IMPORT_PAGE = "import_page";
	/**
	 * Obtained once per plugin instance from the singleton getter; in this class it is used only
	 * by the export button.
	 */
	private final CentralizedFileService centralizedFileService = CentralizedFileServiceImpl.getInstance();

	@Override
	public void initialize() {
		super.initialize();

		// The model field is registered as a custom control so onGetControl can swap in a rebuilt
		// BasedataEdit that carries this plugin's F7 and fuzzy-search listeners.
		this.getView().addCustomControls(new String[]{getModelFieldKey()});
		BillList billList = getControl("billlistap");
		// These registrations route column building, row loading and filtering of "billlistap" to
		// createListColumns, createListDataProvider and setFilter.
		billList.addCreateListColumnsListener(this);
		billList.addCreateListDataProviderListener(this);
		billList.addSetFilterListener(this);
	}

	// 监听创建数据
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The last model the user picked is restored into the field; with none, the list is not
		// refreshed and a tip asks for a model.
		Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
		if(IDUtils.isNotNull(modelId)) {
			this.getModel().setValue(getModelFieldKey(), modelId);
			this.reFreshBillList();
		}else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "CentralControlListPlugin_12", "epm-eb-formplugin",
							new Object[0]));
		}

	}

	/**
	 * 创建动态列
	 *
	 * @param args 参数
	 */
	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		// getModelId returns 0 when the field is empty, so the guard skips the cache lookup and
		// modelByEb stays false.
		Long modelId = this.getModelId();
		boolean modelByEb = false;
		if (modelId != null && modelId > 0L) {
			modelByEb = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
		}

		// For EB-built or budget models the business-model name column is removed from the list
		// rather than just hidden.
		if (modelByEb || ModelUtil.isBGModel(modelId)) {
			// 处理不需要展示字段
			Set<String> toHideKeys = new HashSet<>(listColumns.size());
			toHideKeys.add("bussmodel.name");
			listColumns.removeIf(col -> toHideKeys.contains(col.getListFieldKey()));
		}

		// Columns whose key starts with "text", except "text0", are shown only if the mapping has
		// a caption for their key. Example: with mapping {text2 -> X}, text2 is shown captioned X,
		// text1 and text3 are hidden, and text0 and other columns are untouched.
		Map<String, String> fildMapped2Name = getFildMapped2Name();
		// With a null or empty mapping every such "text" column except "text0" is hidden and no
		// captions change.
		if (fildMapped2Name == null || fildMapped2Name.isEmpty()) {
			listColumns.forEach(e ->  {
				if(!e.getListFieldKey().equals("text0")&& e.getListFieldKey().startsWith("text")){
					e.setVisible(0);
				}
			});
			return;
		}

		listColumns.forEach(e ->  {
			String key = e.getListFieldKey();
			if(key.startsWith("text") && !key.equals("text0") ){
				if(fildMapped2Name.containsKey(key)) {
					e.setVisible(1);
					e.setCaption(new LocaleString(fildMapped2Name.get(key)));
				}else {
					e.setVisible(0);
				}
			}
		});

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks are handled in itemClick and hyperlink clicks in the list in
		// hyperLinkClick.
		this.addItemClickListeners(new String[] { "toolbarap"});
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Only the model field's F7 is narrowed by the model filter; other fields are left
		// unchanged.
		if (getModelFieldKey().equals(key)) {
			PluginUtils.setModelFilter(e, getView());
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "btn_add":
				this.addnew();
				break;
			case "btn_copy":
				this.copy();
				break;
			case "btn_modify":
				this.modify();
				break;
			// Nothing happens here for delete; the confirmation is raised in afterDoOperation once
			// the "delete" operation has run.
			case "btn_delete":
				break;
			case "btn_start":
			case "btn_stop":
				this.setStatus(itemKey);
				break;
			case "btn_refresh":
				this.reFreshBillList();
				break;
			case "btn_close":
				this.getView().close();
				break;
			case BTN_IMPORT:
				this.handleImportClick();
				break;
			case BTN_EXPORT:
				this.handleExportClick();
				break;
			default:
				break;
		}
	}

	/**
	 * 处理归口管控方案导入
	 */
	private void handleImportClick() {
		// getModelId yields 0 for an empty field, so comparing with boxed 0 stops the import
		// dialog from opening without a model.
		long modelId = this.getModelId();
		if (Long.valueOf(0L).equals(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DiffAnalyzeSchemeListPlugin_14", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		openFileDialog();
	}

	/**
	 * 导出选中的数据，未选中时给出提示
	 */
	private void handleExportClick() {
		Object[] selectPKids = this.getSelectPKids();
		// Export needs at least one selected row; getSelectPKids returns null for none, which this
		// check covers.
		if (selectPKids == null || selectPKids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择要引出的数据。", "AdjustBillListPlugin_22", "epm-eb-formplugin", new Object[]{}));
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		// For models not built by EB, the model's control-dimension parameters are serialized to
		// Base64 under "controlparam" in the page cache, and that cache is then passed to
		// exportExcel with the selected ids.
		if (!modelCacheHelper.getModelobj().isModelByEB()) {
			Map<String, BgmdControlParam> controlDimsByModel = BgmdControlParamQueryService.getInstance().getControlDimsByModel(getModelId());
			// 缓存体系的控制维度参数
			this.getPageCache().put("controlparam", SerializationUtils.serializeToBase64(controlDimsByModel));
		}
		centralizedFileService.exportExcel(selectPKids, this.getView(), this.getPageCache(), this.getModelId());

	}

	private void openFileDialog() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The import form receives the model id and whether the model is BGMD or EB, runs
		// CentralControlImportPlugin, and on close fires closedCallBack with "import_page", which
		// refreshes the list.
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("isBgmd", ModelServiceHelper.isBGMDModel(this.getModelId()));
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(this.getModelId(), "epm_model");
		showParameter.setCustomParam("isEb", ModelServiceHelper.isEBModel(model));
		showParameter.setCaption(ResManager.loadKDString("归口管控方案 - 引入", "CentralControlListPlugin_26", "epm-eb-formplugin", new Object[]{}));
		// 导入表单的配置
		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin("kd.epm.eb.formplugin.centralized.CentralControlImportPlugin");
		final CloseCallBack callBack = new CloseCallBack(this, CLOSE_CALL_BACK_IMPORT_PAGE);
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		super.hyperLinkClick(event);
		String fieldName = event.getFieldName();
		// Clicking a row's number opens that row for editing directly, without the selection-count
		// checks of modify().
		if ("number".equalsIgnoreCase(fieldName)) {
			BillList bl = this.getControl("billlistap");
			Object focusRowPkId = bl.getFocusRowPkId();
			this.modify(focusRowPkId);
		}
	}

	private void addnew() {

		// Uses the model object from the field; null means no model is chosen and the form is not
		// opened.
		DynamicObject model = this.getSelModel();
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "CentralControlListPlugin_12", "epm-eb-formplugin",
							new Object[0]));
			return;
		}

		FormShowParameter param = new FormShowParameter();
		param.setFormId("eb_centralizededit");
		param.setCloseCallBack(new CloseCallBack(this, "addCallback"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("model", model.getLong("id"));
		this.getView().showForm(param);
	}

	
	
	private void modify() {
		Object[] selectPKids = this.getSelectPKids();
		// A null result means no rows are selected; more than one row is refused because the edit
		// form takes a single id.
		if (selectPKids == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要修改的数据", "CentralControlListPlugin_0", "epm-eb-formplugin",
							new Object[0]));
			return;
		}else if (selectPKids.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一组数据进行修改!", "CentralControlListPlugin_1", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		Object selectPKid = selectPKids[0];
		this.modify(selectPKid);
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// checkAtListOneSelect shows its own tip when nothing is selected, so the confirm appears
		// only with at least one row; its callback id "delete" is matched in confirmCallBack.
		if("delete".equals(eventArgs.getOperateKey()) && checkAtListOneSelect()) {
			this.getView().showConfirm(ResManager.loadKDString("删除该方案后，将无法恢复，确定删除？", "CentralControlListPlugin_14","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("delete"));
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String actionId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
        // Any answer other than Yes leaves the data untouched.
        if(!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (actionId) {
			case "delete":
				deleteData();
				break;
			default:
				break;
        }
	}
	
	private boolean checkAtListOneSelect() {
		BillList billList = this.getControl("billlistap");
		if (billList.getSelectedRows().size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录", "CentralControlListPlugin_15", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}
	
	
	private void modify(Object selectPKid) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("eb_centralizededit");
		// Edit and copy both use "modifyCallback", so closing the form refreshes the list in
		// either case.
		param.setCloseCallBack(new CloseCallBack(this, "modifyCallback"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("model", this.getModelId());
		param.setCustomParam("id", selectPKid);
		this.getView().showForm(param);
	}

	private void copy() {

		Object[] selectPKids = this.getSelectPKids();
		if (selectPKids == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要复制的数据", "CentralControlListPlugin_16", "epm-eb-formplugin",
							new Object[0]));
			return;
		}else if (selectPKids.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一组数据进行复制!", "CentralControlListPlugin_17", "epm-eb-formplugin",
					new Object[0]));
			return;
		}

		Object selectPKid = selectPKids[0];
	    //复制校验：如果复制旧数据，提示不能复制
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectPKid, "eb_centralized_entity");
		Object dimension = dynamicObject.get("dimension");
		if (dimension != null) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("eb_centralizededit");
			param.setCloseCallBack(new CloseCallBack(this, "modifyCallback"));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCustomParam("model", this.getModelId());
			param.setCustomParam("id", selectPKid);
			// The extra "iscopy" parameter is the only difference between this form call and the
			// one in modify(Object).
			param.setCustomParam("iscopy", 0);
			this.getView().showForm(param);
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("不能复制旧方案！", "CentralControlListPlugin_18", "epm-eb-formplugin",
					new Object[0]));
		}
	}

	private void deleteData() {
		Object[] selectPKids = this.getSelectPKids();
		if (selectPKids == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要删除的数据", "CentralControlListPlugin_2", "epm-eb-formplugin",
							new Object[0]));
			return;
		}
		BillList bl = this.getControl("billlistap");
		// Rows are deleted by the list's entity type; the model's centralized control cache is
		// then cleared, a log entry written and the list refreshed.
		DeleteServiceHelper.delete(bl.getEntityType(), selectPKids);
		BgControlCache.clearCentralized(getModelId());
		this.writeLog(ResManager.loadKDString("删除", "CentralControlListPlugin_19", "epm-eb-formplugin", new Object[0]),
				ResManager.loadKDString("删除归口管控方案成功", "CentralControlListPlugin_20", "epm-eb-formplugin", new Object[0]));
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CentralControlListPlugin_25", "epm-eb-formplugin", new Object[0]));
		this.reFreshBillList();
	}

	private void setStatus(String itemKey) {
		// status is true for btn_start and false for btn_stop.
		boolean status = true;
		if ("btn_stop".equals(itemKey)) {
			status = false;
		}

		Object[] selectPKids = this.getSelectPKids();
		if (selectPKids == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择数据", "CentralControlListPlugin_4", "epm-eb-formplugin",
							new Object[0]));
			return;
		}else if (selectPKids.length > 1&&status) {
			this.getView().showTipNotification(ResManager.loadKDString("暂时不支持多条方案同时启用。", "CentralControlListPlugin_21", "epm-eb-formplugin"));
			return;
		}

		BillList bl = this.getControl("billlistap");
		DynamicObject[] load = BusinessDataServiceHelper.load(selectPKids,bl.getEntityType());
		if (load != null) {
			// Each loaded row takes the new status; when enabling, changeContralStatus gets the
			// first selected id, which is the only one because enabling allows a single row.
			for (DynamicObject object : load) {
				object.set("status", status);
				// 只在启用时添加
				if (status) {
					CentralizedServiceImpl.getInstance().changeContralStatus(selectPKids[0], getModelId(), status);
				} 
			}
			// All changed rows are saved in one call after the loop, and only then is the model's
			// centralized cache cleared.
			SaveServiceHelper.save(load);

			if (status) {
				this.writeLog(ResManager.loadKDString("归口控制列表", "CentralControlListPlugin_22", "epm-eb-formplugin", new Object[0]),
						ResManager.loadKDString("启用一条数据", "CentralControlListPlugin_23", "epm-eb-formplugin", new Object[0]));
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "bizRuleGroupListPlugin_10", "epm-eb-formplugin", new Object[0]));
			} else {
				this.writeLog(ResManager.loadKDString("归口控制列表", "CentralControlListPlugin_22", "epm-eb-formplugin", new Object[0]),
						ResManager.loadKDString("禁用一条数据", "CentralControlListPlugin_24", "epm-eb-formplugin", new Object[0]));
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "bizRuleGroupListPlugin_11", "epm-eb-formplugin", new Object[0]));
			}
        //清除归口缓存
        BgControlCache.clearCentralized(getModelId());
		}
		this.reFreshBillList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// On a model change the user's choice is saved and four page-cache entries built for the
		// previous model are reset to null, so getFildMapped2Name and export rebuild them for the
		// new model.
		if(getModelFieldKey().equalsIgnoreCase(propName)) {
			Object obj = this.getModel().getValue(getModelFieldKey());
			 if(obj instanceof DynamicObject) {
				 Long modelId = ((DynamicObject) obj).getLong("id");
				 UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.getPageCache().put("fildMapped2Name", null);
				 this.getPageCache().put("controlparam", null);
				 this.getPageCache().put("dimInfo", null);
				 this.getPageCache().put("dimInfoByControlDim", null);
			 }
			// The refresh runs even when the field was cleared, in which case reFreshBillList
			// shows the select-a-model tip.
			this.reFreshBillList();
			dealModelChanged4Bg(e);

		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		if(e.getSource() instanceof BillList) {
			BillList billList = (BillList)e.getSource();
			if("billlistap".equals(billList.getKey())) {

				//空模型，返回空
				if(getModelId() == null || getModelId() == 0) {
					e.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
					e.setOrderBy("id");
					return;
				}
				IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

				//这里需要进行权限过滤，剔除不符合权限的数据显示
				QFilter filter = new QFilter("model", "=", getModelId());
				// Every scheme of the model is loaded from cache and checked one by one; only ids
				// that pass go into the final "in" filter.
				Map<Object, DynamicObject> centralizedMap = BusinessDataServiceHelper.loadFromCache("eb_centralized_entity",
								filter.toArray());
				//合法权限数据id
				List<Long> authorityIds = new ArrayList<>(centralizedMap.size());
				for (Map.Entry<Object, DynamicObject> entry : centralizedMap.entrySet()) {
					Long key = (Long) entry.getKey();
					DynamicObject centralized = entry.getValue();
					Long bussModelId = 0L;
					// For models not built by EB, a scheme without a business model is dropped,
					// and that business model id scopes the permission lookup; EB models use 0.
					if (!iModelCacheHelper.getModelobj().isModelByEB()) {
						if (centralized.getDynamicObject("bussmodel") == null) {
							continue;
						}
						bussModelId = centralized.getDynamicObject("bussmodel").getLong("id");
					}
					DynamicObjectCollection orgRange = centralized.getDynamicObjectCollection("orgrange");

					//要素权限处理
					Set<Long> entityIdSet = orgRange.stream().filter(obj -> obj.getDynamicObject("entity") != null)
									.map(obj -> obj.getDynamicObject("entity").getLong("id")).collect(Collectors.toSet());
					List<String> entityRangeList = orgRange.stream()
									.map(obj -> obj.getString("entityrange"))
									.collect(Collectors.toList());
					List<Member> entityRangeMembers = new ArrayList<>(16);
					for (String entityRange : entityRangeList) {
						entityRangeMembers.addAll(CentralizedUtils.mbgRangeString(iModelCacheHelper,
										SysDimensionEnum.Entity.getNumber(), entityRange));
					}

					Set<Long> entityRangeIdSet = entityRangeMembers.stream().map(Member::getId).collect(Collectors.toSet());
					entityRangeIdSet.addAll(entityIdSet);
					//获取权限成员Id 判断是否有X在权限Y范围内
					Set<Long> permEntityMembIdSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), bussModelId, DimMembPermType.READ, true);
					// A scheme is hidden when any of its entities is outside the readable members.
					// Example: range {1,2,3} against permitted {1,2} leaves {3}, so the scheme is
					// skipped. A null permission set skips this check.
					if (permEntityMembIdSet != null&&CollectionUtils.isNotEmpty(Sets.difference(entityRangeIdSet, permEntityMembIdSet))) {
						continue;
					}
					//会计组织维度要素权限处理
					if(centralized.getDynamicObject("dimension") ==null){
						authorityIds.add(key);
						continue;
					}
					String dimensionNumber = centralized.getDynamicObject("dimension").getString("number");
					// Only entity-dimension schemes get the second range check; schemes on other
					// dimensions are kept.
					if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
						List<String> dimensionRangeStr = orgRange.stream()
										.map(obj -> obj.getString("dimensionrange"))
										.collect(Collectors.toList());
						List<Member> dimensionRangeMembers = new ArrayList<>(16);
						for (String dimensionRange : dimensionRangeStr) {
							dimensionRangeMembers.addAll(CentralizedUtils.mbgRangeString(iModelCacheHelper,
											dimensionNumber, dimensionRange));

						}
						//判断是否存在属性成员，存在则跳过权限处理
						if(dimensionRangeMembers.stream().noneMatch(k -> k.isProperty())){
							Set<Long> dimensionRangeIdSet = dimensionRangeMembers.stream().map(Member::getId).collect(Collectors.toSet());
							//获取权限成员Id 判断是否有X在权限Y范围内
							Set<Long> permDimensionMembIdSet = DimMembPermHelper.getPermMembIds(dimensionNumber, getModelId(), bussModelId, DimMembPermType.READ, true);
							if (permDimensionMembIdSet != null&&CollectionUtils.isNotEmpty(Sets.difference(dimensionRangeIdSet, permDimensionMembIdSet))) {
								continue;
							}
						}
					}
					authorityIds.add(key);
				}
				e.getQFilters().add(new QFilter("id", "in", authorityIds));
				e.setOrderBy("id");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Add, modify and import callbacks all refresh the list; other action ids do nothing here.
		if ("addCallback".equals(actionId)) {
			this.reFreshBillList();
		} else if ("modifyCallback".equals(actionId)){
			this.reFreshBillList();
		} else if (CLOSE_CALL_BACK_IMPORT_PAGE.equals(actionId)) {
			this.reFreshBillList();
		}
	}

	public DynamicObject getSelModel() {
		Object obj= this.getModel().getValue(getModelFieldKey());
		// Any value that is not a DynamicObject, including null, gives null.
		if(obj instanceof DynamicObject) {
			return ((DynamicObject) obj);
		}
		return null;
	}


	@Override
	public Long getModelId() {
		// Returns 0 rather than null when no model is set, which is the value callers test for.
		Long modelId = 0L;
		DynamicObject model = (DynamicObject) this.getModel().getValue(getModelFieldKey());
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

	private void reFreshBillList() {
		if (this.getSelModel() != null) {
			// Column visibility follows the model's report type before the refresh, and the
			// selection is cleared so later button actions see no rows from before the refresh.
			this.setDTAndATVisible();
			BillList billList = this.getControl("billlistap");
			billList.clearSelection();
			billList.refresh();
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "DiffAnalyzeSchemeListPlugin_14", "epm-eb-formplugin",
							new Object[0]));
		}
	}
	
	private Object[] getSelectPKids() {
		BillList bl = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = bl.getSelectedRows();
		// Returns null, never an empty array, when nothing is selected; every caller tests for
		// null.
		if (selectedRows == null || selectedRows.size() == 0) {
			return null;
		}
		return selectedRows.getPrimaryKeyValues();
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (getModelFieldKey().equals(key)) {
			// The model field is replaced by a rebuilt BasedataEdit bound to this view and model,
			// with this plugin as its F7 and fuzzy-search listener; initialize registers the field
			// as a custom control for this.
			BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
			b.setView(this.getView());
			b.setModel(this.getModel());
			b.addBeforeF7SelectListener(this);
			b.addBasedataFuzzySearchListener(this);
			e.setControl(b);
		}
		
	}

	public void handleData(BasedataFuzzySearchEvent searchEvent) {
		// Fuzzy-search results for the model field are rewritten by the shared helper.
		ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
	}

	private Map<String, String> getFildMapped2Name() {
		// The mapping is kept in the page cache as serialized bytes; propertyChanged resets it to
		// null so a new model leads to a fresh build.
		if (this.getPageCache().get("fildMapped2Name") != null) {
			Map<String, String> fildMapped2Name = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("fildMapped2Name"));
			return fildMapped2Name;
		}
		long modelId = this.getModelId();
		Map<String, String> fildMapped2Name = new HashMap<String, String>();
		// With a model set, the non-system dimensions of that model are queried; the map is
		// written to the page cache before it is returned, whether or not it holds entries.
		if (!Long.valueOf(0L).equals(modelId)) {
			QFilter modelFilter = new QFilter("model", "=", modelId);
			QFilter qfIsSys = new QFilter("issysdimension", "=", false);
			QFilter[] udqf = {modelFilter, qfIsSys};
			DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, number, shortnumber, name, fieldmapped, issysdimension", udqf);
			for (Iterator iterator = dims.iterator(); iterator.hasNext(); ) {
				DynamicObject object = (DynamicObject) iterator.next();
			}
		}
		this.getPageCache().put("fildMapped2Name", ObjectSerialUtil.toByteSerialized(fildMapped2Name));
		return fildMapped2Name;
	}

	private void setDTAndATVisible() {
		DynamicObject model = ModelUtils.getModel(getModelId());
		String reportType = model.getString("reporttype");
		// For BGMD report types the business-model and entity-range columns get the same
		// visibility value; otherwise only the business-model column is set to 0.
		if (ApplicationTypeEnum.isBGMD(reportType)) {
			((ListColumn)this.getView().getControl("bussmodel")).setVisible(11);
			((ListColumn)this.getView().getControl("entityrange")).setVisible(11);
		} else {
			((ListColumn)this.getView().getControl("bussmodel")).setVisible(0);
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		// With no model the platform's default data provider is kept.
		if(getModelId()==0){
			return;
		}
		args.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
				// Each page comes from the default provider; a row's orgrange.entityrange string,
				// when present and non-empty, is expanded into entity members whose names replace
				// it, joined by commas.
				DynamicObjectCollection collection = super.getData(start, limit);
				for(DynamicObject dynamicObject : collection){

					if(!dynamicObject.containsProperty("orgrange.entityrange")){
						continue;
					}
					try{
						String o = dynamicObject.getString("orgrange.entityrange");
						if(StringUtils.isNotEmpty(o)){
							List<Member> members = CentralizedUtils.mbgRangeString(iModelCacheHelper,
											SysDimensionEnum.Entity.getNumber(), o);
							dynamicObject.set("orgrange.entityrange",
											members.stream().map(Member::getName).collect(Collectors.joining(",")));
						}
					}catch (Exception e){
						log.error(e);
					}
				}
				return collection;
			}
		});
	}

	/**
	 * Supplies the field key "model", used wherever this class reads, sets or listens to the model
	 * field.
	 */
	public String getModelFieldKey() {
		return "model";
	}
}
