/*
 * Exports the selected bills of one entity to an Excel workbook and offers the workbook for
 * download. exportData runs a fixed sequence: initContext builds the handler list and the column
 * layout and stores both in fields, then the bill ids are resolved, the bills are loaded and
 * written row by row, and the operation log, notification and download follow. Handlers come from
 * a class name passed to the view or in params, and from the enabled plugins on the entity's form.
 * Each fire* method calls every handler in list order at a fixed hook point. initContext must run
 * before any fire* method, because exportHandlers stays null until it does.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BillExportStart {
	private List<AbstractBillExportHandler> exportHandlers;
	private BillColGroup billColGroup;
	private String entityKey;
	private static final Log log = LogFactory.getLog(BillExportStart.class);

	public BillExportStart(String entityKey) {
		this.entityKey = entityKey;
	}

	/**
	 * initContext has to come first: getSelectedBillIds calls fireBillIdsFilter, and
	 * writeBillObj2File relies on the billColGroup field that initContext sets.
	 */
	public void exportData(IFormView formView, Map<String, Object> params) {
		initContext(formView, params);
		List<Long> selectedBillIds = getSelectedBillIds(formView, params);
		DynamicObject[] billObjs = readBillObjs(selectedBillIds);
		Workbook sheets = writeBillObj2File(billObjs, billColGroup);
		downFileAndShowInfo(formView, billObjs, sheets);
	}

	/**
	 * The success notification is shown even when billCount is 0. The download happens only when a
	 * workbook exists, and writeBillObj2File returns null when there are no bills. If the
	 * operation log fails, its message is shown as a tip after the success notice.
	 */
	protected void downFileAndShowInfo(IFormView formView, DynamicObject[] billObjs, Workbook sheets) {
		int billCount = 0;
		if (billObjs != null)
			billCount = billObjs.length;
		String logError = addOpLog(formView, billObjs);
		formView.showSuccessNotification(
				ResManager.loadResFormat("成功引出%1行数据", "BillExportStart_1", "epm-eb-formplugin", billCount));
		if (logError != null) {
			formView.showTipNotification(logError);
		}
		if (sheets != null) {
			WriteExcelUtil.downFile(formView, sheets, ResManager.loadResFormat("%1引出数据.xlsx", "BillExportStart_2",
					"epm-eb-formplugin", this.billColGroup.getTitle()));
		}
	}

	protected void initContext(IFormView formView, Map<String, Object> params) {
		String entityKey = getEntityKey();
		List<AbstractBillExportHandler> exportHandlers = parseImportHandler(formView, params, entityKey);
		this.exportHandlers = exportHandlers;
		BillColGroup billColGroup = initBillColsInfo(entityKey, exportHandlers);
		this.billColGroup = billColGroup;
	}

	/**
	 * Handlers may add columns before updateColIndex renumbers all of them from 0, so every column
	 * index, including those of handler-added columns, is fixed only after this step.
	 */
	protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillExportHandler> exportHandlers) {
		BillColGroup billColGroup = loadBillGroupInfo(entityKey);
		exportHandlers.forEach(handler -> handler.addBillColsInfo(billColGroup));
		BillImpExpUtils.updateColIndex(billColGroup, new Count(0));
		return billColGroup;
	}

	protected BillColGroup loadBillGroupInfo(String entityKey) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
		BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
		return billColGroup;
	}

	@SuppressWarnings("unchecked")
	protected List<Long> getSelectedBillIds(IFormView formView, Map<String, Object> params) {
		List<Long> ids = null;
		String billListKey = null;
		if (params != null) {
			Object val = params.get("EXPORTBILLIDS");
			if (val != null) {
				// Unchecked cast: the caller must put a List whose elements are Long.
				ids = (List<Long>) val;
			} else {
				billListKey = (String) params.get("EXPORTBILLLISTKEY");
			}
		}

		if (ids == null) {
			if (billListKey == null) {
				billListKey = "billlistap";
			}
			BillList billList = formView.getControl(billListKey);
			if (billList == null) {
				throw new KDBizException(
						ResManager.loadResFormat("获取列表控件%1失败", "BillExportStart_3", "epm-eb-formplugin", billListKey));
			}
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			ids = new ArrayList<>(selectedRows.size());
			for (ListSelectedRow row : selectedRows) {
				// Each primary key is cast to Long, so a list whose keys are of another type fails
				// here with a ClassCastException.
				ids.add((Long) row.getPrimaryKeyValue());
			}
		}
		fireBillIdsFilter(ids);
		if (ids == null || ids.isEmpty())
			throw new KDBizException(
					ResManager.loadKDString("请先选择要操作的行", "BillExportStart_4", "epm-eb-formplugin"));
		return ids;
	}

	protected Workbook writeBillObj2File(DynamicObject[] billObjs, BillColGroup billColGroup) {
		if (billObjs == null || billObjs.length == 0)
			return null;
		Workbook workbook = BillImpExpUtils.buildXFileWithHead(billColGroup);
		Sheet sheet = workbook.getSheetAt(0);

		// The first data row index is 4, or 5 when the entry column group is shown. The rows above
		// it are left to the head built by buildXFileWithHead.
		Count count = new Count(billColGroup.isShowEntryColGroup() ? 5 : 4);
		for (DynamicObject billObj : billObjs) {
			// beginIndex and endIndex give the inclusive range of rows this bill used. For
			// example, a bill starting at row 4 whose tallest entry has 3 rows moves count to 7,
			// so the range is 4..6.
			int beginIndex = count.getCount();
			writeBillObj2File(billObj, sheet, count, billColGroup);
			int endIndex = count.getCount() - 1;
			fireAfterFillOneBill(billColGroup, billObj, beginIndex, endIndex, sheet);
		}
		// count now holds the index of the next free row, which is one past the last written row.
		fireAfterFillFile(count.getCount(), workbook, billColGroup);
		return workbook;
	}

	/**
	 * Writes rowObj's own columns on the row at rowCount, then recurses into each child entry
	 * starting from that same row, so a parent and its first entry row share one line. Each entry
	 * gets its own counter, and rowCount ends at the largest of them. For example, with the parent
	 * at row 4, entry A has 3 rows and ends at 7, entry B has none and ends at 5, so rowCount
	 * becomes 7.
	 */
	private void writeBillObj2File(DynamicObject rowObj, Sheet sheet, Count rowCount, BillColGroup billColGroup) {
		if (rowObj == null)
			return;
		int rowIndex = rowCount.getCount();
		Row row = WriteExcelUtil.getOrCreateRow(rowIndex, sheet);
		for (ExcelCol col : billColGroup.getBaseCols().values()) {
			// Columns flagged isNoDB are not read from the object.
			if (col.isNoDB())
				continue;
			Object val = col.getVal(rowObj);
			// A cell is created only for a non-null value. A value that is neither a String nor a
			// Pair gets a cell that stays blank.
			if (val != null) {
				Cell cell = row.createCell(col.getColIndex());
				if (val instanceof String) {
					cell.setCellValue((String) val);
				} else if (val instanceof Pair) {
					@SuppressWarnings("unchecked")
					Pair<String, String> baseDataVal = (Pair<String, String>) val;
					cell.setCellValue(baseDataVal.p1);
					Cell cell1 = row.createCell(col.getColIndex() + 1);
					cell1.setCellValue(baseDataVal.p2);
				}
			}
		}

		// The handler hook runs after the row's own columns are filled and before any child entry
		// rows are written.
		fireAfterFillOneEntryRow(billColGroup, rowObj, row);
		// 分录的值
		if (billColGroup.getChildEntrys().isEmpty()) {
			// With no child entries, the object takes exactly one row.
			rowCount.addOne();
		} else {
			for (BillColGroup entry : billColGroup.getChildEntrys().values()) {
				// 保证父子行对齐
				Count newCount = new Count(rowIndex);
				if (!entry.isNoDb()) {
					DynamicObjectCollection entryRows = rowObj.getDynamicObjectCollection(entry.getGroupKey());
					for (DynamicObject rowObject : entryRows) {
						writeBillObj2File(rowObject, sheet, newCount, entry);
					}
				} else { // 自定义分录
					// Entries flagged isNoDb are not read from the object. Handlers fill them and
					// must advance newCount for every row they write.
					fireFillCustomEntry(entry, rowObj, newCount, sheet);
				}
				// An entry with no rows still moves the counter one row past the parent line, so
				// the parent row is counted.
				if (newCount.getCount() == rowIndex)
					newCount.addOne();
				if (rowCount.getCount() < newCount.getCount())
					rowCount.setCount(newCount.getCount());
			}
		}
	}

	protected DynamicObject[] readBillObjs(List<Long> selectedBillIds) {
		DynamicObject[] result = null;
		// With an empty id list, nothing is loaded, the result stays null and the after-query hook
		// is not fired.
		if (selectedBillIds.size() > 0) {
			result = BusinessDataServiceHelper.load(selectedBillIds.toArray(),
					MetadataServiceHelper.getDataEntityType(getEntityKey()));
			fireAfterQueryBillObjs(result);
		}
		return result;
	}

	protected void fireAfterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
		exportHandlers.forEach(handler -> handler.afterFillOneEntryRow(entryGroup, entryRow, row));
	}

	protected void fireFillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
		exportHandlers.forEach(handler -> handler.fillCustomEntry(entryGroup, parentRow, rowCount, sheet));
	}

	protected void fireAfterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex,
			int endRowIndex, Sheet sheet) {
		exportHandlers.forEach(
				handler -> handler.afterFillOneBill(billGroup, billObj, beginRowIndex, endRowIndex, sheet));
	}

	protected void fireAfterFillFile(int rowCount, Workbook workbook, BillColGroup billColGroup) {
		exportHandlers.forEach(handler -> handler.afterFillData(rowCount, workbook, billColGroup));
	}

	protected void fireAfterQueryBillObjs(DynamicObject[] billObjs) {
		// Handlers are called only when at least one bill was loaded.
		if (billObjs != null && billObjs.length > 0) {
			exportHandlers.forEach(handler -> handler.afterQueryBillData(billObjs));
		}
	}

	protected void fireBillIdsFilter(List<Long> selectedBillIds) {
		if (selectedBillIds != null) {
			exportHandlers.forEach(handler -> handler.filterSelectedBillIds(selectedBillIds));
		}
	}

	/**
	 * The handler class name is taken from the first non-empty source among the form show
	 * parameter, the page cache and params, so at most one handler comes from a name. An instance
	 * that is not an AbstractBillExportHandler is ignored. Form plugin handlers are appended after
	 * it. init runs on every handler only once the list is complete.
	 */
	protected List<AbstractBillExportHandler> parseImportHandler(IFormView formView, Map<String, Object> params,
			String entityKey) {
		List<AbstractBillExportHandler> result = new ArrayList<AbstractBillExportHandler>(16);
		String handlerClassName = (String) formView.getFormShowParameter().getCustomParam("IMPORTHANDLERCLASSNAME");
		if (StringUtils.isEmpty(handlerClassName)) {
			handlerClassName = (String) formView.getPageCache().get("IMPORTHANDLERCLASSNAME");
		}
		if (StringUtils.isEmpty(handlerClassName) && params != null) {
			handlerClassName = (String) params.get("IMPORTHANDLERCLASSNAME");
		}
		if (!StringUtils.isEmpty(handlerClassName)) {
			Object instance = TypesContainer.createInstance(handlerClassName);
			if (instance instanceof AbstractBillExportHandler) {
				result.add((AbstractBillExportHandler) instance);
			}
		}
		parseExportHandlerOnForm(result, entityKey);
		result.forEach(handler -> handler.init(formView, params, entityKey));
		return result;
	}

	/**
	 * Plugins that are disabled or have no class name are skipped. Any exception while creating an
	 * instance stops the scan, is logged, and is rethrown as a business exception.
	 */
	protected void parseExportHandlerOnForm(List<AbstractBillExportHandler> result, String entityKey) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
		if (formConfig == null)
			return;
		List<Plugin> plugins = formConfig.getPlugins();
		String className;
		Object instance;
		try {
			for (Plugin plugin : plugins) {
				className = plugin.getClassName();
				if (className == null || !plugin.isEnabled())
					continue;
				instance = TypesContainer.createInstance(className);
				if (instance instanceof AbstractBillExportHandler) {
					result.add((AbstractBillExportHandler) instance);
				}
			}
		} catch (Exception e) {
			log.error("parseExportHandler", e);
			throw new KDBizException(
					ResManager.loadKDString("插件解析失败，请联系管理员查看日志进行分析", "BillImportStart_14", "epm-eb-formplugin"));
		}
	}

	/**
	 * 添加操作日志信息
	 * 
	 * @param formView
	 * @param exportedBillObjs
	 * @return 失败时的提示信息，成功时为null
	 */
	public String addOpLog(IFormView formView, DynamicObject[] exportedBillObjs) {
		String errorInfo = null;
		try {
			String appId = formView.getFormShowParameter().getAppId();
			StringBuilder logInfoStr = new StringBuilder();
			int sussSize = exportedBillObjs == null ? 0 : exportedBillObjs.length;
			logInfoStr.append(
					ResManager.loadResFormat("成功引出%1行数据", "BillExportStart_1", "epm-eb-formplugin", sussSize));
			// Each handler can append to the same builder after the count sentence, and the
			// combined text is written as one log entry.
			exportHandlers.forEach(handler -> handler.addOpLog(getEntityKey(), logInfoStr, exportedBillObjs));
			String opName = ResManager.loadKDString("文件引出", "BillExportStart_5", "epm-eb-formplugin");
			OperationLogUtil.log(appId, getEntityKey(), opName, logInfoStr.toString());
		} catch (Exception exception) {
			log.error("BillExportStart-addOpLog", exception);
			errorInfo = ResManager.loadKDString(
					"添加操作日志失败，请联系管理员查看日志进行分析",
					"BillImportStart_17", "epm-eb-formplugin");
		}
		return errorInfo;
	}

	/**
	 * @return the entityKey
	 */
	public String getEntityKey() {
		return entityKey;
	}

	/**
	 * @param entityKey the entityKey to set
	 */
	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}
}
