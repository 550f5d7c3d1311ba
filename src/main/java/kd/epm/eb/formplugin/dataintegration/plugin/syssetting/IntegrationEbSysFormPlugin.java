/*
 * Form logic for the EB-side settings panel. The user picks a dimension, then either a dimension
 * view (when the dimension has views) or a dataset (when it is the Account dimension), and the
 * same trio again for an optional assist side. propertyChanged routes each change by key suffix to
 * handlers that toggle visibility, default or clear dependent values, and clear the mapped member
 * values. beforeF7Select narrows the dimension, view and dataset pickers to the current model.
 * doOpenF7 opens a member picker for a mapping cell using the chosen view or dataset. fillBackData
 * restores an EbSysSetting, and selSettingInfo uses selectVal to validate the fields and build
 * one.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;

public class IntegrationEbSysFormPlugin extends IntegrationSysFormBasePlugin {

	private final static String dimKey = "ebdim";
	private final static String viewKey = "ebdimview";
	private final static String dataSetKey = "ebdataset";

	private final static String refDimKey = "refebdim";
	private final static String refViewKey = "refebdimview";
	private final static String refDataSetKey = "refebdataset";

	/*************** 生命周期的方法 ***/

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering all six keys is what routes their pickers through beforeF7Select below.
		this.addF7SelectListener(this, dimKey, viewKey, dataSetKey, refDataSetKey, refViewKey, refDimKey);
	}

	/*************** 值变更处理 ***/

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		final String propName = e.getProperty().getName();
		if (!isEmpty(propName)) {
			// Suffix matching lets each ref key share the handler of its main key, for example
			// "refebdimview" ends with "ebdimview".
			if (propName.endsWith(viewKey)) {
				// 维度视图
				dealViewChange(propName);
			} else if (propName.endsWith(dimKey)) {
				// 维度
				dealDimChange(propName, false);
			} else if (propName.endsWith(dataSetKey)) {
				// 数据集
				dealDataSetChange(propName);
			}

		}

	}

	private void dealDimChange(final String key, boolean isInit) {
		final boolean isRef = isRef(key);
		// This reads the number property of the selected dimension and is empty when no dimension
		// is chosen, so hasView is then false.
		final String dimNumber = (String) this.getValue(key, "number");
		final boolean isNewEbForm = this.isNewEbForm();
		final boolean hasView = notEmpty(dimNumber) && DimensionViewServiceHelper.hasView(dimNumber, true);
		// A dataset applies only to the Account dimension.
		final boolean hasDataset = SysDimensionEnum.Account.getNumber().equals(dimNumber);

		final String viewKey = getViewKey(isRef);
		final String datasetKey = getDataSetKey(isRef);

		// In NewEb forms the view and dataset fields stay hidden and are filled automatically in
		// the branch below.
		this.getView().setVisible(hasView && !isNewEbForm, viewKey);
		this.getView().setVisible(hasDataset && !isNewEbForm, datasetKey);
		if (!isInit) {
			// A NewEb dimension with views gets the model's base view and loses any dataset. An
			// Account dimension gets the model's default dataset and loses any view.
			if (isNewEbForm && hasView) {
				// NewEb模型 -> 基本视图
				final Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(getModelId(), dimNumber);
				this.getModel().setValue(viewKey, baseViewId);
				this.getModel().setValue(datasetKey, null);
			} else if (isNewEbForm && hasDataset) {
				// NewEb模型 -> 默认的数据集
				final Long defaultDatasetId = NewEbAppUtil.getDefaultDatasetId(this.getModelId());
				this.getModel().setValue(viewKey, null);
				this.getModel().setValue(datasetKey, defaultDatasetId);
			} else {
				// Only one clearing step is taken. A set view or dataset is cleared, which relies
				// on that field's change handler to clear the entry members. Only when neither is
				// set does this method call clearEntryMemberVal directly.
				final boolean viewIsNull = getValue(viewKey, null) == null;
				if (viewIsNull) {
					// 如果之前选择的是数据集，则清空数据集的值
					final boolean datasetIsNull = getValue(datasetKey, null) == null;
					if (datasetIsNull) {
						this.clearEntryMemberVal(isRef);
					} else {
						getModel().setValue(datasetKey, null);
					}
				} else {
					getModel().setValue(viewKey, null);
				}
			}

		}

		// This also runs during initialisation, so the view title names the dimension as soon as
		// the form opens.
		if (hasView) {
			// 维度视图标题中带上维度的信息
			updateDimViewTitle(isRef);
		}

	}

	private void dealViewChange(final String key) {
		// A new view or dataset makes the mapped members chosen under the old one invalid.
		clearEntryMemberVal(isRef(key));
	}

	private void dealDataSetChange(final String key) {
		clearEntryMemberVal(isRef(key));
	}

	/*************** 系统间项目关系获取与填充值 ***/

	@Override
	void fillBackData(SysSettingInfo settingInfo) {
		EbSysSetting setting = (EbSysSetting) settingInfo;
		IDataModel dataModel = getModel();
		dataModel.setValue(dimKey, setting.getDim());
		dataModel.setValue(viewKey, setting.getView());
		dataModel.setValue(dataSetKey, setting.getDataset());

		// The assist side is restored only when the setting says the assist field is used.
		if (setting.isUseRefField()) {
			dataModel.setValue(refDimKey, setting.getRefDim());
			dataModel.setValue(refViewKey, setting.getRefView());
			dataModel.setValue(refDataSetKey, setting.getRefDataset());
		}
	}

	@Override
	SysSettingInfo selSettingInfo() {
		EbSysSetting setting = new EbSysSetting();
		// The main side is always validated; the assist side only when isUseAssistField is true.
		selectVal(setting, false);

		if (isUseAssistField()) {
			selectVal(setting, true);
		}
		return setting;
	}

	private void selectVal(EbSysSetting setting, boolean isRef) {
		// 维度
		final DynamicObject dimObj = (DynamicObject) this.getValue(isRef ? refDimKey : dimKey, null);
		final String preSign1 = getPreSign(isRef);
		if (dimObj == null) {
			throw new KDBizException(ResManager.loadResFormat("请先选择%1维度", "IntegrationEbSysFormPlugin_1", "epm-eb-formplugin", new Object[] { preSign1 }));
		} else {
			String preSign2;
			// Only the assist side also records the dimension number. Its messages carry an
			// "assist" prefix, while the main side uses an empty prefix.
			if (isRef) {
				setting.setRefDim(dimObj.getLong("id"));
				setting.setRefDimNumb(dimObj.getString("number"));
				preSign2 = ResManager.loadKDString("辅助", "IntegrationEbSysFormPlugin_2", "epm-eb-formplugin", new Object[0]);
			} else {
				setting.setDim(dimObj.getLong("id"));
				preSign2 = "";
			}
			final String dimName = dimObj.getString("name");
			final String dimNumber = dimObj.getString("number");

			// 视图
			if (DimensionViewServiceHelper.hasView(dimNumber, true)) {
				final DynamicObject viewObj = (DynamicObject) this.getValue(isRef ? refViewKey : viewKey, null);
				if (viewObj == null) {
					throw new KDBizException(
							ResManager.loadResFormat("请先选择%1%2视图", "IntegrationEbSysFormPlugin_3", "epm-eb-formplugin", new Object[] { preSign2, dimName }));
				}
				if (isRef) {
					setting.setRefView(viewObj.getLong("id"));
				} else {
					setting.setView(viewObj.getLong("id"));
				}
			}

			// 数据集
			if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
				final DynamicObject datasetObj = (DynamicObject) this.getValue(isRef ? refDataSetKey : dataSetKey, null);
				if (datasetObj == null) {
					throw new KDBizException(ResManager.loadResFormat("请先选择%1科目数据集", "IntegrationEbSysFormPlugin_4", "epm-eb-formplugin", new Object[] { preSign2 }));
				}
				if (isRef) {
					setting.setRefDataset(datasetObj.getLong("id"));
				} else {
					setting.setDataset(datasetObj.getLong("id"));
				}
			}
		}
	}

	/***************** UI上的方法 ********/

	@Override
	protected void initItemStatus() {
		super.initItemStatus();

		final String preSign = getPreSign(false);
		// Initialisation runs dealDimChange with isInit true for both sides, so only visibility
		// and titles change and no saved value is cleared.
		updateBaseDataTitle(dimKey, ResManager.loadResFormat("%1维度", "IntegrationEbSysFormPlugin_5", "epm-eb-formplugin", new Object[] { preSign }));
		dealDimChange(dimKey, true);
		dealDimChange(refDimKey, true);
	}

	private void updateDimViewTitle(boolean isRef) {
		// 维度视图标题中带上维度的信息
		final OrmLocaleValue dimName = (OrmLocaleValue) getValue(getDimKey(isRef), "name");
		if (notEmpty(dimName)) {
			final String preSign = getPreSign(isRef, false);
			updateBaseDataTitle(getViewKey(isRef),
					ResManager.loadResFormat("%1%2视图", "IntegrationEbSysFormPlugin_6", "epm-eb-formplugin", new Object[] { preSign, dimName }));
		}
	}

	@Override
	protected void doOpenF7(CellClickEvent clickEvent) {
		super.doOpenF7(clickEvent);

		final boolean isRef = clickEvent.isRef();
		final DynamicObject dimObj = (DynamicObject) this.getValue(getDimKey(isRef), null);
		if (dimObj == null) {
			final String preSign = getPreSign(isRef);
			getView().showTipNotification(ResManager.loadResFormat("请先选择%1维度", "IntegrationBcmSysFormPlugin_2", "epm-eb-formplugin", new Object[] { preSign }));
			return;
		}
		String dimNumber = dimObj.getString("number");
		String dimName = dimObj.getString("name");
		String memberNum = clickEvent.getCurrentNumbVal();

		final Long modelId = getModelId();
		// The callback id carries the clicked column key, so the returned member can be matched to
		// its column.
		final CloseCallBack closeCallBack = new CloseCallBack(this, "memberSelect_" + clickEvent.getColKey());
		// Zero means that no view or dataset is passed to the member picker.
		long viewId = 0L;
		long datasetId = 0L;
		final String preSign = getPreSign(isRef, false);
		// A view takes precedence: the dataset is used only for an Account dimension without
		// views.
		if (DimensionViewServiceHelper.hasView(dimNumber, true)) {
			// 如果是有视图的，则打开成员F7的时候要带上已选的视图
			final DynamicObject dimViewObj = (DynamicObject) this.getModel().getValue(getViewKey(isRef));
			if (dimViewObj == null) {
				getView().showTipNotification(
						ResManager.loadResFormat("请先选择%1%2视图", "IntegrationEbSysFormPlugin_3", "epm-eb-formplugin", new Object[] { preSign, dimName }));
				return;
			}
			viewId = dimViewObj.getLong("id");
		} else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			final DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(getDataSetKey(isRef));
			if (datasetObj == null) {
				getView().showTipNotification(
						ResManager.loadResFormat("请先选择%1科目数据集", "IntegrationEbSysFormPlugin_4", "epm-eb-formplugin", new Object[] { preSign }));
				return;
			}
			datasetId = datasetObj.getLong("id");
		}

		// This opens a single-select member picker for the dimension in the current model, without
		// permission checks.
		final MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		f7Param.setVerifyPermission(false);
		f7Param.setViewId(viewId);
		// The dataset and its business model are passed only when an Account dataset was chosen.
		if (IDUtils.isNotNull(datasetId)) {
			f7Param.setDatasetId(datasetId);
			f7Param.setBusModelId(DatasetServiceHelper.getBusModelIdByDataset(datasetId));
		}

		// The cell's current member is looked up in the chosen view and preselected when it
		// exists.
		if (StringUtils.isNotEmpty(memberNum)) {
			Member member = getIModelCacheHelper().getMember(dimNumber, viewId, memberNum);
			if (member != null) {
				f7Param.setSelectId(member.getId());
			}
		}
		// View switching is off, only leaf members can be picked, and the tree is shown in full.
		f7Param.setEnableView(false);
		f7Param.setOnlySelLeaf(true);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);

	}

	/*************** 回调的处理 ***************/

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	@Override
	public void onCall(PCPageEvent event) {
		super.onCall(event);
	}

	/**************** 下拉框渲染 *************/
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		final String key = beforeF7SelectEvent.getProperty().getName();
		final Long modelId = getModelId();

		final List<QFilter> qFilters = new ArrayList<>(10);
		boolean cancel = false;

		switch (key) {
		case dimKey:
		case refDimKey:
			cancel = addDimFilter(qFilters, modelId, key);
			break;
		case viewKey:
		case refViewKey:
			cancel = addViewFilter(qFilters, modelId, key);
			break;
		case dataSetKey:
		case refDataSetKey:
			cancel = addDataSetFilter(qFilters, modelId, key);
			break;
		}

		if (cancel) {
			beforeF7SelectEvent.setCancel(true);
		} else if (notEmpty(qFilters)) {
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		}
	}

	private boolean addDimFilter(final List<QFilter> qFilters, final Long modelId, final String key) {
		if (key.equals(refDimKey)) {
			// 辅助维度 -> 维度不能相同
			final String sourceDim = (String) getValue(dimKey, "number");
			if (isEmpty(sourceDim)) {
				// With no main dimension this filter matches no row, so no assist dimension can be
				// picked yet. Otherwise the main dimension is excluded so the two sides always
				// differ.
				qFilters.add(new QFilter("1", "=", -1));
			} else {
				qFilters.add(new QFilter("number", "!=", sourceDim));
			}
		}
		qFilters.add(new QFilter("model", "=", modelId));
		if (this.isNewEbForm()) {
			// NewEb模型 -> 排除内部公司维度
			qFilters.add(new QFilter("number", "!=", SysDimensionEnum.InternalCompany.getNumber()));
		}
		return false;
	}

	private boolean addViewFilter(final List<QFilter> qFilters, final Long modelId, String key) {
		final DynamicObject dimObj = (DynamicObject) getValue(getDimKey(isRef(key)), null);
		// With no dimension chosen the id is 0, and the view list is limited to that dimension id.
		final Long dimId = dimObj == null ? 0L : dimObj.getLong("id");

		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("dimension", "=", dimId));
		// Only views of the model and dimension whose usage is "0" are listed.
		qFilters.add(new QFilter("usage", "=", "0"));
		return false;
	}

	private boolean addDataSetFilter(List<QFilter> qFilters, Long modelId, String key) {
		qFilters.add(new QFilter("model", "=", modelId));
		return false;
	}

	private String getDimKey(final boolean isRef) {
		return isRef ? refDimKey : dimKey;
	}

	private String getViewKey(final boolean isRef) {
		return isRef ? refViewKey : viewKey;
	}

	private String getDataSetKey(final boolean isRef) {
		return isRef ? refDataSetKey : dataSetKey;
	}

	@Override
	protected String getMainFieldKey() {
		return dimKey;
	}

	@Override
	public List<String> getRefFieldKeys4Hide(final boolean isOpen, boolean isInit) {
		// When the assist option is switched on outside initialisation, only refebdim is returned.
		// On initialisation or when the option is switched off, the base list is used.
		if (isInit || !isOpen) {
			return super.getRefFieldKeys4Hide(isOpen, isInit);
		} else {
			return Collections.singletonList(refDimKey);
		}
	}

}
