/*
 * Shows the return records of one approval bill in read-only grids, one tab per apply template,
 * with grid columns built at runtime. The bill number and the entry-template configuration arrive
 * as custom form parameters. getEntryColMap joins them with the stored reject logs and each
 * template's writable approve-stage column settings into EntryColumn descriptions keyed by
 * template id. Every hook rebuilds these descriptions: loadCustomControlMetas adds columns and tab
 * titles to the page metadata, getEntityType adds matching non-persisted text properties to a
 * cloned entity type, beforeBindData and registerListener attach runtime field controls, and
 * onGetControl resolves h_ keys to text edits. afterCreateNewData then shows the used tabs and
 * fills grid rows from each reject log.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgRejectBillLogListPlugin extends AbstractFormPlugin  {
    /**
     * Logger for the clone failure in getEntityType and for the optional reject-log dump in
     * afterCreateNewData.
     */
    private static final Log log = LogFactory.getLog(BgRejectBillLogListPlugin.class);
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The show parameter is taken from the event source and passed down, so getEntryColMap
        // reads spNumber and entryTemplateCfg from it rather than from getView().
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Map<Long, EntryColumn> baseColsMap = getEntryColMap(formShowParameter);
        for (Map.Entry<Long, EntryColumn> entry : baseColsMap.entrySet()) {
            EntryColumn value = entry.getValue();
            // Templates that appear in the form configuration but have no reject log map to null,
            // so they get no column and no tab.
            if (value == null) {
                continue;
            }
            String entityKey = value.getEntityName();
            String index = getIndexFromEntityName(entityKey);
            EntryAp entryAp = initEntryAp(entityKey, value);
            Map<String, Object> mapEntry = new HashMap(16);
            mapEntry.put("id", entityKey);
            // Only the column list of the built entry control is sent, under the entity key, which
            // is the same key getEntityType uses for the added properties.
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            args.getItems().add(mapEntry);

            // The tab key is built from the entity suffix, so entryentity3 relabels tabpageap3
            // with the template name.
            String tabKey = "tabpageap" + index;
            Map<String, Object> props = new HashMap(1);
            props.put("id", tabKey);
            props.put("text", new LocaleString(value.getTemplateName()));
            args.getItems().add(props);
        }
    }

    /**
     * Removes every occurrence of entryentity, so entryentity7 gives 7; a key without that text
     * comes back unchanged.
     */
    private String getIndexFromEntityName(String entityKey) {
        return entityKey.replace("entryentity", "");
    }


    /**
     * Builds the entry layout for one template with one locked text field per column. The id and
     * key are both the column key, so the metadata, the entity properties and onGetControl all
     * meet on the same key.
     */
    private EntryAp initEntryAp (String entityKey, EntryColumn value) {
        EntryAp entryAp = createEntryAp(entityKey);
        for (BaseColumn allCol : value.getAllCols()) {
            // 创建 EntryFieldAp，用于控制分录列的编辑
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(allCol.getKey());
            fieldAp.setKey(allCol.getKey());
            fieldAp.setName(new LocaleString(allCol.getTitle())); // 列名称
            fieldAp.setFireUpdEvt(true); // 触发值更新事件
            fieldAp.setLock("new,edit,view");// 设置锁定属性（仅查看）
            TextField textField = createDynamicTextField(allCol.getKey(), allCol.getTitle());
            fieldAp.setField(textField);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }


    // 动态设置 字段
    public static TextField createDynamicTextField(String fieldKey, String fieldName) {
        // 创建 TextField（文本字段）
        TextField textField = new TextField();
        textField.setKey(fieldKey);  // 动态字段 Key
        textField.setName(new LocaleString(fieldName)); // 动态字段显示名称
        return textField;
    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // 简单起见，直接克隆旧的实体属性 但是实体编码必须跟 metas json 保持一致
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
            // A failed clone is logged and rethrown as KDException, and no new entity type is set.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        // 注册自定义扩展属性
        registerDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }
    /**
     * 动态创建 TextProp
     *
     * @param propName       属性名称（唯一标识）
     * @param displayName    显示名称（字段显示的标签）
     * @return 动态创建的 TextProp 实例
     */
    public static TextProp createDynamicTextProp(String propName, String displayName) {
        // 创建 TextProp 实例
        TextProp textProp = new TextProp();

        // 设置属性的唯一标识
        textProp.setName(propName);

        // 设置属性的显示名称
        textProp.setDisplayName(new LocaleString(displayName));

        // 设置是否数据库忽略（true 表示不存储到数据库）
        textProp.setDbIgnore(true);

        // 别名置空
        textProp.setAlias("");

        // 返回动态创建的属性实例
        return textProp;
    }

    /**
     * 注册动态扩展属性。
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // 动态注册分录列
        Map<Long, EntryColumn> entryColMap = getEntryColMap(null);
        for (Map.Entry<Long, EntryColumn> entry : entryColMap.entrySet()) {
            EntryColumn value = entry.getValue();
            if (value == null) {
                continue;
            }
            List<BaseColumn> allCols = value.getAllCols();

            // Every configured entity key of a template with reject logs must name an entry of the
            // original entity type, because the result is used directly.
            EntryType entryType = (EntryType) newMainType.getAllEntities().get(value.getEntityName());
            entryType.createPropIndexs(); // 注册属性索引 这里是个坑
            for (BaseColumn allCol : allCols) {
                TextProp dynamicTextProp = createDynamicTextProp(allCol.getKey(), allCol.getTitle());
                entryType.addProperty(dynamicTextProp);
            }
        }
    }


    /**
     * 为动态添加的列创建运行时控件，这样注册的事件才能找到控件。
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only keys with the h_ prefix are resolved here; all other keys keep the default lookup
        // from super.
        if (key.startsWith("h_")) {
            Map<Long, EntryColumn> entryColMap = getEntryColMap(null);
            for (Map.Entry<Long, EntryColumn> entry : entryColMap.entrySet()) {
                EntryColumn value = entry.getValue();
                if (value == null) {
                    continue;
                }
                List<BaseColumn> allCols = value.getAllCols();
                // The first template whose columns contain the key wins, in the HashMap iteration
                // order of template ids, so a key shared by two templates binds to one entry only.
                BaseColumn baseColumn = allCols.stream().filter(t -> t.getKey().equals(key)).findFirst().orElse(null);
                if (baseColumn != null) {
                    TextEdit textEdit = new TextEdit();
                    textEdit.setKey(key);
                    textEdit.setModel(getModel());
                    textEdit.setView(getView());
                    textEdit.setFieldKey(key);
                    // The entry key ties the edit to the grid of this template, so value events
                    // reach the right entry.
                    textEdit.setEntryKey(value.getEntityName());
                    e.setControl(textEdit);
                    break;
                }
            }

        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<Long, EntryColumn> entryColMap = getEntryColMap(null);
        for (Map.Entry<Long, EntryColumn> entry : entryColMap.entrySet()) {
            EntryColumn value = entry.getValue();
            if (value == null) {
                continue;
            }
            String entityKey = value.getEntityName();

            // The column controls are rebuilt from a fresh EntryAp and appended, with the view
            // set, to the live grid of the same entity key.
            EntryAp entryAp = initEntryAp(entityKey ,value);
            // The page layout must contain a grid for each configured entity key, since its items
            // are used without a check.
            EntryGrid entryGrid = getView().getControl(entityKey);
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<Long, EntryColumn> entryColMap = getEntryColMap(null);
        for (Map.Entry<Long, EntryColumn> entry : entryColMap.entrySet()) {
            EntryColumn value = entry.getValue();
            if (value == null) {
                continue;
            }
            String entityKey = value.getEntityName();

            EntryAp entryAp = initEntryAp(entityKey ,value);
            EntryGrid entryGrid = getView().getControl(entityKey);
            // Does the same attachment as beforeBindData at listener-registration time; each call
            // appends another set of controls to the grid's item list.
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }

    }




    /**
     * Builds the per-template column descriptions. A null parameter means the current view is
     * read. The map also holds null for each non-biz configuration whose template has no reject
     * log, so every caller skips nulls.
     */
    private Map<Long, EntryColumn> getEntryColMap(FormShowParameter formShowParameter) {
        // The reject logs of the bill decide which templates get columns.
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(getSpNumber(formShowParameter));

        Set<Long> templateIds = new HashSet(16);
        for (RejectLog rejectLog : rejectLogs) {
            templateIds.add(rejectLog.getTemplateId());
        }
        DynamicObjectCollection templates = QueryServiceHelper.query(
                "eb_applytemplate",
                "id, number, name, entrycfgjson_tag",
                new QFilter[]{new QFilter("id", "in", templateIds)});

        // 从表单参数中取分录模板配置
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        Map<Long, EntryColumn> baseColsMap = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String key = entry.getKey();
            // Configurations keyed with the biz prefix are never shown.
            if (key.startsWith("biz")) {
                continue;
            }
            EntryTemplateConfig entryValue = entry.getValue();
            long templateID = entryValue.getTemplateID();
            if (templateIds.contains(templateID)) {
                List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(templateID);
                // Keeps only column keys configured for the approve form type with the write edit
                // type.
                List<String> writeColKey = colCfgListByTemplateId.stream()
                        .filter(t -> t.getFormtype().equals(FormTypeEnum.APPROVE.getCode()))
                        .filter(t -> t.getEdittype().equals(ColCfgPropEnum.WRITE.getValue()))
                        .map(ApplyTemplateColCfgEntity::getColkey).collect(Collectors.toList());

                // get() throws NoSuchElementException when the query returned no template row with
                // this id.
                DynamicObject dynamicObject = templates.stream().filter(t -> t.getLong("id") == templateID).findFirst().get();
                String templateName = dynamicObject.getString("name");
                List<BaseColumn> entryColumns = entryValue.getEntryColumns();
                // Calculated columns are dropped even when they are writable.
                List<BaseColumn> collect = entryColumns.stream().filter(t -> writeColKey.contains(t.getKey())).filter(t -> !(t instanceof CalculateColumn)).collect(Collectors.toList());
                EntryColumn entryColumn = new EntryColumn(collect, templateName, key);
                // For example, key entryentity2 gives tab tabpageap2.
                entryColumn.setTabKey("tabpageap" + key.replace("entryentity", ""));
                entryColumn.setEntryTemplateConfig(entryValue);
                // The map is keyed by template id, so two configurations of the same template
                // leave only the later one in iteration order.
                baseColsMap.put(templateID, entryColumn);
            } else {
                baseColsMap.put(templateID, null);
            }
        }
        return baseColsMap;
    }


    private EntryAp createEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        // A page row count of 10000 lets one grid page hold up to 10000 return rows.
        entryAp.setPageRow(10000);
        return entryAp;
    }


    /**
     * Reads the configuration from the view and returns every column of the entity except keys
     * ending in _text. This is the column layout used to decode the old and new row data of a
     * detail.
     */
    private List<BaseColumn> getBaseColumns(String entityName) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(null);
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        return entryColumns.stream().filter(t -> !t.getKey().endsWith("_text")).collect(Collectors.toList());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The log signs enabled for this group decide whether the fetched reject logs are dumped.
        Set<String> logSigns = LogSignHelper.getLogSignByGropNum("BgApplyBillBasePlugin");
        // Tabs 1 to 10 start hidden, and only tabs of templates with reject logs are shown again
        // below, so a tab above index 10 is not hidden here.
        for (int i = 1; i < 11; i++) {
            getView().setVisible(false, "tabpageap" + i);
        }

        // 获取各模板对应的分录列
        Map<Long, EntryColumn> colMap = getEntryColMap(null);
        // 从数据库中查找退回记录
        QFilter qf = new QFilter("spbillnumber", "=", getSpNumber(null));
        // Logs are filtered by spbillnumber equal to the same bill number and are matched to each
        // template by template id below.
        List<RejectLog> rejectLogs = RejectBillService.getInstance().getRejectLogsByFilter(qf);
        for (Map.Entry<Long, EntryColumn> entry : colMap.entrySet()) {
            EntryColumn value = entry.getValue();
            if (value == null) {
                continue;
            }
            EntryTemplateConfig entryTemplateConfig = value.getEntryTemplateConfig();
            String tabKey = value.getTabKey();
            getView().setVisible(true, tabKey);
            List<BaseColumn> allCols = value.getAllCols();
            String entityName = value.getEntityName();

            // The dump sits inside the template loop, so it runs once for each shown template.
            if (logSigns.contains("rejectlogs:")) {
                CommonServiceHelper.handleLog(log, "rejectlogs:", SerializationUtils.toJsonString(rejectLogs));
            }
            for (RejectLog rejectLog : rejectLogs) {
                Long templateId = rejectLog.getTemplateId();
                if (!templateId.equals(entry.getKey())) {
                    continue;
                }
                String bhbillNumber = rejectLog.getBhbillNumber();
                String rejectStatus = rejectLog.getRejectStatus();
                // A log without a return bill number produces no rows, and neither does a log
                // without stored data JSON.
                if (StringUtils.isEmpty(bhbillNumber)) {
                    continue;
                }

                String dataJson = rejectLog.getDataJson();
                if (StringUtils.isEmpty(dataJson)) {
                    continue;
                }

                // The dataJson list of row cells serves as the base for the dimension comparison
                // and as the fallback row.
                List<Object> dataJsonList = SerializationUtils.fromJsonString(dataJson, List.class);

                List<RejectLogDetail> rejectLogDetails = rejectLog.getRejectLogDetails();


                List<Map<String, Object>> entryRowDimColList = new ArrayList<>(16);
                // flag stays true until the dimension comparison of some detail returns true.
                // While it is true, one extra row built only from dataJson is added after the
                // detail rows. For example, three details marked true, false, true with no
                // dimension change give two detail rows plus the dataJson row.
                boolean flag = true;
                for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
                    String isUpdate = rejectLogDetail.getIsUpdate();
                    // Each detail is decoded into old and new cell arrays with the template's
                    // non-_text columns; a detail with either side null adds no row and cannot
                    // clear flag.
                    Map<String, Object[]> oldAndNewRowData = RejectBillService.getInstance().getOldRowData(rejectLogDetail, getBaseColumns(entityName));
                    Object[] oldRowData = oldAndNewRowData.get("old");
                    Object[] newRowData = oldAndNewRowData.get("new");

                    if (oldRowData != null && newRowData != null) {
                        // 比较一下 维度列，如果有变化了。
                        boolean b = RejectBillService.getInstance().compareTowRowDataDim(oldRowData, dataJsonList.toArray(), entryTemplateConfig.getDimKeysList());

                        // A true comparison overrides the detail's own isUpdate, so the row is
                        // listed even when it is marked false.
                        if (b) {
                            isUpdate = "true";
                            flag = false;
                        }

                        // Only the exact string false hides a detail; null or any other value
                        // keeps it.
                        if ("false".equals(isUpdate)) {
                            continue;
                        }
                        Map<String, Object> obj = getListItemMap(oldRowData, newRowData, value);
                        entryRowDimColList.add(obj);
                    }
                }
                if (flag) {
                    Map<String, Object> obj = getListItemMap(dataJsonList.toArray(), dataJsonList.toArray(), value);
                    entryRowDimColList.add(obj);
                }

                for (Map<String, Object> map : entryRowDimColList) {
                    DynamicObject dynamicObject = getModel().getEntryEntity(entityName).addNew();
                    for (BaseColumn allCol : allCols) {
                        String key = allCol.getKey();
                        // The bill number and status columns are matched by key prefix and ignore
                        // the row map. Every other column takes the row value, or null when the
                        // row map has no value for that key.
                        if (key.startsWith("h_bhnumber")) {
                            dynamicObject.set(key, bhbillNumber);
                        } else if (key.startsWith("h_status")) {
                            // The status reads as in progress only when the log status equals the
                            // reject code; any other status, null included, reads as completed.
                            dynamicObject.set(key, RejectStatusEnum.reject.getCode().equals(rejectStatus) ? ResManager.loadKDString("处理中", "BgRejectBillLogListPlugin_0", "epm-eb-formplugin") : ResManager.loadKDString("处理完成", "BgRejectBillLogListPlugin_1", "epm-eb-formplugin"));
                        } else {
                            dynamicObject.set(key, map.get(key));
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the cells of the old and new rows into one map keyed by column key. Non-map cells are
     * skipped, and a key written from the new data overwrites the same key from the old data.
     */
    private Map<String, Object> getListItemMap(Object[] oldData, Object[] newData, EntryColumn entryColumn) {
        Map<String, Object> result = new HashMap<>(16);
        String entityName = entryColumn.getEntityName();
        String index = entityName.replace("entryentity", "");;
        for (Object o : oldData) {
            if (o instanceof Map) {
                Map<String, Object> valueMap = (Map<String, Object>) o;

                for (BaseColumn baseColumn : entryColumn.getRowDimCols()) {
                    String key = baseColumn.getKey();
                    Object valueObj = valueMap.get(key);
                    if (valueObj == null) {
                        continue;
                    }
                    String baseEntityId = baseColumn.getBaseEntityId();
                    // Dimension cells hold base-data ids and are replaced by the name of the
                    // record loaded from cache; an id with no record leaves the column empty.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(valueObj, baseEntityId);
                    if (dynamicObject != null) {
                        result.put(key, dynamicObject.getString("name"));
                    }
                }

                for (BaseColumn measureCol : entryColumn.getMeasureCols()) {
                    String key = measureCol.getKey();
                    Object valueObj = valueMap.get(key);
                    if (valueObj == null) {
                        continue;
                    }
                    if (valueObj instanceof BigDecimal) {
                        // Decimals are rounded to two places through a formatted string, so
                        // 3.14159 becomes 3.14.
                        valueObj = new BigDecimal(String.format("%.2f", new BigDecimal(valueObj.toString())));
                    }
                    result.put(key, valueObj);
                }
            }
        }

        for (Object o : newData) {
            if (o instanceof Map) {
                Map<String, Object> valueMap = (Map<String, Object>) o;
                List<BaseColumn> endFixCols = entryColumn.getEndFixCols();
                for (BaseColumn measureCol : endFixCols) {
                    String key = measureCol.getKey();
                    // Only end-fix columns carrying this entry's adjustment suffix are filled,
                    // from the new-row cell of the bare key; for entryentity2, m_amt_reject_adj2
                    // reads m_amt.
                    if (!key.endsWith("_reject_adj" + index)) {
                        continue;
                    }
                    Object valueObj = valueMap.get(key.replace("_reject_adj" + index, ""));
                    if (valueObj == null) {
                        continue;
                    }
                    if (valueObj instanceof BigDecimal) {
                        valueObj = new BigDecimal(String.format("%.2f", new BigDecimal(valueObj.toString())));
                    }
                    result.put(key, valueObj);
                }
                List<BaseColumn> otherCols = entryColumn.getOtherCols();
                // Other columns copy the new-row cell of the same key, rounded in the same way
                // when decimal.
                for (BaseColumn otherCol : otherCols) {
                    String key = otherCol.getKey();
                    Object valueObj = valueMap.get(key);
                    if (valueObj == null) {
                        continue;
                    }
                    if (valueObj instanceof BigDecimal) {
                        valueObj = new BigDecimal(String.format("%.2f", new BigDecimal(valueObj.toString())));
                    }
                    result.put(key, valueObj);
                }

            }
        }
        return result;
    }



    private String getSpNumber(FormShowParameter formShowParameter) {
        // With an explicit parameter the raw value is cast and may be null; when read from the
        // view, a missing value becomes an empty string.
        if(formShowParameter!=null){
            return (String) formShowParameter.getCustomParam("spNumber");
        }
        Object spNumber = getView().getFormShowParameter().getCustomParam("spNumber");
        if (spNumber == null) {
            return "";
        }
        return spNumber.toString();
    }

    private BgApplyENtryInfo getEntryInfoFromFormParam(FormShowParameter formShowParameter) {
        Object entryTemplateCfg = null;
        // The configuration is JSON text in the entryTemplateCfg parameter, read from the given
        // parameter or from the view when it is null.
        if(formShowParameter!=null){
            entryTemplateCfg = formShowParameter.getCustomParam("entryTemplateCfg");
        }else{
            entryTemplateCfg = getView().getFormShowParameter().getCustomParam("entryTemplateCfg");
        }

        if (entryTemplateCfg == null) {
            // Without the parameter an empty info object is returned.
            return new BgApplyENtryInfo();
        }

        return SerializationUtils.fromJsonString(entryTemplateCfg.toString(), BgApplyENtryInfo.class);
    }


    @Override
    public Long getModelId() {
        // The model id is also kept in the page cache as text. When it is absent, 0 is returned
        // and the cache is left as it was.
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            this.getPageCache().put("modelId", modelId.toString());
            return IDUtils.toLong(modelId);
        } else {
            return 0L;
        }
    }
}
