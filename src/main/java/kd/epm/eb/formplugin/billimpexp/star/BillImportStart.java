package kd.epm.eb.formplugin.billimpexp.star;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BaseDataCell;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.billimpexp.ImportLogger;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 单据引入：下载模板（表头见 BillImpExpUtils），读上传的文件生成单据（单据头有值的行开始一张新单据，分录列有值的行为该单据的一行分录），
 * 回填基础资料，经引入插件校验后保存，错误写回文件供下载。
 */
public class BillImportStart {
    private static final Log log = LogFactory.getLog(BillImportStart.class);
    private static final String HANDLER_PARAM = "IMPORTHANDLERCLASSNAME";

    private String entityKey;
    private boolean showEntryColGroup;
    private List<AbstractBillImportHandler> importHandlers;
    private BillColGroup billColGroup;
    private ImportContext importContext;
    private Map<String, Object> params;
    private Workbook workbook;

    public BillImportStart(String entityKey) {
        this.entityKey = entityKey;
    }

    public void dowmTemplate(IFormView formView, Map<String, Object> params, String templateName) {
        List<AbstractBillImportHandler> handlers = parseImportHandler(formView, params, getEntityKey());
        BillColGroup colGroup = initBillColsInfo(getEntityKey(), handlers, null);
        Workbook book = BillImpExpUtils.buildXFileWithHead(colGroup);
        handlers.forEach(handler -> handler.afterBuildBillTemplate(book, colGroup));
        WriteExcelUtil.downFile(formView, book, (templateName == null ? colGroup.getTitle() : templateName) + ".xlsx");
    }

    /** 读上传的文件、解析引入插件及列组；文件读不出时提示并返回 false */
    public boolean initContext(IFormView formView, Map<String, Object> params) {
        this.params = params == null ? new HashMap<>(0) : params;
        List<InputStream> files = UploadUtil.getFileInputStreams(formView.getPageCache().get("file_url"));
        try (InputStream in = files.get(0)) {
            this.workbook = WorkbookFactory.create(in);
        } catch (Exception e) {
            log.error("BillImportStart-initContext", e);
            formView.showTipNotification(ResManager.loadKDString("读取引入文件失败，请检查文件格式", "BillImportStart_1", "epm-eb-formplugin"));
            return false;
        }
        this.importHandlers = parseImportHandler(formView, params, getEntityKey());
        this.billColGroup = initBillColsInfo(getEntityKey(), importHandlers, workbook.getSheetAt(0));
        this.importContext = new ImportContext(billColGroup);
        importHandlers.forEach(handler -> handler.setImportContext(importContext));
        return true;
    }

