/*
 * Builds the rows of a report-process list for a query page and tells the page how many rows fall
 * under each status. query reads permitted and unpermitted entity and template id sets from the
 * custom parameters. It gets rows from getProcess, getTaskProcess or both, then applies the chosen
 * statuses, the sort and the column header filters. Both row sources read eb_reportprocess, fill
 * the next auditor through filterAuditorInfo and join in template and entity names; getProcess
 * also drops rows the user's template permissions exclude. The static tableFieldMap turns column
 * keys into DataSet field names for sorting and header filtering, and each return path of query
 * posts status counts on the event bus, from countStatus or from noDataEvent.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Report list data provider whose framework entry point is query; the other methods are private
 * helpers that query calls.
 */
public class ReportQueryListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Algo key for the process queries in getProcess and noData, set to this class's full name.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log log = LogFactory.getLog(ReportQueryListDataPlugin.class);

    /**
     * Maps list column keys to fields of the final DataSet, so the template and entity columns
     * sort and filter on the joined names repname and entityName; a key not listed here maps to
     * null.
     */
    private static Map<String, String> tableFieldMap = new HashMap<>(10);

    static {
        tableFieldMap.put("repnumber", "repnumber");
        tableFieldMap.put("repname", "repname");
        tableFieldMap.put("template", "repname");
        tableFieldMap.put("repstatus", "repstatus");
        tableFieldMap.put("entity", "entityName");
        tableFieldMap.put("modifier", "modifier");
        tableFieldMap.put("modifydate", "modifydate");
        tableFieldMap.put("submitter", "submitter");
        tableFieldMap.put("submittime", "submittime");
        tableFieldMap.put("auditor", "auditor");
        tableFieldMap.put("entitynumber", "entityNumber");
    }

    /**
     * Base columns of eb_reportprocess. auditor starts as an empty string that filterAuditorInfo
     * replaces, and the alias order must match selectFiled because filterAuditorInfo rebuilds rows
     * by position.
     */
    private static final String SELECTFIELDS = "id as repid, template,status as repstatus ,entity,entity.number as entitynumber,modifier.name as modifier ,modifydate,submituser.name as submitter,submitdate as submittime,approvebill,'' as auditor";

    /**
     * The eleven base columns in SELECTFIELDS order, used as the left side of the template join
     * and as the array size and index order in filterAuditorInfo.
     */
    private static final String[] selectFiled = {"repid", "template", "repstatus", "entity", "entitynumber", "modifier",
            "modifydate",
            "submitter", "submittime", "approvebill", "auditor"};

    /**
     * Columns kept after the entity join: the base ones plus repnumber and repname from the
     * template join.
     */
    private static final String[] selectFiledFinish = {"repid", "template", "repstatus", "entity", "entitynumber",
            "modifier", "modifydate",
            "submitter", "submittime", "repnumber", "repname", "approvebill", "auditor"};

    /**
     * Every base column except auditor, which the left join in filterAuditorInfo takes from the
     * right side through selectFiledLeft.
     */
    private static final String[] selectFiledReview = {"repid", "template", "repstatus", "entity", "entitynumber",
            "modifier", "modifydate", "submitter", "submittime", "approvebill"};

    private static final String[] selectFiledLeft = {"auditor"};


    /**
     * Returns the list rows, or an empty DataSet from noData when parameters or rows are missing;
     * when both sources are complete it merges permitted and unpermitted rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        log.info("query reportQueryParam:{}", JSONObject.toJSONString(customParam));
        if (customParam == null) {
            return noData();
        }
        // These casts need the custom parameters to hold HashSet values; any other collection type
        // throws ClassCastException here.
        HashSet<Long> orgSet = (HashSet<Long>) customParam.get("orgId");
        HashSet<Long> templateSet = (HashSet<Long>) customParam.get("tempId");
        HashSet<Long> noPermOrgSet = (HashSet<Long>) customParam.get("noPermOrgId");
        HashSet<Long> noPermTemplateSet = (HashSet<Long>) customParam.get("noPermTempId");
        // A source is used only when both its entity set and its template set are present; with
        // neither source complete there is nothing to query.
        boolean hasPremEmpty = orgSet == null || templateSet == null;
        boolean noPermEmpty = noPermOrgSet == null || noPermTemplateSet == null;
        if (hasPremEmpty && noPermEmpty) {
            return noData();
        }
        //表头筛选条件信息
        List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();
        // Built even when the permitted sets are missing, but only getProcess uses it.
        QFilter rowFilter = getRowFilter(customParam, orgSet, templateSet);

        // 表头： 排序信息值
        String sortInfo = reportQueryParam.getSortInfo() == null ? "repnumber" : reportQueryParam.getSortInfo();
        // Sort keys arrive as "column direction", so "entity desc" becomes "entityName desc",
        // while a single word such as the default repnumber is used unchanged.
        String[] sortParts = sortInfo.split(" ");
        if (sortParts.length > 1) {
            sortInfo = tableFieldMap.get(sortParts[0]) + " " + sortParts[1];
        }

        HashSet<String> currentStatus = (HashSet<String>) customParam.get("currentStatus");

        //构建状态的筛选条件
        StringBuilder sqlBd = new StringBuilder("repstatus in ( ");
        currentStatus.forEach(m -> sqlBd.append("'").append(m).append("'").append(","));
        String statusFilter = sqlBd.substring(0, sqlBd.length() - 1);

        if (!hasPremEmpty && !noPermEmpty) {
            DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet);
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);

            // Collects the named parameters that the header filter string refers to.
            Map<String, Object> map = new HashMap<>(16);
            //表头筛选
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);
            if (dataSetHasPerm.isEmpty() && dataSetNoPerm.isEmpty()) {
                return noData();
            }
            // Here and in each branch below, status counts come from a copy of the rows taken
            // before the status and header filters, so the page gets totals for all statuses and
            // not just the one shown.
            if (dataSetHasPerm.isEmpty()) {
                DataSet dataSet1 = dataSetNoPerm.filter(statusFilter + ")").orderBy(new String[]{sortInfo});
                if (StringUtils.isNotEmpty(qFilterStr)) {
                    DataSet filter = dataSet1.filter(qFilterStr, map);
                    DataSet copy = dataSetNoPerm.copy();
                    // 通知前端更新各个状态下的数量
                    countStatus(copy);
                    return filter;
                }
                DataSet copy = dataSetNoPerm.copy();
                countStatus(copy);
                return dataSet1;
            }
            if (dataSetNoPerm.isEmpty()) {
                DataSet dataSet1 = dataSetHasPerm.filter(statusFilter + ")").orderBy(new String[]{sortInfo});
                if (StringUtils.isNotEmpty(qFilterStr)) {
                    DataSet filter = dataSet1.filter(qFilterStr, map);
                    DataSet copy = dataSetHasPerm.copy();
                    countStatus(copy);
                    return filter;
                }
                DataSet copy = dataSetHasPerm.copy();
                countStatus(copy);
                return dataSet1;
            }



            // Rows that are identical in both sources appear once after distinct, so they are not
            // counted twice.
            DataSet union = dataSetHasPerm.union(dataSetNoPerm).distinct();
            if (union.isEmpty()) {
                return noData();
            }
            DataSet dataSet1 = union.filter(statusFilter + ")").orderBy(new String[]{sortInfo});
            if (StringUtils.isNotEmpty(qFilterStr)) {
                DataSet filter = dataSet1.filter(qFilterStr, map);
                DataSet copy = union.copy();
                countStatus(copy);
                return filter;
            }
            DataSet copy = union.copy();
            countStatus(copy);
            return dataSet1;
        } else {
            // Only the permitted source is complete.
            if (!hasPremEmpty) {
                DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet);
                if (dataSetHasPerm.isEmpty()) {
                    return noData();
                }
                DataSet dataSet1 = dataSetHasPerm.filter(statusFilter + ")").orderBy(new String[]{sortInfo});
                DataSet copy = dataSetHasPerm.copy();
                Map<String, Object> map = new HashMap<>(16);
                //表头筛选
                String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);
                // Counts are posted before the header filter is applied, as in the two-source
                // branch.
                countStatus(copy);
                if (StringUtils.isNotEmpty(qFilterStr)) {
                    DataSet filter = dataSet1.filter(qFilterStr, map);
                    return filter;
                }
                return dataSet1;
            } else {
                // Only the unpermitted source is complete; its rows skip the template permission
                // check done in getProcess.
                if (!noPermEmpty) {
                    DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);
                    if (dataSetNoPerm.isEmpty()) {
                        return noData();
                    }

                    DataSet dataSet1 = dataSetNoPerm.filter(statusFilter + ")").orderBy(new String[]{sortInfo});
                    DataSet copy = dataSetNoPerm.copy();
                    Map<String, Object> map = new HashMap<>(16);
                    //表头筛选
                    String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);
                    countStatus(copy);
                    if (StringUtils.isNotEmpty(qFilterStr)) {
                        DataSet filter = dataSet1.filter(qFilterStr, map);
                        return filter;
                    }
                    return dataSet1;
                }
            }
        }
        return noData();
    }

    /**
     * Loads permitted process rows and reduces them by template permissions and the skip list.
     * sortInfo is passed to the query, but query always passes null, so ordering happens later in
     * query.
     */
    private DataSet getProcess(QFilter rowFilter, String sortInfo, Map<String, Object> customParam,
                               Set<Long> orgIds) {
        //有权限行过滤
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess", SELECTFIELDS,
                rowFilter.toArray(), sortInfo);
        // Auditor is filled before the joins because filterAuditorInfo builds its rows from the
        // eleven base columns and the incoming row meta.
        dataSet = filterAuditorInfo(dataSet);
        // Permission details are looked up for the requested templates and entities of the model.
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(
                (Long) customParam.get("model"),
                TemplateTypeEnum.BUDGET, (HashSet<Long>) customParam.get("tempId"),
                (HashSet<Long>) customParam.get("orgId"));

        // Only templates of this model and business model are joined in; process rows whose
        // template falls outside are dropped by the join.
        QFilter qFilter = new QFilter("model", "=", customParam.get("model"));
        qFilter.and("dataset.businessmodel", "=", customParam.get("businessModel"));
        DataSet templateSet = QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name",
                qFilter.toArray(), "number desc");
        DataSet reportAndTemplate = dataSet.join(templateSet).on("template", "id")
                .select(selectFiled, new String[]{"number as repnumber", "name", "name as repname"}).finish();

        // Entity names come from the model's entity dimension members limited to orgIds, so rows
        // for other entities fall out of this join.
        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        qFilterEntity.and("id", "in", orgIds);

        DataSet orgDataSet = QueryServiceHelper.queryDataSet("queryEntity",
                SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number", qFilterEntity.toArray(), null);
        DataSet finish = reportAndTemplate.join(orgDataSet).on("entity", "id")
                .select(selectFiledFinish, new String[]{"name as entityName", "number as entityNumber"}).finish();


        //不需要检查的报表id集合
        Set<Long> noCheckProcessSet =  (HashSet<Long>) customParam.get("noCheckProcessSet");
        // A null permission result or full permission skips the per-row check.
        if (userTemplatePermDetails == null || userTemplatePermDetails.isHasAllPerm()) {
            if(CollectionUtils.isNotEmpty(noCheckProcessSet)){
                DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                return dataSet1;
            }else {
                return finish;
            }
        } else {
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            if (templateEntityMap == null) {
                return noData();
            }
            // Collects ids of rows the user may not see. A template with no entity list excludes
            // the row, a list holding only 0 keeps every row of that template, and otherwise the
            // row's entity must be in the list; for example template 10 with {5, 6} keeps an
            // entity 5 row and drops an entity 7 row.
            Set<Long> processIdSet = new HashSet<>(16);
            // The loop reads a copy, so finish itself is still available for filterByReportId
            // afterwards.
            DataSet copy = finish.copy();
            Iterator<Row> iterator = copy.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Set<Long> entityIds = templateEntityMap.get(next.getLong("template"));
                if (CollectionUtils.isEmpty(entityIds)) {
                    processIdSet.add(next.getLong("repid"));
                    continue;
                }
                if (entityIds.size() == 1 && entityIds.contains(0L)) {
                    continue;
                }
                if (!entityIds.contains(next.getLong("entity"))) {
                    processIdSet.add(next.getLong("repid"));
                }
            }
            if (CollectionUtils.isNotEmpty(processIdSet)) {
                DataSet dataSet1 = filterByReportId(processIdSet, finish);
                if(CollectionUtils.isNotEmpty(noCheckProcessSet)){
                     dataSet1 = filterByReportId(noCheckProcessSet, dataSet1);
                     return dataSet1;
                }
                return dataSet1;
            } else {
                if(CollectionUtils.isNotEmpty(noCheckProcessSet)){
                    DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                    return dataSet1;
                }
                return finish;
            }
        }
    }

    /**
     * Removes rows whose repid is in the given set; it is used both for permission exclusions and
     * for the skip list. For {101, 102} the filter is "repid not in ( 101,102)", and each caller
     * checks that the set is non-empty first, since an empty set would give "repid not in ()".
     */
    private DataSet filterByReportId(Set<Long> noCheckProcessSet, DataSet dataSet1) {
        StringBuilder sqlBd1 = new StringBuilder("repid not in ( ");
        noCheckProcessSet.forEach(m -> sqlBd1.append(m).append(","));
        String notInFilter = sqlBd1.substring(0, sqlBd1.length() - 1);
        return dataSet1.filter(notInFilter + ")");
    }

    /**
     * Loads process rows for the unpermitted entity and template sets with the same filter fields
     * as getRowFilter, but with no permission or skip-list step.
     */
    private DataSet getTaskProcess(Map<String, Object> customParam, HashSet<Long> noPermOrgSet,
                                   HashSet<Long> noPermTemplateSet) {
        QFilter rowFilter2 = new QFilter("model", "=", customParam.get("model"));
        rowFilter2.and(new QFilter("period", "=", customParam.get("period")));
        rowFilter2.and(new QFilter("version", "=", customParam.get("version")));
        rowFilter2.and(new QFilter("datatype", "=", customParam.get("datatype")));
        rowFilter2.and(new QFilter("entity", "in", noPermOrgSet));
        rowFilter2.and(new QFilter("template", "in", noPermTemplateSet));
        rowFilter2.and(new QFilter("status", "in", customParam.get("status")));
        DataSet dataSet = QueryServiceHelper.queryDataSet("noPerm", "eb_reportprocess", SELECTFIELDS,
                rowFilter2.toArray(), null);
        dataSet = filterAuditorInfo(dataSet);

        // Templates are matched by id only, without the model and business model conditions used
        // in getProcess.
        QFilter qFilter = new QFilter("id", "in", noPermTemplateSet);
        DataSet templateSet = QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name",
                qFilter.toArray(), "number desc");
        DataSet reportAndTemplate = dataSet.join(templateSet).on("template", "id")
                .select(selectFiled, new String[]{"number as repnumber", "name", "name as repname"}).finish();

        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        qFilterEntity.and("id", "in", noPermOrgSet);

        DataSet orgDataSet = QueryServiceHelper.queryDataSet("queryEntity", SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number",
                qFilterEntity.toArray(), null);
        DataSet finish = reportAndTemplate.join(orgDataSet).on("entity", "id")
                .select(selectFiledFinish, new String[]{"name as entityName", "number as entityNumber"}).finish();
        return finish;
    }

    /**
     * Fills the auditor column with the next approver of each row's approval bill. Rows with a
     * bill are copied to plain objects, their bill ids are sent to ApproveUtils in one call, and
     * the answers are written back into rows built in selectFiled order.
     */
    private DataSet filterAuditorInfo(DataSet dataSet) {
        // Rows whose approvebill is 0 have no approval to look up.
        DataSet needQueryApproveInfoDataSet = dataSet.copy().filter("approvebill  != 0");
        DynamicObjectCollection dynamicObjectCollection = ORM.create()
                .toPlainDynamicObjectCollection(needQueryApproveInfoDataSet);
        Set<String> approvebillIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            approvebillIdSet.add(dynamicObject.getString("approvebill"));
        }
        // With no approval bills, the input is returned with auditor still ''.
        if (CollectionUtils.isNotEmpty(approvebillIdSet)) {
            List<Object[]> objects = new ArrayList<>(16);
            Map<String, String> nextAuditorMap = ApproveUtils.getInstance()
                    .getNextAuditor(new ArrayList<>(approvebillIdSet));
            if (nextAuditorMap != null && nextAuditorMap.size() > 0) {
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    // Positions 0 to 10 follow selectFiled and the input's row meta, so a change
                    // to SELECTFIELDS must change these indexes too.
                    Object[] temp = new Object[selectFiled.length];
                    DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
                    String auditor = nextAuditorMap.get(dynamicObject.getString("approvebill"));
                    // A bill without a next auditor keeps the '' from the query.
                    if (auditor != null) {
                        dynamicObject.set("auditor", auditor);
                    }
                    temp[0] = dynamicObject.get("repid");
                    temp[1] = dynamicObject.get("template");
                    temp[2] = dynamicObject.get("repstatus");
                    temp[3] = dynamicObject.get("entity");
                    temp[4] = dynamicObject.get("entitynumber");
                    temp[5] = dynamicObject.get("modifier");
                    temp[6] = dynamicObject.get("modifydate");
                    temp[7] = dynamicObject.get("submitter");
                    temp[8] = dynamicObject.get("submittime");
                    temp[9] = dynamicObject.get("approvebill");
                    temp[10] = dynamicObject.get("auditor");
                    objects.add(temp);
                }
            }
            Iterator<Object[]> iterator = objects.iterator();
            // Builds an in-memory DataSet from the filled rows; when the approval service returned
            // nothing, the list is empty.
            DataSet resultDataSet = Algo.create(this.getClass().getName())
                    .createDataSet(iterator, dataSet.getRowMeta());
            // The left join keeps every original row. Rows with no approval bill, or all rows when
            // the list is empty, get null in auditor, which is why the ISNULL header filter tests
            // both null and ''.
            dataSet = dataSet.leftJoin(resultDataSet).on("repid", "repid").select(selectFiledReview, selectFiledLeft)
                    .finish();
        }
        return dataSet;
    }

    /**
     * Returns an empty DataSet with the SELECTFIELDS columns by querying id -1, which relies on no
     * process having that id, and posts zero counts for each status tab.
     */
    private DataSet noData() {
        QFilter qFilter = new QFilter("id", "=", -1L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess", SELECTFIELDS,
                qFilter.toArray(), null);
        noDataEvent();
        return dataSet;
    }

    /**
     * Builds the filter for permitted rows: entity and template conditions only when both sets are
     * non-empty, otherwise model alone, then period, version, datatype and status when present.
     * For example, orgSet {1} with an empty templateSet gives only the model and optional-field
     * conditions.
     */
    @Nullable
    private QFilter getRowFilter(Map<String, Object> customParam, HashSet<Long> orgSet, HashSet<Long> templateSet) {
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(orgSet) && CollectionUtils.isNotEmpty(templateSet)) {
            if (CollectionUtils.isNotEmpty(orgSet)) {
                qFilter = new QFilter("entity", "in", orgSet);
            }
            if (CollectionUtils.isNotEmpty(templateSet)) {
                if (qFilter != null) {
                    qFilter.and(new QFilter("template", "in", templateSet));
                } else {
                    qFilter = new QFilter("template", "in", templateSet);
                }
            }
        }

        if (qFilter != null) {
            setFilter(qFilter, customParam.get("model"), "model", "=");
        } else {
            qFilter = new QFilter("model", "=", customParam.get("model"));
        }
        setFilter(qFilter, customParam.get("period"), "period", "=");
        setFilter(qFilter, customParam.get("version"), "version", "=");
        setFilter(qFilter, customParam.get("datatype"), "datatype", "=");
        setFilter(qFilter, customParam.get("status"), "status", "in");
        return qFilter;
    }

    /**
     * 表头条件过滤
     */
    private String buildTableHeadFilter(List<FilterItemInfo> tableHeadFilterItems, Map<String, Object> map) {
        // Turns header filter items into one DataSet filter expression whose named parameters go
        // into map; each condition ends with " and". A key is the field name plus the map's size
        // at that moment, so a repname filter followed by a modifydate filter yields repname0 and
        // modifydate1.
        StringBuilder stringBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(tableHeadFilterItems)) {
            for (FilterItemInfo tableHeadFilterItem : tableHeadFilterItems) {
                // Case matters in these branches because each uses exact equals: "LIKE" matches
                // anywhere, "lIKE" matches a prefix and "like" matches a suffix.
                if ("LIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                } else if ("not like".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "not like", map);
                } else if ("=".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // An equals filter on a time column becomes a whole-day range, after the day
                    // start and up to and including the day end.
                    if (tableHeadFilterItem.getPropName().equals("modifydate") || tableHeadFilterItem.getPropName().equals("submittime") || tableHeadFilterItem.getPropName().equals("reviewtime")) {
                        Object value = tableHeadFilterItem.getValue();
                        if (value != null) {
                            setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(value.toString()),
                                    tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                            setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(value.toString()),
                                    tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                        }
                    } else {
                        setFilterStr(stringBuilder, tableHeadFilterItem.getValue(),
                                tableFieldMap.get(tableHeadFilterItem.getPropName()), "=", map);
                    }
                } else if ("<>".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue(),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<>", map);
                } else if ("lIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                } else if ("like".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue(),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                } else if ("ISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // Auditor is null for rows the left join in filterAuditorInfo did not match
                    // and '' for other rows without an auditor, so both count as empty.
                    if ("auditor".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))) {
                        stringBuilder.append(" (auditor is null or auditor = '') and");
                    } else {
                        setFilterStr(stringBuilder, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is null",
                                map);
                    }
                } else if ("NOTISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // For auditor, the is-not-null condition is followed by auditor != '' to leave
                    // out the '' value.
                    setFilterStr(stringBuilder, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is not null",
                            map);
                    if ("auditor".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))) {
                        stringBuilder.append(" auditor != '' and ");
                    }
                } else if ("TODAY".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // Period filters take start and end times from DateTimeUtils, with the start
                    // excluded and the end included.
                    Map todayTime = DateTimeUtils.getTodayTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("THISWEEK".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisWeekTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("THISMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisMonthTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("LASTMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map lastMonthTime = DateTimeUtils.getLastMonthTime();
                    setFilterStr(stringBuilder, lastMonthTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, lastMonthTime.get("endDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("LASTTHREEMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map<String, Date> lastThreeMonthTime = DateTimeUtils.getLastThreeMonthTime();
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("endDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("BETWEEN".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Object value = tableHeadFilterItem.getValue();
                    // Only a two-element ArrayList value is used; any other shape adds no
                    // condition.
                    if (value instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) value;
                        if (list.size() == 2) {
                            String startDate = list.get(0);
                            String endDate = list.get(1);
                            // 开始日期不晚于结束日期时才按区间过滤
                            if (startDate.compareTo(endDate) < 1) {
                                setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(startDate),
                                        tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                                setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(endDate),
                                        tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                            }
                        }
                    }
                }
            }
        }
        String filter = stringBuilder.toString();
        // Drops the trailing " and" (four characters), so " repname like repname0 and" becomes "
        // repname like repname0".
        if (filter.length() > 4 && filter.endsWith("and")) {
            return filter.substring(0, filter.length() - 4);
        }
        return filter;
    }


    //各种状态的数量对象
    private void countStatus(DataSet dataSet) {
        // Counts rows per repstatus plus a total under the ALL status number and posts them
        // asynchronously; a status with no rows is left out of the map rather than set to 0.
        Map<String, Integer> statusMap = new HashMap<>(16);
        Iterator<Row> iterator = dataSet.iterator();
        Integer all = 0;
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String repstatus = next.getString("repstatus");
            Integer count = statusMap.get(repstatus);
            if (count == null) {
                count = 1;
            } else {
                Integer previous = count;
                count = count + 1;
            }
            statusMap.put(repstatus, count);
            Integer previousAll = all;
            all = all + 1;
        }
        statusMap.put(ReportQueryStatusEnum.ALL.getNumber(), all);
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }

    //数据为空时各状态数量都为0
    private void noDataEvent() {
        // Posts 0 for every status tab the list page defines, skipping tab keys that have no
        // matching status.
        Map<String, Integer> statusMap = new HashMap<>(ReportQueryListPagePlugin.LAB_KEYS.size());
        for (String labKey : ReportQueryListPagePlugin.LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                statusMap.put(enumByKey.getNumber(), 0);
            }
        }
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }

    private void setFilter(QFilter qFilter, Object object, String entry, String qcp) {
        // ANDs "entry qcp object" onto qFilter when entry is non-empty and the value is not null,
        // so missing optional parameters add no condition.
        if (StringUtils.isNotEmpty(entry)) {
            if (object != null) {
                if (qFilter != null) {
                    qFilter.and(new QFilter(entry, qcp, object));
                } else {
                    qFilter = new QFilter(entry, qcp, object);
                }
            }

        }
    }

    private void setFilterStr(StringBuilder stringBuilder, Object object, String entry, String qcp,
                              Map<String, Object> map) {
        // Appends one condition. An empty string value adds only the field and operator, as used
        // for is null and is not null; any other value is bound under a new map key, and a null
        // value adds nothing.
        if (StringUtils.isNotEmpty(entry)) {
            if (object == null) {
                return;
            }
            String key = entry;
            if (object instanceof String && StringUtils.isEmpty((String) object)) {
                stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" and");
            } else {
                int size = map.size();
                key = key + size;
                stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" ").append(key).append(" and");
                map.put(key, object);
            }
        }
    }
}
