/*
 * Form plugin for a warning-recipient mapping bill whose entry rows each pair one organization
 * with a set of recipient persons and an enabled status. The header model and business model come
 * from the show parameters on create, and the header org type decides per-row defaults and which
 * row fields are visible or editable. Changing the org type while rows exist goes through a
 * confirm dialog; the page cache flag "noCheckOrgType" carries state between
 * beforePropertyChanged, propertyChanged and confirmCallBack. Import opens a modal page whose
 * returned list is merged into the entry, export writes rows to an Excel template, and save
 * validates the rows first.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ControlWarningRecipientMappingPojo;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 预警接收人映射
 */
public class ControlWarningRecipientMappingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,
		ClickListener, RowClickEventListener {

	/**
	 * Header field; its values "0", "1" and "2" drive the bgorgview visibility, the default row
	 * org type item and whether that item is editable per row.
	 */
	private static final String ORG_TYPE = "orgtype";

	/**
	 * 组织类型项
	 */
	private static final String ORG_TYPE_ITEM = "orgtypeitem";
	/**
	 * 实体视图
	 */
	private static final String BG_ORG_VIEW = "bgorgview";
	/**
	 * 组织
	 */
	private static final String ORG = "org";
	/**
	 * 预警接收人
	 */
	private static final String PERSON = "person";

	private static final String STATUS = "status";
	private static final String IMPORT = "import";

	private static final String EXPORT = "export";


	/**
	 * orgtypeitem value for rows whose organization is an administrative org; such rows have no
	 * view.
	 */
	private static final String BOS_ADMIN_ORG = "bos_adminorg";

	/**
	 * orgtypeitem value for rows whose organization is an Entity dimension member; only these rows
	 * need and allow a bgorgview.
	 */
	private static final String EPM_ENTITY_MEMBER_TREE = "epm_entitymembertree";

	/**
	 * 缓存编报组织视图
	 */
	private static final String CACHE_BG_ORG_VIEW = "cache_bgorgview";

	@Override
	public void initialize() {
		super.initialize();
		this.getView().addCustomControls(new String[] { "model" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both F7 fields go through beforeF7Select so the org picker and the view list can be
		// narrowed to the current model.
		this.addF7SelectListener(this, new String[] { ORG, BG_ORG_VIEW });
		this.addClickListeners(new String[] { IMPORT, EXPORT,"viewbailorg" });
		// 注册主界面事件
		this.addItemClickListeners(new String[] { "advcontoolbarap1" });
		this.addItemClickListeners("toolbarap","viewbailorg");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The cached view is read later by afterAddRow, so it must be stored before any row is
		// added.
		this.setBgOrgViewCache();
		// 初始化后，根据组织类型控制组织相关字段是否可用
		if ("2".equals(this.getModel().getValue(ORG_TYPE))) {
			this.enableOrgItem(true);
		} else {
			this.enableOrgItem(false);
		}
	}

	/**
	 * 设置缓存的模型默认视图
	 */
	private void setBgOrgViewCache() {
		// For a multi-dimension model the default view is the first Entity-dimension entry of the
		// business model's view list. If none matches, Optional.get throws NoSuchElementException.
		// Otherwise the model cache's base view on the Entity dimension is used, stored as a
		// string.
		if (CommonUtils.isBgmdModel(this.getModelId())) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPageF7Id("businessmodel"), "eb_businessmodel");
			Stream<String> viewIds = dynamicObject.getDynamicObjectCollection("viewentry").stream()
					.filter(k -> SysDimensionEnum.Entity.getNumber().equals(k.getString("dimension.number")))
					.map(k -> k.getString("view.id"));
			this.getPageCache().put(CACHE_BG_ORG_VIEW, viewIds.findFirst().get());
		} else {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			Long baseViewIdOnDim = modelCacheHelper.getBaseViewIdOnDim(SysDimensionEnum.Entity.getNumber());
			this.getPageCache().put(CACHE_BG_ORG_VIEW, IDUtils.toString(baseViewIdOnDim));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 默认带出体系
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (IDUtils.isNotNull(modelId) && QueryServiceHelper.exists("epm_model", modelId)) {
			this.getModel().setValue("model", modelId);
			if (CommonUtils.isBgmdModel(modelId)) {
				// 多维度管理模型的场景
				Object businessModelId = this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
				this.getModel().setValue("businessmodel", IDUtils.toLong(businessModelId));
			} else if (CommonUtils.isBgModel(modelId)) {
				// A plain budget model is expected to have a single business model, found by model
				// id.
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id",
						QFBuilder.newQFilter().add("model.id", "=", modelId).toArray());
				this.getModel().setValue("businessmodel", dynamicObject.getLong("id"));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
					"ControlWarningRecipientMappingPlugin_14", "epm-eb-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String name = e.getProperty().getName();
		if (ORG_TYPE.equals(name)) {
			/**
			 * 1、要判断分录表是否有数据，无数据无需清除
			 * 2、通过修改组织类型触发改动，这种情况也忽略
			 */
			if (this.getModel().getEntryRowCount("entryentity") > 0
					&& !"1".equals(this.getPageCache().get("noCheckOrgType"))) {
				// 清空编报组织数据
				String callId = "switchOrgType&" + e.getChangeSet()[0].getOldValue();
				// Removing the flag leaves it null, so propertyChanged still applies the
				// visibility at once while the dialog is open.
				this.getPageCache().remove("noCheckOrgType");
				this.getView().showConfirm(ResManager.loadKDString("切换组织类型会清除组织与人员映射数据，是否继续?",
						"ControlWarningRecipientMappingPlugin_18", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callId, this));
			} else {
				this.getPageCache().put("noCheckOrgType", "2");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		// 切换组织类型时，有分录数据的情况下需要弹框是否继续提示
		case ORG_TYPE:
			// A null or "2" flag means the change should take effect; after a Cancel restore the
			// flag is "2" again, so the restored old value resets the visibility.
			if (this.getPageCache().get("noCheckOrgType") == null
					|| "2".equals(this.getPageCache().get("noCheckOrgType"))) {
				// 第一次设置动作不影响；忽略后获取的组织类型是原来的值；继续后获取的是新设置的值
				Object newValue = e.getChangeSet()[0].getNewValue();
				// Values "0" and "2" show the view column and "1" hides it; any other value leaves
				// the visibility unchanged.
				if ("0".equals(newValue)) {
					this.getView().setVisible(true, new String[] { BG_ORG_VIEW });
				} else if ("1".equals(newValue)) {
					this.getView().setVisible(false, new String[] { BG_ORG_VIEW });
				} else if ("2".equals(newValue)) {
					this.getView().setVisible(true, new String[] { BG_ORG_VIEW });
				}
				this.getPageCache().remove("noCheckOrgType");
			}
			break;
		// 行变化时，是否需要启用编报组织控制：如果是预算组织需要启用，否则不启用
		case ORG_TYPE_ITEM:
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			// The view cell is editable only for Entity-member rows; switching a row to an admin
			// org also clears its view, since admin orgs have no view.
			this.getView().setEnable(EPM_ENTITY_MEMBER_TREE.equals(e.getChangeSet()[0].getNewValue()), rowIndex,
					new String[] { BG_ORG_VIEW });
			if (BOS_ADMIN_ORG.equals(e.getChangeSet()[0].getNewValue())) {
				this.getModel().setValue(BG_ORG_VIEW, null, e.getChangeSet()[0].getRowIndex());
			}
			break;
		// 重新选择编报组织，要把对应的预算组织清空
		case BG_ORG_VIEW:
			// An org is picked within a view (beforeF7Select passes the view id), so a new view
			// makes the old org stale.
			this.getModel().setValue(ORG, null, e.getChangeSet()[0].getRowIndex());
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
		// 导入
		case IMPORT:
			// The import page returns a list of mapping objects; a null return, for example when
			// it is closed without data, leaves the entry untouched.
			List<ControlWarningRecipientMappingPojo> mapObjList = (List<ControlWarningRecipientMappingPojo>) e
					.getReturnData();
			if (mapObjList != null) {
				this.refreshDataEntity(mapObjList);
			}
			break;
		}
	}

	/**
	 * 弹框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Yes clears all rows for the new org type. Cancel takes the old type from the text after
		// "&" in the callback id and sets the flag "1" so that setting the old type back does not
		// raise the dialog again.
		if (messageBoxClosedEvent.getCallBackId().startsWith("switchOrgType")) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getModel().deleteEntryData("entryentity");
			} else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
				String oldType = messageBoxClosedEvent.getCallBackId().split("&")[1];
				this.getPageCache().put("noCheckOrgType", "1");
				this.getModel().setValue("orgtype", oldType);
			}
		}
	}

	/**
	 * 启用分录组织类型控制
	 * 
	 * @param enbale
	 */
	private void enableOrgItem(Boolean enbale) {
		// Runs over the current rows only, so it must be called again after rows are loaded or
		// imported.
		for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
			this.getView().setEnable(enbale, i, new String[] { ORG_TYPE_ITEM });
			this.getView().setEnable(EPM_ENTITY_MEMBER_TREE.equals(this.getModel()
					.getEntryRowEntity("entryentity", i).getString(ORG_TYPE_ITEM)), i, new String[] { BG_ORG_VIEW });
		}
	}

	private void exportExcel() {
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// An empty entry gives a tip instead of an empty file.
		if (rowCount == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("接收人映射无数据可引出",
					"ControlWarningRecipientMappingPlugin_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		BgExcelWriter excelWriter = BgExcelWriter.getInstance()
				.readTemplateByClasspath("controlwarning/controlwarningrecipientmapping.xlsx");
		// Data rows are written from position (2, 0) of the template onward.
		excelWriter.setStarPosition(2, 0);
		CellStyle cellStyle = POIUtils.get().getTextCellStyle(excelWriter.getWorkbook());
		// Selected rows are exported in selection order; with no selection every row is exported.
		if (selectRows != null && selectRows.length > 0) {
			createRows(selectRows, excelWriter, cellStyle);
		} else {
			createRows(rowCount, excelWriter, cellStyle);
		}
		// The %1 placeholder takes the current date as yyyyMMdd; the download is pushed to the
		// client as a "download" action.
		String fileName = ResManager.loadResFormat("接收人映射清单_%1.xlsx",
				"ControlWarningRecipientMappingPlugin_4", "epm-eb-formplugin",
				new Object[] { DateFormatUtils.format(new Date(), "yyyyMMdd") });
		String url = excelWriter.getDownloadUrl(fileName);
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
	}

	private void createRows(int[] selectRows, BgExcelWriter excelWriter, CellStyle cellStyle) {
		// 创建行
		for (int selectRow : selectRows) {
			createRow(excelWriter, selectRow, cellStyle);
		}
	}

	/**
	 * Writes one sheet row with columns in this order: org type label, view name, view number, org
	 * name, org number, person names, person numbers and status label. A missing org leaves its
	 * two columns as empty strings.
	 */
	private void createRow(BgExcelWriter excelWriter, int selectRow, CellStyle cellStyle) {
		DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", selectRow);
		String orgName = "", orgNumber = "";
		String orgType = EPM_ENTITY_MEMBER_TREE.equals(entryData.getString(ORG_TYPE_ITEM))
				? ResManager.loadKDString("预算组织", "ControlWarningRecipientMappingPlugin_15",
						"epm-eb-formplugin", new Object[0])
				: ResManager.loadKDString("行政组织", "ControlWarningRecipientMappingPlugin_16",
						"epm-eb-formplugin", new Object[0]);
		DynamicObject orgObj = entryData.getDynamicObject(ORG);
		if (orgObj != null) {
			orgName = orgObj.getString("name");
			orgNumber = orgObj.getString("number");
		}
		List<String> personNames = new ArrayList<>(16);
		List<String> personNumbers = new ArrayList<>(16);

		DynamicObjectCollection person = entryData.getDynamicObjectCollection(PERSON);
		if (person != null && !person.isEmpty()) {
			for (DynamicObject dynamicObject : person) {
				// Each element of the multi-value person field holds the actual person under
				// fbasedataid; elements without one are skipped.
				DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
				if (baseData != null) {
					personNames.add(baseData.getString("name"));
					personNumbers.add(baseData.getString("number"));
				}
			}
		}
		boolean status = entryData.getBoolean(STATUS);
		String statusStr;
		if (status) {
			statusStr = ResManager.loadKDString("启用", "ControlWarningRecipientMappingPlugin_6",
					"epm-eb-formplugin", new Object[0]);
		} else {
			statusStr = ResManager.loadKDString("禁用", "ControlWarningRecipientMappingPlugin_7",
					"epm-eb-formplugin", new Object[0]);
		}

		// Names and numbers are joined in the same order, e.g. three persons A, B and C give
		// "A,B,C" and their numbers give the matching list.
		String personNamesStr = StringUtils.join(personNames, ",");
		String personNumberStr = StringUtils.join(personNumbers, ",");

		// 截取处理
		int maxTextLength = SpreadsheetVersion.EXCEL2007.getMaxTextLength();
		personNamesStr = BgControlUtils.subCellString(personNamesStr, maxTextLength);
		personNumberStr = BgControlUtils.subCellString(personNumberStr, maxTextLength);

		excelWriter.createRow(cellStyle, new Object[] { orgType, entryData.getString("bgorgview.name"),
				entryData.getString("bgorgview.number"), orgName, orgNumber, personNamesStr, personNumberStr,
				statusStr });
	}

	private void createRows(int rowCount, BgExcelWriter excelWriter, CellStyle cellStyle) {

		for (int i = 0; i < rowCount; i++) {
			createRow(excelWriter, i, cellStyle);
		}
	}

	/**
	 * 刷新数据实体
	 * 
	 * @param mapObjList
	 */
	private void refreshDataEntity(List<ControlWarningRecipientMappingPojo> mapObjList) {
		// Rows are written between beginInit and endInit so that the setValue calls below load
		// data without running the propertyChanged logic, which would otherwise clear the org
		// after setting the view.
		this.getModel().beginInit();
		IDataModel dataModel = this.getModel();

		DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
		// step 1 同步修改
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject row = entryEntity.get(i);
				DynamicObject orgObj = row.getDynamicObject(ORG);
				if (orgObj != null) {
					// 查询出来编号一样修改
					Iterator<ControlWarningRecipientMappingPojo> iterator = mapObjList.iterator();
					while (iterator.hasNext()) {
						ControlWarningRecipientMappingPojo obj = iterator.next();
						if (obj.getOrg().equals(orgObj.getLong("id"))) {
							if (CollectionUtils.isNotEmpty(obj.getPersons())) {
								Long[] personIds = obj.getPersons().toArray(new Long[0]);
								dataModel.setValue(PERSON, personIds, i);
							}
							dataModel.setValue(STATUS, obj.getStatus(), i);
							// 修改后直接删除，只处理第一条匹配数据
							iterator.remove();
							break;
						}
					}
				}
			}
		}
		// step 2 剩下的新增
		for (ControlWarningRecipientMappingPojo obj : mapObjList) {
			int newRowIndex = this.getModel().createNewEntryRow("entryentity");
			dataModel.setValue(ORG_TYPE_ITEM, obj.getOrgTypeItem(), newRowIndex);
			dataModel.setValue(BG_ORG_VIEW, obj.getBgOrgView(), newRowIndex);
			dataModel.setValue(ORG, obj.getOrg(), newRowIndex);
			if (CollectionUtils.isNotEmpty(obj.getPersons())) {
				Long[] personIds = obj.getPersons().toArray(new Long[0]);
				dataModel.setValue(PERSON, personIds, newRowIndex);
			}
			dataModel.setValue(STATUS, obj.getStatus(), newRowIndex);
		}
		this.getModel().endInit();
		// 更新视图
		this.getView().updateView("entryentity");

		if ("2".equals(this.getModel().getValue(ORG_TYPE))) {
			this.enableOrgItem(true);
		} else {
			this.enableOrgItem(false);
		}

	}

	/**
	 * 选择F7时，动态考虑不同的组织视图
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (e.getSource() instanceof BasedataEdit) {
			BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
			String key = basedataEdit.getKey();
			// The org type item is read from the current entry row and decides the picker:
			// Entity-member rows get the dimension member F7, and admin-org rows keep the field's
			// default F7.
			String formId = this.getModel().getValue(ORG_TYPE_ITEM).toString();
			if (ORG.equals(key) && EPM_ENTITY_MEMBER_TREE.equals(formId)) {
				Long modelId = this.getModelId();

				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
						NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
						ListSelectedRow.class.getName());
				// For a multi-dimension model the business model is passed on so the member list
				// matches it.
				if (CommonUtils.isBgmdModel(this.getModelId())) {
					f7Param.setBusModelId(this.getPageF7Id("businessmodel"));
				}
				Set<Long> selectIds = new HashSet<>(16);
				EntryGrid entryEntity = (EntryGrid) this.getView().getControl("entryentity");
				int[] selectRows = entryEntity.getSelectRows();
				// 选择组织前，要先选择编报组织
				if (this.getModel().getValue(BG_ORG_VIEW, selectRows[0]) == null) {
					throw new KDBizException(ResManager.loadKDString("请先选择视图",
							"ControlWarningRecipientMappingPlugin_19", "epm-eb-formplugin", new Object[0]));
				}
				DynamicObject view = (DynamicObject) this.getModel().getValue(BG_ORG_VIEW);
				if (view != null) {
					f7Param.setViewId(view.getLong("id"));
				}

				// The row's current org is preselected in the F7, which opens with read-permission
				// checks on members.
				DynamicObject org = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
				if (org != null) {
					selectIds.add(org.getLong("id"));
				}
				// 此时要对组织加权限控制
				f7Param.setVerifyPermission(true);
				f7Param.setPermType(DimMembPermType.READ);
				f7Param.setSelectIds(selectIds);
				NewF7Utils.openF7(e, f7Param);
			} else if (BG_ORG_VIEW.equals(key)) {
				// The view list is limited to the Entity-dimension views of this model. For a
				// multi-dimension model these are the view ids in the business model's view
				// entries; otherwise they are the model's Entity views with usage "0".
				if (CommonUtils.isBgmdModel(this.getModelId())) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPageF7Id("businessmodel"), "eb_businessmodel");
					Stream<Long> viewIds = dynamicObject.getDynamicObjectCollection("viewentry").stream()
							.filter(k -> SysDimensionEnum.Entity.getNumber().equals(k.getString("dimension.number")))
							.map(k -> k.getLong("view.id"));
					e.getCustomQFilters().add(new QFilter("id", "in", viewIds.collect(Collectors.toSet())));
				} else {
					e.getCustomQFilters().add(new QFilter("model", "=", this.getModelId())
							.and(new QFilter("dimension.number", "=", "Entity")).and("usage", "=", "0"));
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		// 导入
		case IMPORT:
			this.openImportPage();
			break;
		// 导出
		case EXPORT:
			this.exportExcel();
			break;
		// Opens the eb_bailorg_modify form in a new main tab for the current model.
		case "viewbailorg":
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("eb_bailorg_modify");
			showParameter.setCustomParam("model", this.getModelId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
			break;
		}
	}

	/**
	 * 打开导入页面
	 */
	private void openImportPage() {
		// The modal epm_import page gets the model, business model and header org type, plus the
		// import plugin that builds the mapping list. Its close callback key IMPORT routes the
		// returned data to closedCallBack.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "epm_import");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("businessmodel", this.getPageF7Id("businessmodel"));
		showParameter.setCustomParam("orgtype", this.getModel().getValue(ORG_TYPE));
		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin("kd.epm.eb.formplugin.control.budgetwarnning.ControlWarningRecipientMappingImportPlugin");
		showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
		showParameter.setCaption(
				ResManager.loadKDString("接收人映射引入", "ControlWarningRecipientMappingPlugin_5", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	/**
	 * 获得缓存的编报组织视图
	 * 
	 * @return
	 */
	private Long getBgOrgViewCache() {
		// Returns 0 when nothing has been cached.
		Long bgOrgView = 0L;
		String cache = this.getPageCache().get(CACHE_BG_ORG_VIEW);
		if (StringUtils.isNotEmpty(cache)) {
			bgOrgView = IDUtils.toLong(cache);
		}
		return bgOrgView;
	}

	/**
	 * 获得体系id
	 * 
	 * @return long 体系id
	 */
	@Override
	public Long getModelId() {
		// Returns 0 when no model is selected on the header.
		Long modelId = 0L;
		DynamicObject model = getSelModel();
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

	protected DynamicObject getSelModel() {
		return (DynamicObject) this.getModel().getValue("model");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// 保存校验
		if ("save".equals(operate.getOperateKey())) {
			// 校验不通过则取消保存
			if (!this.validate()) {
				args.setCancel(true);
			}
			Object number = this.getModel().getValue("number");
			String tips = NumberCheckUtils.checkNumberRule(number == null ? null : number.toString());
			if (StringUtils.isNotEmpty(tips)) {
				throw new KDBizException(tips);
			}
		}
	}

	/**
	 * @Description 保存校验
	 */
	private boolean validate() {
		boolean result = true;
		IDataModel model = this.getModel();
		Object value = model.getValue("number");
		Object name = model.getValue("name");
		if (Objects.nonNull(value)) {
			// The pattern must match the whole number, so only an all-CJK number like "预算" is
			// rejected here; "A预算" passes.
			if (value.toString().matches("[\u4e00-\u9fa5]+")) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("编码不能输入中文",
						"ControlWarningRecipientMappingPlugin_0", "epm-eb-formplugin", new Object[0]));
			} else if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("编码或名称不能仅输入空格",
						"ControlWarningRecipientMappingPlugin_1", "epm-eb-formplugin", new Object[0]));
			}
		}
		// 继续校验
		if (result) {
			DynamicObject org = null;
			String orgNumber = null;
			DynamicObjectCollection person = null;
			DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
			Map<String, Integer> orgNumberMap = new HashMap<>(entrys.size());
			boolean rowAllSel = false;
			if (entrys.size() > 0) {
				int size = entrys.size();
				for (int i = 0; i < size; i++) {
					DynamicObject entry = entrys.get(i);
					if(EPM_ENTITY_MEMBER_TREE.equals(entry.getString(ORG_TYPE_ITEM))&&entry.get("bgorgview")==null) {
						result = false;
						this.getView().showTipNotification(ResManager.loadResFormat("请选择第%1行的组织视图",
								"ControlWarningRecipientMappingPlugin_20", "epm-eb-formplugin", new Object[] { (i + 1) }));
						return result;
					}
					org = entry.getDynamicObject(ORG);
					person = entry.getDynamicObjectCollection(PERSON);
					rowAllSel = org != null && person != null && !person.isEmpty();
					if (!rowAllSel) {
						result = false;
						this.getView().showTipNotification(ResManager.loadResFormat("请同时选择第%1行的组织和人员",
								"ControlWarningRecipientMappingPlugin_13", "epm-eb-formplugin", new Object[] { (i + 1) }));
						return result;
					} else {
						// 同时考虑组织的重复性检查是否一致
						if (org != null) {
							orgNumber = org.getString("number");
							// The map keeps the first row index of each org number. Example: rows
							// 1 and 3 with the same org give "row 3 and row 1 duplicate".
							if (orgNumberMap.containsKey(orgNumber)) {
								int rowIndex= orgNumberMap.get(orgNumber);
								result = false;
								String msg = ResManager.loadResFormat("第%1行与第%2行的组织重复",
										"ControlWarningRecipientMappingPlugin_2", "epm-eb-formplugin",
										new Object[] { (i + 1),(rowIndex+1) });
								this.getView().showTipNotification(msg);
								return result;
							} else {
								orgNumberMap.put(orgNumber, i);
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		int row = e.getRowDataEntities()[0].getRowIndex();
		// 若在第一行新增数据，则默认关联缓存的编报视图
		if (row == 0) {
			this.getModel().setValue(BG_ORG_VIEW, getBgOrgViewCache(), row);
			if (!"0".equals(this.getModel().getValue(ORG_TYPE)) && !"2".equals(this.getModel().getValue(ORG_TYPE))) {
				this.getModel().setValue(ORG_TYPE_ITEM, BOS_ADMIN_ORG, row);
			} else {
				this.getModel().setValue(ORG_TYPE_ITEM, EPM_ENTITY_MEMBER_TREE, row);
			}
		} else {
			// 若填充了组织类型项则使默认与前一行一致
			if (this.getModel().getEntryRowEntity("entryentity", row - 1).get(ORG_TYPE_ITEM) != null) {
				this.getModel().setValue(ORG_TYPE_ITEM,
						this.getModel().getEntryRowEntity("entryentity", row - 1).getString(ORG_TYPE_ITEM), row);
			}
			// 若填充了编报组织视图则使默认与前一行一致
			if (this.getModel().getEntryRowEntity("entryentity", row - 1).get(BG_ORG_VIEW) != null) {
				this.getModel().setValue(BG_ORG_VIEW,
						this.getModel().getEntryRowEntity("entryentity", row - 1).getDynamicObject(BG_ORG_VIEW), row);
			}
		}
		// 是否启用组织类型项
		this.getView().setEnable("2".equals(this.getModel().getValue(ORG_TYPE)), row, new String[] { ORG_TYPE_ITEM });
	}

	public boolean triggerPropChange() {
		return true;
	}

}