    public boolean importData(IFormView formView, Map<String, Object> params) {
        if (!initContext(formView, params)) {
            return false;
        }
        Sheet sheet = workbook.getSheetAt(0);
        Set<Integer> errorBillSeqs = new HashSet<>(16);
        Map<Integer, DynamicObject> bills = readBills(sheet, errorBillSeqs);
        int readCount = bills.size();
        errorBillSeqs.forEach(bills::remove);
        importHandlers.forEach(handler -> handler.beforeSaveData(bills, workbook, this.params));
        // 失败的：读出时出错的及引入插件保存前去掉的
        int errorCount = readCount - bills.size();
        saveData(bills);
        importHandlers.forEach(handler -> handler.finishSaveData(bills));
        importHandlers.forEach(handler -> handler.afterSaveData(bills));
        addOpLog(formView, bills, errorCount);
        return finishImport(formView, bills, workbook, sheet, errorCount);
    }

    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        BillColGroup colGroup = loadBillGroupInfo(entityKey);
        colGroup.setShowEntryColGroup(showEntryColGroup);
        impHandlerList.forEach(handler -> handler.addBillColsInfo(colGroup));
        if (sheet != null) {
            checkBillColGroup(readBillColGroupOnFile(sheet), colGroup);
        } else {
            BillImpExpUtils.updateColIndex(colGroup, new Count(0));
        }
        return colGroup;
    }

    protected BillColGroup loadBillGroupInfo(String entityKey) {
        return BillImpExpUtils.getColConfig(entityKey, MetadataServiceHelper.getDataEntityType(entityKey), true);
    }

    /** 文件字段标识行上的列（键“列组.字段”，名称列也在内），按列组 */
    protected Map<String, BillColGroup> readBillColGroupOnFile(Sheet sheet) {
        Map<String, BillColGroup> groups = new HashMap<>(4);
        Row keyRow = sheet.getRow(showEntryColGroup ? 3 : 2);
        if (keyRow == null) {
            return groups;
        }
        for (int c = 0; c < keyRow.getLastCellNum(); c++) {
            String key = POIUtils.getStringValue(keyRow.getCell(c));
            int dot = key.indexOf('.');
            if (dot > 0) {
                ExcelCol col = new ExcelCol(key.substring(dot + 1), null);
                col.setColIndex(c);
                groups.computeIfAbsent(key.substring(0, dot), k -> new BillColGroup(k, null, false))
                        .getBaseCols().put(col.getKey(), col);
            }
        }
        return groups;
    }

    /** 列组各列取文件上的列号，文件上没有的列为 -1；缺必录列时报错 */
    protected void checkBillColGroup(Map<String, BillColGroup> groupsOnFile, BillColGroup colGroup) {
        List<String> missing = new ArrayList<>(4);
        setColIndexByFile(groupsOnFile, colGroup, missing);
        if (!missing.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("引入文件缺少必录列：%1，请使用下载的模板", "BillImportStart_2",
                    "epm-eb-formplugin", String.join("、", missing)));
        }
    }

    private void setColIndexByFile(Map<String, BillColGroup> groupsOnFile, BillColGroup colGroup, List<String> missing) {
        BillColGroup fileGroup = groupsOnFile.get(colGroup.getGroupKey());
        for (ExcelCol col : colGroup.getBaseCols().values()) {
            ExcelCol fileCol = fileGroup == null ? null : fileGroup.getBaseCols().get(col.getKey());
            col.setColIndex(fileCol == null ? -1 : fileCol.getColIndex());
            if (fileCol == null && col.isMustInput()) {
                missing.add(col.getTitle());
            }
        }
        colGroup.getChildEntrys().values().forEach(entry -> setColIndexByFile(groupsOnFile, entry, missing));
    }

    /** 按行读出单据（键为单据序号），并回填基础资料；出错的单据序号记入 errorBillSeqs */
    private Map<Integer, DynamicObject> readBills(Sheet sheet, Set<Integer> errorBillSeqs) {
        Map<Integer, DynamicObject> bills = new LinkedHashMap<>(16);
        List<BaseDataCell> cells = new ArrayList<>(16);
        Map<String, DynamicObject> currentRows = new HashMap<>(4);
        DynamicObject bill = null;
        int billSeq = -1;
        for (int r = BillImpExpUtils.headRowCount(billColGroup); r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            if (hasValue(row, billColGroup)) {
                if (bill != null) {
                    fireAfterReadOneBill(billSeq, bill);
                }
                currentRows.clear();
                bill = readGroup(row, r, billColGroup, null, ++billSeq, cells, errorBillSeqs);
                bills.put(billSeq, bill);
            } else if (bill == null) {
                continue;
            }
            for (BillColGroup entry : billColGroup.getChildEntrys().values()) {
                readEntry(row, r, entry, bill, billSeq, currentRows, cells, errorBillSeqs);
            }
            for (AbstractBillImportHandler handler : importHandlers) {
                handler.afterReadRow(row, r, billSeq, bill);
            }
        }
        if (bill != null) {
            fireAfterReadOneBill(billSeq, bill);
        }
        fillBaseData(cells, errorBillSeqs);
        return bills;
    }

    private void fireAfterReadOneBill(int billSeq, DynamicObject bill) {
        importHandlers.forEach(handler -> handler.afterReadOneBill(billSeq, bill));
    }

    private void readEntry(Row row, int rowIndex, BillColGroup entry, DynamicObject parent, int billSeq,
            Map<String, DynamicObject> currentRows, List<BaseDataCell> cells, Set<Integer> errorBillSeqs) {
        DynamicObject entryRow;
        if (hasValue(row, entry)) {
            entryRow = readGroup(row, rowIndex, entry, parent, billSeq, cells, errorBillSeqs);
            currentRows.put(entry.getGroupKey(), entryRow);
        } else {
            entryRow = currentRows.get(entry.getGroupKey());
        }
        if (entryRow != null) {
            for (BillColGroup sub : entry.getChildEntrys().values()) {
                readEntry(row, rowIndex, sub, entryRow, billSeq, currentRows, cells, errorBillSeqs);
            }
        }
    }

    private boolean hasValue(Row row, BillColGroup group) {
        for (ExcelCol col : group.getBaseCols().values()) {
            if (col.getColIndex() >= 0 && !POIUtils.getStringValue(row.getCell(col.getColIndex())).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject readGroup(Row row, int rowIndex, BillColGroup group, DynamicObject parentObj, int billSeq,
            List<BaseDataCell> cells, Set<Integer> errorBillSeqs) {
        DynamicObject obj = doBuildObj(group, parentObj, params);
        if (obj.getLong("id") == 0L) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        importContext.getRowIndexIdMap().put(obj.getLong("id"), rowIndex);
        for (ExcelCol col : group.getBaseCols().values()) {
            if (col.getColIndex() < 0 || col.isNoDB()) {
                continue;
            }
            String text = POIUtils.getStringValue(row.getCell(col.getColIndex()));
            String error = null;
            if (text.isEmpty()) {
                if (col.isMustInput()) {
                    error = ResManager.loadResFormat("%1不能为空", "BillImportStart_3", "epm-eb-formplugin", col.getTitle());
                }
            } else if (col instanceof BaseDataCol) {
                cells.add(new BaseDataCell(obj, (BaseDataCol) col, text, rowIndex, billSeq));
            } else if (!setValue(obj, col.getKey(), text)) {
                error = ResManager.loadResFormat("%1的值“%2”格式不正确", "BillImportStart_4", "epm-eb-formplugin", col.getTitle(), text);
            }
            if (error != null) {
                addError(rowIndex, billSeq, error, errorBillSeqs);
            }
        }
        for (AbstractBillImportHandler handler : importHandlers) {
            handler.afterReadOneGroupBase(rowIndex, row, group, billSeq, obj);
        }
        return obj;
    }

    /** 按字段类型转换后赋值；转换失败返回 false */
    private static boolean setValue(DynamicObject obj, String key, String text) {
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(key);
        Class<?> type = prop == null ? String.class : prop.getPropertyType();
        Object value = text;
        try {
            if (BigDecimal.class.equals(type)) {
                value = new BigDecimal(text);
            } else if (Long.class.equals(type) || long.class.equals(type)) {
                value = Long.valueOf(text);
            } else if (Integer.class.equals(type) || int.class.equals(type)) {
                value = Integer.valueOf(text);
            } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                value = "true".equalsIgnoreCase(text) || "1".equals(text);
            } else if (java.util.Date.class.equals(type)) {
                value = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            }
        } catch (NumberFormatException | ParseException e) {
            return false;
        }
        obj.set(key, value);
        return true;
    }

    private void addError(int rowIndex, int billSeq, String error, Set<Integer> errorBillSeqs) {
        errorBillSeqs.add(billSeq);
        getLogger().addLog(rowIndex, error);
    }

    /** 按编码查出基础资料回填；合并查询的列按基础资料一起查，其余按列查 */
    private void fillBaseData(List<BaseDataCell> cells, Set<Integer> errorBillSeqs) {
        Map<String, List<BaseDataCell>> cellGroups = new LinkedHashMap<>(8);
        for (BaseDataCell cell : cells) {
            BaseDataCol col = cell.getCol();
            cellGroups.computeIfAbsent(col.isCombineQ() ? col.getBaseDataKey() : col.getBaseDataKey() + "|" + col.getKey(),
                    k -> new ArrayList<>(16)).add(cell);
        }
        for (List<BaseDataCell> groupCells : cellGroups.values()) {
            BaseDataCol col = groupCells.get(0).getCol();
            String baseDataKey = col.getBaseDataKey();
            Set<String> numbers = new HashSet<>(groupCells.size());
            groupCells.forEach(cell -> numbers.add(cell.getNumber()));
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("number", QCP.in, numbers));
            importHandlers.forEach(handler -> handler.beforeBaseDataQuery(filters, baseDataKey, col.isCombineQ() ? null : col.getKey()));
            Map<String, Set<Long>> numbMapId = new HashMap<>(numbers.size());
            for (DynamicObject found : QueryServiceHelper.query(baseDataKey, "id,number", filters.toArray(new QFilter[0]))) {
                numbMapId.computeIfAbsent(found.getString("number"), k -> new HashSet<>(2)).add(found.getLong("id"));
            }
            boolean filled = false;
            for (AbstractBillImportHandler handler : importHandlers) {
                filled |= handler.fillBackBaseDataInfo(groupCells, baseDataKey, numbMapId, "number", errorBillSeqs);
            }
            if (!filled) {
                fillBackBaseData(groupCells, baseDataKey, numbMapId, errorBillSeqs);
            }
        }
    }

    private void fillBackBaseData(List<BaseDataCell> cells, String baseDataKey, Map<String, Set<Long>> numbMapId,
            Set<Integer> errorBillSeqs) {
        Set<Object> ids = new HashSet<>(16);
        numbMapId.values().forEach(ids::addAll);
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), baseDataKey);
        for (BaseDataCell cell : cells) {
            Set<Long> found = numbMapId.get(cell.getNumber());
            if (found == null) {
                addError(cell.getRowIndex(), cell.getBillSeq(), ResManager.loadResFormat("%1编码【%2】不存在或不可用",
                        "BillImportStart_5", "epm-eb-formplugin", cell.getCol().getTitle(), cell.getNumber()), errorBillSeqs);
            } else if (found.size() > 1) {
                addError(cell.getRowIndex(), cell.getBillSeq(), ResManager.loadResFormat("%1编码【%2】对应多个资料",
                        "BillImportStart_6", "epm-eb-formplugin", cell.getCol().getTitle(), cell.getNumber()), errorBillSeqs);
            } else {
                cell.getRowObj().set(cell.getCol().getField(), objs.get(found.iterator().next()));
            }
        }
    }

    /** 建行对象：单据头为新单据，分录行加到上级行的分录里 */
    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
        if (parentObj == null) {
            return BusinessDataServiceHelper.newDynamicObject(getEntityKey());
        }
        return parentObj.getDynamicObjectCollection(billColGroup.getGroupKey()).addNew();
    }

    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
        if (!dynamicObjects.isEmpty()) {
            SaveServiceHelper.save(dynamicObjects.values().toArray(new DynamicObject[0]));
        }
    }

    /** 无错时提示成功并返回 true；有错时把错误写回文件供下载，返回 false（引入界面不关闭） */
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets,
            Sheet sheet, int errorBillSize) {
        if (getLogger().getLogInfos().isEmpty()) {
            formView.showSuccessNotification(ResManager.loadResFormat("成功引入%1条数据", "BillImportStart_7",
                    "epm-eb-formplugin", dynamicObjects.size()));
            return true;
        }
        getLogger().writeLog2Sheet(sheet);
        formView.showTipNotification(ResManager.loadResFormat("成功引入%1条数据，失败%2条，请查看失败详情", "BillImportStart_8",
                "epm-eb-formplugin", dynamicObjects.size(), errorBillSize));
        WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("引入错误信息.xlsx", "BillImportStart_9", "epm-eb-formplugin"));
        return false;
    }

    private void addOpLog(IFormView formView, Map<Integer, DynamicObject> bills, int errorCount) {
        try {
            StringBuilder logInfo = new StringBuilder(ResManager.loadResFormat("成功引入%1条数据，失败%2条",
                    "BillImportStart_10", "epm-eb-formplugin", bills.size(), errorCount));
            importHandlers.forEach(handler -> handler.addOpLog(getEntityKey(), bills.size(), errorCount, bills.values(), logInfo));
            OperationLogUtil.log(formView.getFormShowParameter().getAppId(), getEntityKey(),
                    ResManager.loadKDString("文件引入", "BillImportStart_13", "epm-eb-formplugin"), logInfo.toString());
        } catch (Exception e) {
            log.error("BillImportStart-addOpLog", e);
            formView.showTipNotification(ResManager.loadKDString("添加操作日志失败，请联系管理员查看日志进行分析",
                    "BillImportStart_17", "epm-eb-formplugin"));
        }
    }

    /** 引入插件：参数 IMPORTHANDLERCLASSNAME 指定的（表单参数、页面缓存或调用参数），及注册在单据表单上的 */
    protected List<AbstractBillImportHandler> parseImportHandler(IFormView formView, Map<String, Object> params, String entityKey) {
        List<AbstractBillImportHandler> result = new ArrayList<>(4);
        String className = formView.getFormShowParameter().getCustomParam(HANDLER_PARAM);
        if (StringUtils.isEmpty(className)) {
            className = formView.getPageCache().get(HANDLER_PARAM);
        }
        if (StringUtils.isEmpty(className) && params != null) {
            className = (String) params.get(HANDLER_PARAM);
        }
        addHandler(result, className);
        parseImportHandlerOnForm(result, entityKey);
        result.forEach(handler -> handler.init(formView, params, entityKey));
        return result;
    }

    protected void parseImportHandlerOnForm(List<AbstractBillImportHandler> result, String entityKey) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
        if (formConfig != null) {
            for (Plugin plugin : formConfig.getPlugins()) {
                if (plugin.isEnabled()) {
                    addHandler(result, plugin.getClassName());
                }
            }
        }
    }

    private static void addHandler(List<AbstractBillImportHandler> result, String className) {
        if (StringUtils.isEmpty(className)) {
            return;
        }
        try {
            Object instance = TypesContainer.createInstance(className);
            if (instance instanceof AbstractBillImportHandler) {
                result.add((AbstractBillImportHandler) instance);
            }
        } catch (Exception e) {
            log.error("parseImportHandler", e);
            throw new KDBizException(ResManager.loadKDString("插件解析失败，请联系管理员查看日志进行分析", "BillImportStart_14", "epm-eb-formplugin"));
        }
    }

    public ImportLogger getLogger() {
        return importContext.getImportLogger();
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setShowEntryColGroup(boolean showEntryColGroup) {
        this.showEntryColGroup = showEntryColGroup;
    }
}
