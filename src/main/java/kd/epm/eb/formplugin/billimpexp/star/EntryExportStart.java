/*
 * Reuses the bill export flow for the rows of an entry grid on the current form instead of saved
 * bills. No ids are selected; the rows and the column layout come from the grid and model of the
 * view. Form plugins are not scanned, so only a handler named by class name is used. The view is
 * captured in initContext, which exportData calls first, and loadBillGroupInfo and readBillObjs
 * both depend on it.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

public class EntryExportStart extends BillExportStart {
	private IFormView formView;

	public EntryExportStart(String entityKey) {
		super(entityKey);
	}

	@Override
	protected void initContext(IFormView formView, Map<String, Object> params) {
		this.formView = formView;
		super.initContext(formView, params);
	}

	@Override
	protected BillColGroup loadBillGroupInfo(String entityKey) {
		BillColGroup entryConfig = null;
		IFormView formView = getFormView();
		if (formView != null) {
			EntryGrid entryGrid = formView.getControl(entityKey);
			if (entryGrid != null) {
				entryConfig = BillImpExpUtils.getColConfig(entityKey,
						(IDataEntityType) formView.getModel().getDataEntityType().getAllEntities().get(entityKey), true,
						formView, true, true, null);
			}
		}
		if (entryConfig == null) {
			throw new KDBizException(
					ResManager.loadKDString("获取分录配置信息失败", "EntryImportStart_1", "epm-eb-formplugin"));
		}
		return entryConfig;
	}

	@Override
	protected List<Long> getSelectedBillIds(IFormView formView, Map<String, Object> params) {
		// Returns an empty list instead of querying, so the base method's handler filter and its
		// "select rows" check are not applied. readBillObjs ignores this list.
		return Collections.emptyList();
	}

	@Override
	protected DynamicObject[] readBillObjs(List<Long> selectedBillIds) {
		IFormView formView = getFormView();
		if (formView != null) {
			DynamicObjectCollection entryRows = formView.getModel().getEntryEntity(getEntityKey());
			if (CollectionUtils.isNotEmpty(entryRows)) {
				// The rows are known to be non-empty here, so the resulting array has exactly one
				// element per entry row.
				return entryRows.toArray(new DynamicObject[1]);
			}
		}
		// Null here means the base flow writes no workbook and reports 0 exported rows.
		return null;
	}

	public IFormView getFormView() {
		return formView;
	}
	@Override
    protected void parseExportHandlerOnForm(List<AbstractBillExportHandler> result, String entityKey) {
    }
}
