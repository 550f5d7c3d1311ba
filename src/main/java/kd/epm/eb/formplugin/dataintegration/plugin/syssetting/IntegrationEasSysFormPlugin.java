/*
 * Form logic for a source-system settings panel. The user picks a source integration object and
 * then a business field, or switches to multi-select business fields, plus an optional assist
 * business field. Choosing an object rebuilds the option lists of both field combos, clears both
 * fields and sends the new list to the parent page. Field changes go to the parent as events, and
 * the parent calls back through onCall. fillBackData restores a saved EasSysSetting, and
 * selSettingInfo validates the model and builds a new EasSysSetting, throwing KDBizException when
 * a required value is missing.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CheckRefBizFieldEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.GetBizFieldKeysEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldListEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldValEvent;

public class IntegrationEasSysFormPlugin extends IntegrationSysFormBasePlugin {

	private final static String refBizFieldKey = "refbizfield";
	private final static String bizFieldKey = "bizfield";
	private final static String objKey = "obj";
	private final static String useMulBizFieldKey = "usemultbizfield";

	@Override
	void fillBackData(SysSettingInfo settingInfo) {
		EasSysSetting setting = (EasSysSetting) settingInfo;
		IDataModel dataModel = getModel();

		dataModel.setValue(objKey, setting.getObj());
		// This must run before the field values are restored: onSourceObjChange rebuilds the combo
		// items and clears refbizfield and bizfield, which would wipe any value set earlier.
		onSourceObjChange((DynamicObject) this.getValue(objKey, null));

		dataModel.setValue(bizFieldKey, setting.getBizField());
		dataModel.setValue(useMulBizFieldKey, setting.isUseMulBizField());
		// The assist field is restored only when the saved setting uses it; otherwise it stays
		// cleared by onSourceObjChange.
		if (setting.isUseRefField()) {
			dataModel.setValue(refBizFieldKey, setting.getRefBizField());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		final String name = e.getProperty().getName();
		if (!notEmpty(name)) {
			return;
		}

		if (name.equals(objKey)) {
			onSourceObjChange((DynamicObject) e.getChangeSet()[0].getNewValue());
		} else if (name.equals(useMulBizFieldKey)) {
			onMulBizFieldChange((Boolean) e.getChangeSet()[0].getNewValue(), false);
		} else if (name.endsWith(bizFieldKey)) {
			// 单据头&分录的×××集成字段字段值改变时
			dealBizFieldChange(name);
		}
	}

	@Override
	public void onCall(PCPageEvent event) {
		super.onCall(event);
		if (event instanceof CheckRefBizFieldEvent) {
			delCheckRefBizField((CheckRefBizFieldEvent) event);
		} else if (event instanceof EmptyRowEvent) {
			// 如果 多选业务字段字段，清空 辅助字段字段
			if (isUsemMultBizField()) {
				delCheckRefBizField(new CheckRefBizFieldEvent());
			}
		} else if (event instanceof EntryNewRowEvent) {
			if (!isUsemMultBizField()) {
				// 如果 为单选业务字段，触发 映射单据体新增一行
				final String fieldVal = (String) this.getValue(bizFieldKey, null);
				final UpBizFieldValEvent valEvent = new UpBizFieldValEvent(fieldVal);
				// The row index lets the parent write the single business-field value into the row
				// that was just added.
				valEvent.setRowIndex(((EntryNewRowEvent) event).getRowIndex());
				callParent(valEvent);
			}
		}
	}

	/**
	 * 如果辅助业务字段的值包含在B业务与之中，辅助业务字段值=空
	 */
	private void delCheckRefBizField(CheckRefBizFieldEvent event) {
		final String refFieldVal = (String) this.getValue(refBizFieldKey, null);
		// The assist field is cleared when it repeats one of the business-field values or when no
		// business field is chosen. For example, with values ["a","b"] and an assist value of "b",
		// the assist field becomes null.
		if (event.getBizFieldsVal().contains(refFieldVal) || event.getBizFieldsVal().isEmpty()) {
			this.getModel().setValue(refBizFieldKey, null);
		}
	}

	private void dealBizFieldChange(String key) {
		boolean isRef = isRef(key);
		final String fieldVal = (String) this.getValue(key, null);
		// A change to the main field is pushed to the parent. A non-empty assist value is checked
		// against the business fields, and an empty one skips the check.
		if (!isRef) {
			// 单据头or分录×××集成字段值改变时，同步到单据体
			final UpBizFieldValEvent valEvent = new UpBizFieldValEvent(fieldVal);
			callParent(valEvent);
		} else if (notEmpty(fieldVal)) {// 辅助字段的值改变
			final GetBizFieldKeysEvent event = new GetBizFieldKeysEvent();
			if (!this.isUsemMultBizField()) {
				// 如果 单选业务字段字段，将 单选的值写入到 集合中
				final String sourceFieldVal = (String) this.getValue(bizFieldKey, null);
				if (notEmpty(sourceFieldVal)) {
					event.getBizFieldKeys().add(sourceFieldVal);
				}
			} else {
				// In multi-select mode the parent fills the event's key list, and the duplicate
				// and empty checks below read that list.
				callParent(event);
			}

			// 如果辅助业务字段的值包含在A业务与之中，辅助业务字段值=空
			if (event.getBizFieldKeys().contains(fieldVal)) {
				this.getView().showTipNotification(ResManager.loadKDString("辅助业务字段不可与业务字段的值相同", "IntegrationEasSysFormPlugin_1", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue(key, null);
				return;
			} else if (event.getBizFieldKeys().isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务字段", "IntegrationEasSysFormPlugin_2", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue(key, null);
				return;
			}
		}
		// This is reached for a main-field change, a cleared assist field or a valid assist value.
		// It clears the mapped member values on the matching side.
		clearEntryMemberVal(isRef);
	}

	@Override
	SysSettingInfo selSettingInfo() {
		EasSysSetting setting = new EasSysSetting();
		DynamicObject obj = (DynamicObject) this.getValue(objKey, null);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择源集成对象", "IntegrationEasSysFormPlugin_3", "epm-eb-formplugin", new Object[0]));
		}
		setting.setObj(obj.getLong("id"));
		setting.setUseMulBizField((Boolean) this.getValue(useMulBizFieldKey, null));
		String bizField = (String) this.getValue(bizFieldKey, null);
		// A business field is required only in single-select mode; in multi-select mode bizField
		// is stored even when empty.
		if (!setting.isUseMulBizField() && isEmpty(bizField)) {
			throw new KDBizException(ResManager.loadKDString("请先选择业务字段", "IntegrationEasSysFormPlugin_2", "epm-eb-formplugin", new Object[0]));
		}
		setting.setBizField(bizField);
		if (isUseAssistField()) {
			String refBizField = (String) this.getValue(refBizFieldKey, null);
			if (isEmpty(refBizField)) {
				throw new KDBizException(ResManager.loadKDString("请先选择辅助业务字段", "IntegrationEasSysFormPlugin_4", "epm-eb-formplugin", new Object[0]));
			}
			setting.setRefBizField(refBizField);
		}

		return setting;
	}

	/**
	 * 切换对象时，业务字段下拉框下拉的内容改为该对象中的字段
	 */
	private void onSourceObjChange(DynamicObject newSourceObj) {
		List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj, null);
		ComboEdit comboEdit1 = (ComboEdit) this.getControl("bizfield");
		ComboEdit comboEdit3 = (ComboEdit) this.getControl("refbizfield");
		comboEdit1.setComboItems(itemList);
		// Both combos share the same item list, so the assist field offers the same fields as the
		// business field.
		comboEdit3.setComboItems(itemList);

		// Both selections are cleared so that no field of the previously chosen object stays
		// selected.
		getModel().setValue("refbizfield", null);
		getModel().setValue("bizfield", null);

		// 同步到单据体
		callParent(new UpBizFieldListEvent(itemList));
	}

	@Override
	protected void dealMapEntryExp(EntryExpEvent expEvent) {
		super.dealMapEntryExp(expEvent);

		// Only the source-side form decides the business-field column, and it is shown only in
		// multi-select mode.
		if (isSourceSysForm()) {
			expEvent.setShowBizFieldCol(this.isUsemMultBizField());
		}
	}

	@Override
	protected void initItemStatus() {
		super.initItemStatus();

		// With isInit true the saved business field is kept; only its visibility is set and the
		// parent is notified.
		onMulBizFieldChange((Boolean) this.getValue(useMulBizFieldKey, null), true);
	}

	protected void onMulBizFieldChange(boolean isOpen, boolean isInit) {
		// The single business field is hidden in multi-select mode. Outside initialisation its
		// value is also cleared, so a stale single value is never kept.
		this.getView().setVisible(!isOpen, bizFieldKey);
		if (!isInit) {
			this.getModel().setValue(bizFieldKey, null);
		}
		callParent(new MulBizFieldBoxChangeEvent(isOpen, isInit));
	}

	@Override
	protected String getMainFieldKey() {
		return bizFieldKey;
	}

	private boolean isUsemMultBizField() {
		return (Boolean) this.getValue(useMulBizFieldKey, null);
	}

}
