/*
 * Imports sheet rows into an entry grid of the parent view instead of saving bills. The parent of
 * the import view holds the grid, and the column layout and the type of the new row objects both
 * come from that grid's entry. saveData appends the built rows to the grid's model and refreshes
 * the grid. importFormView must be set, by initContext or dowmTemplate, before the entry view can
 * be resolved.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class EntryImportStart extends BillImportStart {
	private IFormView importFormView;
	private DynamicObjectType entryObjType;

	public EntryImportStart(String entityKey) {
		super(entityKey);
		setShowEntryColGroup(true);
	}

	@Override
	public void dowmTemplate(IFormView formView, Map<String, Object> params, String templateName) {
		this.importFormView = formView;
		super.dowmTemplate(formView, params, templateName);
	}

	@Override
	public boolean initContext(IFormView formView, Map<String, Object> params) {
		this.importFormView = formView;
		// The entry row type is read before the base initContext runs. If there is no parent view
		// or entry collection, it stays null and doBuildObj returns null.
		initEntryObjType();
		return super.initContext(formView, params);
	}

	@Override
	protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList,
			Sheet sheet) {
		return super.initBillColsInfo(entityKey, impHandlerList, sheet);
	}
    /**
     * Left empty so that form plugins are not scanned for import handlers.
     */
    @Override
    protected void parseImportHandlerOnForm(List<AbstractBillImportHandler> result, String entryKey) {
    }

	/**
	 * Built rows are appended to the grid in the map's iteration order, and the map keys are
	 * ignored. The model cache and the grid view are updated, then the parent view is passed to
	 * sendFormAction on the import view.
	 */
	@Override
	public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
		// 分录不保存
		if (dynamicObjects.size() > 0) {
			IFormView entryFormView = getEntryFormView();
			if (entryFormView != null) {
				DynamicObjectCollection entryEntity = entryFormView.getModel().getEntryEntity(getEntityKey());
				if (entryEntity != null) {
					entryEntity.addAll(dynamicObjects.values());
					entryFormView.getModel().updateEntryCache(entryEntity);
					entryFormView.updateView(getEntityKey());
					getImportFormView().sendFormAction(entryFormView);
				}
			}
		}
		System.out.println(dynamicObjects.size());
	}

	@Override
	protected BillColGroup loadBillGroupInfo(String entityKey) {
		BillColGroup entryConfig = null;
		IFormView entryFormView = getEntryFormView();
		if (entryFormView != null) {
			EntryGrid entryGrid = entryFormView.getControl(entityKey);
			if (entryGrid != null) {
				entryConfig = BillImpExpUtils.getColConfig(entityKey,
						(IDataEntityType) entryFormView.getModel().getDataEntityType().getAllEntities().get(entityKey),
						true, entryFormView, true, true, null);
			}
		}
		if (entryConfig == null) {
			throw new KDBizException(
					ResManager.loadKDString("获取分录配置信息失败", "EntryImportStart_1", "epm-eb-formplugin"));
		}
		return entryConfig;
	}

	@Override
	protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
		// Every built object is a new instance of the grid's row type, whatever the column group,
		// parent or args.
		if (this.entryObjType != null)
			return (DynamicObject) this.entryObjType.createInstance();
		return null;
	}

	public IFormView getImportFormView() {
		return importFormView;
	}

	/**
	 * The grid lives on the parent of the import view. Null when no import view has been set yet.
	 */
	private IFormView getEntryFormView() {
		IFormView importFormView1 = getImportFormView();
		if (importFormView1 != null)
			return importFormView1.getParentView();
		return null;

	}

	private void initEntryObjType() {
		IFormView entryForm = getEntryFormView();
		if (entryForm != null) {
			DynamicObjectCollection entryRow = entryForm.getModel().getEntryEntity(getEntityKey());
			if (entryRow != null) {
				this.entryObjType = (DynamicObjectType) entryRow.getDynamicObjectType();
			}
		}
	}
}
