/*
 * Imports dimension member relation records from an uploaded Excel sheet into the
 * epm_dimmemberrelation entity for the relation scheme chosen in the opening view, and also serves
 * the matching blank template. Upload events keep the attachment URL list in the page cache under
 * "file_url". Clicking OK reads the sheet, validExcel checks the header row and every cell, toObj
 * turns the rows into entity objects, and saveImportData updates matching records or inserts new
 * ones. The relation definition comes from the parent view's page cache, while the model, scheme
 * id, expected headers and property map come from the show parameters. toObj must run before
 * saveImportData, because it caches the "select" list of dimension fields that the key and load
 * helpers read.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.CellDropdown;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves as both a form plugin and the attachment panel's upload listener, so uploads and removals
 * reach upload and afterRemove below.
 */
public class DimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(DimensionRelationUploadPlugin.class);

    /**
     * Show-parameter key whose String value is the relation scheme id. getSchemeId reads it, and
     * the save and existing-record paths parse it to a Long.
     */
    private static final String CURRENT_SCHEME_ID = "currentNodeId";
    /**
     * Workbook template path used both for the blank template and for the error report, so both
     * files share one layout.
     */
    private static final String TEMPPATH = "dimensionrelation/dimensionrelation.xlsx";
    /**
     * Separator between the values joined by getMemRelationDyKey; e.g. dimension ids 101 and 202
     * with no periods give "101$_$202$_$0$_$0".
     */
    private static final String SPILTSTR = "$_$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});

        // Registering this plugin on the panel is what keeps the cached file_url list in step with
        // the attachments.
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
        // Limits the attachment panel to one file per import.
        Map<String, Object> dataMap = new HashMap(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // Only the two buttons registered in registerListener are handled; any other key falls
        // through with no effect.
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the relation definition that the parent view stored Base64-serialized under
     * "dimRelation", or null when that entry is missing or empty. Both validExcel and toObj stop
     * early on null.
     */
    private DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        String relationCache = getView().getParentView().getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    /**
     * Runs one import and always ends by returning a result map to the parent and closing the
     * form. The count is 0 when the sheet has no rows and -1 when validation fails; otherwise it
     * is the saved-record count, plus a repeat flag.
     */
    private void importData() {
        int count = 0;
        // Expected header texts, one per column; their count sets how many columns the sheet
        // reader takes.
        List<String> head = (List<String>) this.getView().getFormShowParameter().getCustomParam("head");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, head.size());
        String fileUrl = this.getPageCache().get("file_url");
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("count", count);
        List<String[]> dataList = ExcelImExportUtils.getInstance().read(fileUrl, sheet);
        if (CollectionUtils.isEmpty(dataList)) {
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
            return;
        }
        Map<Integer, String> headKey = new HashMap<>(16);
        // validExcel fills headKey with column index to field key and, on success, removes the
        // header row from dataList, so later sizes count data rows only.
        if (!this.validExcel(dataList, head, headKey)) {
            resultMap.put("count", -1);
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
            return;
        }
        List<DynamicObject> mapObjList = this.toObj(dataList, headKey);

        count = saveImportData(mapObjList);
        resultMap.put("count", count);
        // saveImportData skips rows whose dimension and period values repeat an earlier row, so a
        // count lower than the row count flags duplicates; e.g. 5 rows with 2 identical ones save
        // 4 and set repeat to true.
        if (count != dataList.size()) {
            resultMap.put("repeat", true);
        } else {
            resultMap.put("repeat", false);
        }
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * Looks up the id of the custom property value whose owning property id and number match the
     * cell. property must hold a numeric id, because it is parsed with Long.parseLong.
     */
    private DynamicObject getProperty(String property, String number) {
        QFilter qFilter = new QFilter("property", "=", Long.parseLong(property));
        QFilter qFilter1 = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter[]{qFilter, qFilter1});

    }

    /**
     * Returns true only when the header row matches the expected headers and every data cell
     * passes its check. Header checking stops at the first bad column. Cell errors are gathered
     * across all rows, and one error workbook is exported at the end.
     */
    private Boolean validExcel(List<String[]> dataList, List<String> head, Map<Integer, String> headKey) {
        // hasErr doubles as the early return value, so an empty list is rejected with false.
        boolean hasErr = Boolean.FALSE;
        if (dataList == null || dataList.size() == 0) {
            return hasErr;
        }
        Long modelId = this.getModelId();
        String[] strings = dataList.get(0);
        List<ExcelImExportUtils.ErrorMark> errorMarkList = new ArrayList<>(16);
        for (int i = 0; i < strings.length; i++) {
            String headStr = strings[i];
            // Each header cell must carry its key in parentheses. For "Entity(dimension1)",
            // splitting at the first '(' gives "dimension1)", and dropping the last character
            // gives "dimension1". That key must equal the key taken the same way from the expected
            // header at the same index.
            if (!StringUtils.isEmpty(headStr) && headStr.contains("(")) {
                String number = headStr.split("\\(")[1];
                String numberKey = number.substring(0, number.length() - 1);
                String headNumber = head.get(i).split("\\(")[1];
                String headNumberKey = headNumber.substring(0, headNumber.length() - 1);
                if (numberKey.equals(headNumberKey)) {
                    // A key already mapped to an earlier column is not mapped again, so only its
                    // first column is read.
                    if (!headKey.containsValue(headNumberKey)) {
                        headKey.put(i, headNumberKey);
                    }
                } else {
                    hasErr = Boolean.TRUE;
                }
            } else {
                hasErr = Boolean.TRUE;
            }
            if (hasErr) {
                errorMarkList.add(new ExcelImExportUtils.ErrorMark(0, ResManager
                        .loadKDString("维度头导入错误", "DimensionRelationUploadPlugin_15", "epm-eb-formplugin",
                                new Object[0])));
                dataList.set(0, strings);
                break;
            }
        }
        if (hasErr) {
            this.exportExcel(dataList, errorMarkList);
            return false;
        }
        // With the header removed, the error marks below use j as the index among data rows.
        dataList.remove(0);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        DimRelation curRelation = getCurRelation();
        // Without a cached relation definition the import fails, and no error workbook is
        // produced.
        if (curRelation == null) {
            return false;
        }
        // Entries keyed by dimension number; when two entries share a number, the later one wins.
        Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap().values().stream()
                .collect(Collectors.toMap(DimRelationEntry::getDimNumber, v -> v, (o1, o2) -> o2));
        for (int j = 0; j < dataList.size(); j++) {
            Member startMember = null, endMember = null;
            String[] dataArr = dataList.get(j);
            for (Map.Entry<Integer, String> entry : headKey.entrySet()) {
                String value = dataArr[entry.getKey()];
                String headField = entry.getValue();
                // Member columns are those whose key is not status, a period or a Range column.
                // They must not be empty.
                if (null != head && !"status".equals(headField) && !"startperiod".equals(headField) && !"endperiod".equals(headField) && !headField.contains("Range")) {
                    if (StringUtils.isEmpty(value)) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager
                                .loadResFormat(" %1的成员不能为空", "DimensionRelationUploadPlugin_0", "epm-eb-formplugin",
                                        new Object[]{headField})));
                        hasErr = Boolean.TRUE;
                    } else {

                        // Permitted member ids per dimension. They are consulted only for users
                        // without root permission on the model.
                        Map<String, Set<Long>> dimPermMembIdMap = DimensionRelationUtils
                                .getDimPermMemIdMap(modelCache, curRelation);
                        DimRelationEntry relationEntry = relationDimMap.get(headField);
                        Long propertyId = relationEntry.getPropertyId();
                        // A non-zero property id means the column holds values of a custom
                        // property, so the cell is checked against that property's value numbers
                        // instead of against dimension members.
                        if (propertyId != 0) {
                            CustomProperty customProperty = memberPropCache.getProperty(propertyId);
                            List<CustomPropertyValue> propertyValues = memberPropCache
                                    .getPropertyValuesByProp(relationEntry.getDimNumber(), propertyId);
                            List<String> propertyValueNumbers = propertyValues.stream()
                                    .map(CustomPropertyValue::getNumber).collect(Collectors.toList());
                            if (!propertyValueNumbers.contains(value)) {
                                errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager
                                        .loadResFormat("%1不是属性[%2]的成员", "DimensionRelationUploadPlugin_16",
                                                "epm-eb-formplugin", new Object[]{value,
                                                        customProperty.getNumber()})));
                                hasErr = Boolean.TRUE;
                            }
                        } else {
                            // Otherwise the cell must be a member of the dimension in the entry's
                            // view, and a user without root permission on the model must also have
                            // permission on that member.
                            Long viewId = relationEntry.getViewId();
                            Member member = modelCache.getMember(headField, viewId, value);
                            if (member == null) {
                                errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager.loadResFormat("%1不是维度[%2]的成员",
                                        "DimensionRelationUploadPlugin_1", "epm-eb-formplugin",
                                        new Object[]{value, headField})));
                                hasErr = Boolean.TRUE;
                            }
                            boolean modelManage = MemberPermHelper
                                    .ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(modelId));
                            if (!modelManage) {
                                boolean hasPerm = DimensionRelationUtils
                                        .memberHasPerm(modelCache, dimPermMembIdMap.get(headField), relationEntry,
                                                value);
                                if (!hasPerm) {
                                    errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager
                                            .loadResFormat("成员%1没有权限",
                                                    "DimensionRelationUploadPlugin_17", "epm-eb-formplugin",
                                                    new Object[]{value})));
                                    hasErr = Boolean.TRUE;
                                }

                            }
                        }
                    }
                }
                // Range columns are named after their dimension plus "Range"; e.g. key
                // "EntityRange" is checked through the entry for "Entity". The property range set
                // applies when that entry has a property, and the plain range set applies
                // otherwise.
                if (headField.contains("Range")) {
                    DimRelationEntry relationEntry = relationDimMap.get(headField.replace("Range", ""));
                    Long propertyId = relationEntry.getPropertyId();
                    boolean rangeIsValid;
                    if (propertyId != 0) {
                        PropRangeEnum propRange = PropRangeEnum.getRangeByName(value);
                        rangeIsValid = DimensionRelationUtils.VALID_PROP_RANGE.contains(propRange);
                    } else {
                        RangeEnum range = RangeEnum.getRangeByName(value);
                        rangeIsValid = DimensionRelationUtils.VALID_RANGE.contains(range);
                    }
                    if (!rangeIsValid) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager
                                .loadResFormat("%1不是有效的成员范围",
                                        "DimensionRelationUploadPlugin_22", "epm-eb-formplugin",
                                        new Object[]{value})));
                        hasErr = Boolean.TRUE;
                    }
                }
                // Period cells are optional, but a non-empty value must be a budget period member.
                if ("startperiod".equals(headField) && !StringUtils.isEmpty(value)) {
                    startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), value);
                    if (startMember == null) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j,
                                ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18",
                                        "epm-eb-formplugin", new Object[]{value})));
                        hasErr = Boolean.TRUE;
                    }

                }
                if ("endperiod".equals(headField) && !StringUtils.isEmpty(value)) {
                    endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), value);
                    if (endMember == null) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j,
                                ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18",
                                        "epm-eb-formplugin", new Object[]{value})));
                        hasErr = Boolean.TRUE;
                    }
                }

                // Once both periods of the row are found, the start period must not come after the
                // end period according to BgPeriodHelper.comparePeriod.
                if (startMember != null && endMember != null) {
                    if (BgPeriodHelper.comparePeriod(startMember.getNumber(), endMember.getNumber()) > 0) {
                        errorMarkList.add(new ExcelImExportUtils.ErrorMark(j, ResManager
                                .loadResFormat("禁用期间应大于或等于启用期间。", "DimensionRelationListPlugin_41",
                                        "epm-eb-formplugin", new Object[0])));
                        hasErr = Boolean.TRUE;
                    }
                }
            }
        }

        // All collected errors go out in one exported workbook, and validation fails.
        if (hasErr) {
            this.exportExcel(dataList, errorMarkList);
        }
        return !hasErr;
    }

    /**
     * Rebuilds the scheme's header rows and dropdowns, writes the data rows with their error marks
     * into a copy of the template, and sends the file to the client. The file name combines the
     * localized error title with the current date in yyyyMMdd form.
     */
    private void exportExcel(List<String[]> dataList, List<ExcelImExportUtils.ErrorMark> errorMarkList) {
        String filename = this.getFileName(ResManager
                .loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7", "epm-eb-formplugin", new Object[0]));
        Pair<List<String[]>, List<CellDropdown>> headDataInfo = DimensionRelationUtils.getHeadDataInfo(getSchemeId());

        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        String url = ExcelImExportUtils.getInstance()
                .writeWithTemplateWithError(TEMPPATH, filename, headDataInfo.getLeft(), dataList, sheet, errorMarkList,
                        headDataInfo.getRight());
        ExcelImExportUtils.getInstance().download(this.getView(), url);
    }

    /**
     * Builds one unsaved epm_dimmemberrelation object per data row and assumes the rows have
     * passed validExcel. It also caches the comma-joined dimension field names of the first row,
     * e.g. "dimension1,dimension2,", which saveImportData, getExitsMemRelationDyMap and
     * getMemRelationDyKey all read. An existing "select" entry is left as it is.
     */
    private List<DynamicObject> toObj(List<String[]> dataList, Map<Integer, String> headKey) {
        List<DynamicObject> objList = new ArrayList<>(dataList.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // Maps each dimension key to a property id string; an empty value or "0" means the column
        // holds dimension members.
        Map<String, String> propertyMap = (Map<String, String>) this.getView().getFormShowParameter()
                .getCustomParam("property");

        DimRelation curRelation = getCurRelation();
        if (curRelation == null) {
            return objList;
        }
        Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap();

        StringBuilder select = new StringBuilder();
        for (String[] row : dataList) {
            // 启用禁用 启用期间 禁用期间
            DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_dimmemberrelation"));
            dynamicObject.set("relationid", getSchemeId());
            long startPeriod = 0, endPeriod = 0;
            String status;
            // The column layout is positional. When both period columns are mapped, status is
            // third from last and the start and end periods are the last two columns; otherwise
            // status is the last column. An empty or unknown period stays 0.
            if (headKey.containsValue("startperiod") && headKey.containsValue("endperiod")) {

                Member startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        row[row.length - 2]);
                if (startMember != null) {
                    startPeriod = startMember.getId();
                }
                Member endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        row[row.length - 1]);
                if (endMember != null) {
                    endPeriod = endMember.getId();
                }
                status = row[row.length - 3];
            } else {
                status = row[row.length - 1];
            }
            dynamicObject.set("startperiod", startPeriod);
            dynamicObject.set("endperiod", endPeriod);
            // Only the localized disabled label turns status off; any other text, including an
            // empty cell, stores true.
            dynamicObject.set("status", ResManager
                    .loadKDString("禁用", "OffsetRuleListPlugin_8",
                            "epm-eb-formplugin", new Object[0]).equals(status) ? Boolean.FALSE : Boolean.TRUE);
            // index numbers the dimension fields and advances only on a Range column, so each
            // dimension column must be followed by its Range column. For example, columns Entity,
            // EntityRange, Account, AccountRange fill dimension1, dimension1range, dimension2 and
            // dimension2range.
            int index = 1;
            for (int i = 0; i < row.length; i++) {
                String head = headKey.get(i);
                if (null != head && !"status".equals(head) && !"startperiod".equals(head) && !"endperiod".equals(head) && !head
                        .contains("Range")) {
                    String property = propertyMap.get(head);
                    if (!StringUtils.isEmpty(property) && !"0".equals(property)) {
                        // For a dimension bound to a property, stores the property value id rather
                        // than a member id.
                        dynamicObject.set("dimension" + index, getProperty(property, row[i]).get("id"));
                    } else {
                        Member member = modelCache.getMember(head, row[i]);
                        dynamicObject.set("dimension" + index, member.getId());
                    }
                    // select grows on every row, but only the text built from the first row
                    // reaches the cache below.
                    select.append("dimension").append(index).append(",");
                } else if (null != head && head.contains("Range")) {
                    // Here the relation entries are keyed by field name, e.g. "dimension1", unlike
                    // the map keyed by dimension number in validExcel.
                    DimRelationEntry relationEntry = relationDimMap.get("dimension" + index);

                    int rangeIndex;
                    if (relationEntry.getPropertyId() != 0) {
                        PropRangeEnum propRange = PropRangeEnum.getRangeByName(row[i]);
                        if (propRange != null) {
                            rangeIndex = propRange.getIndex();
                        } else {
                            // A range name that does not resolve falls back to PROP_DETAIL for
                            // property dimensions.
                            rangeIndex = PropRangeEnum.PROP_DETAIL.getIndex();
                        }
                    } else {
                        RangeEnum range = RangeEnum.getRangeByName(row[i]);
                        if (range != null) {
                            rangeIndex = range.getIndex();
                        } else {
                            // For ordinary dimensions, a range name that does not resolve falls
                            // back to ONLY.
                            rangeIndex = RangeEnum.ONLY.getIndex();
                        }
                    }
                    dynamicObject.set("dimension" + index + "range", rangeIndex);
                    index++;
                }
            }
            objList.add(dynamicObject);
            if (null == this.getPageCache().get("select")) {
                this.getPageCache().put("select", select.toString());
            }
        }
        return objList;
    }

    /**
     * Writes the objects and returns how many were saved. Rows are matched on dimension values
     * plus start and end periods. A match updates the existing record's status, periods, range
     * fields and modifier. A new key gets the model, creator and the next dseq. A key already seen
     * in the same list is skipped, so the first occurrence wins.
     */
    private int saveImportData(List<DynamicObject> mapObjList) {
        int count = 0;
        if (mapObjList == null || mapObjList.size() == 0) {
            return count;
        }
        Map<String, DynamicObject> existsDyMap = this.getExitsMemRelationDyMap();

        Long relationId = IDUtils.toLong(this.getSchemeId());
        int maxSeq = DimensionRelationUtils.getMaxSeq(relationId);

        // split drops the trailing empty item, so "dimension1,dimension2," gives two fields and
        // the range fields dimension1range and dimension2range.
        String[] dims = getPageCache().get("select").split(",");
        List<String> dimRangeFields = Arrays.stream(dims).map(dim -> dim + "range").collect(Collectors.toList());
        List<DynamicObject> saveExistsDys = new ArrayList<>(16);
        List<DynamicObject> saveNewDys = new ArrayList<>(16);

        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();

        Set<String> repeat = new HashSet<>(10);
        for (DynamicObject relationObj : mapObjList) {
            String curKey = getMemRelationDyKey(relationObj);

            if (repeat.add(curKey)) {
                if (existsDyMap.containsKey(curKey)) {
                    DynamicObject existsDy = existsDyMap.get(curKey);
                    existsDy.set("status", relationObj.get("status"));
                    existsDy.set("modifier", userId);
                    existsDy.set("modifytime", time);
                    existsDy.set("startperiod", relationObj.get("startperiod"));
                    existsDy.set("endperiod", relationObj.get("endperiod"));
                    dimRangeFields.forEach(field -> existsDy.set(field, relationObj.get(field)));
                    saveExistsDys.add(existsDy);
                } else {
                    relationObj.set("model", getModelId());

                    relationObj.set("creator", userId);
                    relationObj.set("createtime", time);
                    // New records get consecutive sequence numbers after the stored maximum; e.g.
                    // a maximum of 7 and three new rows give 8, 9 and 10.
                    maxSeq++;
                    relationObj.set("dseq", maxSeq);

                    relationObj.set("modifier", userId);
                    relationObj.set("modifytime", time);
                    saveNewDys.add(relationObj);
                }
            }
        }

        if (saveExistsDys.size() > 0) {
            SaveServiceHelper.update(saveExistsDys.toArray(new DynamicObject[0]));
            count += saveExistsDys.size();
        }
        if (saveNewDys.size() > 0) {
            SaveServiceHelper.save(saveNewDys.toArray(new DynamicObject[0]));
            count += saveNewDys.size();
        }
        // Runs on every non-empty list, because the first object always lands in one of the two
        // save lists.
        DimRelDao.getInstance().updateVersion(relationId);
        return count;
    }

    /**
     * Loads every stored relation record of this model and scheme, keyed the same way as imported
     * rows. When two records share a key, the one loaded later replaces the earlier one.
     */
    private Map<String, DynamicObject> getExitsMemRelationDyMap() {

        Map<String, DynamicObject> result = new HashMap<>(16);

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("relationid", "=", Long.parseLong(this.getSchemeId())));
        // The cached select string ends with a comma, so it joins directly onto the fixed fields,
        // giving e.g. "id,dimension1,dimension2,dimension1range,...". All six range fields are
        // loaded whatever the number of dimensions in use.
        String fields = "id," + getPageCache().get("select")
                + "dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,status,dseq,modifier,modifytime,startperiod,endperiod";

        DynamicObject[] dys = BusinessDataServiceHelper.load("epm_dimmemberrelation", fields, new QFilter[]{qFilter});

        for (DynamicObject dy : dys) {
            String key = getMemRelationDyKey(dy);
            result.put(key, dy);
        }
        return result;
    }

    /**
     * Joins the values of the select fields, then the start and end period ids, with SPILTSTR
     * between them. Status and range values are left out of the key, which is why an import can
     * overwrite them on a matching record.
     */
    private String getMemRelationDyKey(DynamicObject dy) {
        StringBuilder key = new StringBuilder();
        String select = getPageCache().get("select");
        for (String dim : select.split(",")) {
            key.append(dy.getString(dim)).append(SPILTSTR);
        }
        Long startPeriod;
        // Objects built by toObj hold the period as a raw Long, while loaded records do not, so
        // their id is read from the "_id" field. Both paths must yield the same number for the
        // keys to match.
        if (dy.get("startperiod") instanceof Long) {
            startPeriod = (Long) dy.get("startperiod");
        } else {
            startPeriod = dy.getLong("startperiod_id");
        }
        Long endPeriod;
        if (dy.get("endperiod") instanceof Long) {
            endPeriod = (Long) dy.get("endperiod");
        } else {
            endPeriod = dy.getLong("endperiod_id");
        }
        key.append(startPeriod).append(SPILTSTR).append(endPeriod);
        return key.toString();
    }

    /**
     * Writes a template with no data rows, the localized title at row 0 and the required-fields
     * tip at row 1. The client is asked to download it only when a URL comes back.
     */
    private void downloadTemplate() {
        Pair<List<String[]>, List<CellDropdown>> headDataInfo = DimensionRelationUtils.getHeadDataInfo(getSchemeId());
        String filename = this.getFileName("");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        sheet.setTitle(ResManager
                .loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19", "epm-eb-formplugin", new Object[0]));
        sheet.setTip(ResManager
                .loadKDString("红色*必填", "DimensionRelationUploadPlugin_20", "epm-eb-formplugin", new Object[0]));
        sheet.setTitlePosition(0, 0);
        sheet.setTipPosition(1, 0);
        String url = ExcelImExportUtils.getInstance()
                .writeWithTemplate(TEMPPATH, filename, headDataInfo.getLeft(), new ArrayList<>(1), sheet, null,
                        headDataInfo.getRight());

        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }

    }

    private String getFileName(String extName) {
        // Fills the localized name pattern with extName and the current date in yyyyMMdd form; the
        // template passes an empty extName.
        return ResManager.loadResFormat("维度成员关系%1_%2", "DimensionRelationUploadPlugin_21",
                "epm-eb-formplugin", new Object[]{extName, DateFormatUtils.format(new Date(), "yyyyMMdd")});
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
        }

        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }

        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));

    }

    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    private String getSchemeId() {
        return (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
    }

    /**
     * Returns the named show parameter parsed as a long, or 0 when it is missing or empty; a
     * non-numeric value makes parseLong throw.
     */
    public Long getBase2Id(String key) {
        Long id = 0L;
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam(key);
        if (!StringUtils.isEmpty(idStr)) {
            id = Long.parseLong(idStr);
        }
        return id;
    }

}
