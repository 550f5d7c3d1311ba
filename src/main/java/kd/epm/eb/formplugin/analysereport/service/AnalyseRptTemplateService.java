/*
 * Static read helpers for analysis report data. One lists every variable type of a model as string
 * maps, one reads the user ids assigned to a template from t_eb_rpttemplate_user, and two load a
 * template or report record by key. The methods do not call one another and can be used in any
 * order.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 分析报表模板服务类
 */
public class AnalyseRptTemplateService {
    private static NumberFormat decimalFormat = DecimalFormat.getInstance();

    /**
     * 获取所有变量，这里返回全量的变量，不区分版本
     *
     * @param filterRefFunction 是否过滤公式关联的
     */
    public static List<Map<String, String>> queryAllVariables(long modelId, long bizmodelId, boolean filterRefFunction) {
        List<Map<String, String>> lists = new ArrayList<>(10);
        // If bizmodelId is empty by IDUtils' test, variables from all business models are
        // returned, each carrying its bizmodel number. Otherwise the result is limited to that
        // business model and the bizmodel column is left out.
        boolean filterBizModel = IDUtils.isNotEmptyLong(bizmodelId);
        String selectProperties = filterBizModel ? "id,number,name" : "id,number,name,bizmodel.number";
        QFilter qModel = new QFilter("model", "=", modelId);
        if (filterBizModel) {
            qModel.and("bizmodel", "=", bizmodelId);
        }
        // This filter keeps only records whose "reffunctiondimnums" equals the empty string. It is
        // added only when filterRefFunction is set, and only for the Combination and Condition
        // types.
        QFilter qRefFunction = new QFilter("reffunctiondimnums", "=", "");

        // One cached query runs per variable type, and the results are appended in enum order.
        for (VariableTypeEnum value : VariableTypeEnum.values()) {
            //是否过滤关联的公式
            boolean qRefFunctionType = filterRefFunction
                    && (value == VariableTypeEnum.Combination || value == VariableTypeEnum.Condition); //只有维度组合和判断条件
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(value.getMetadata(), selectProperties, qRefFunctionType ? new QFilter[]{qModel, qRefFunction} : new QFilter[]{qModel});
            for (DynamicObject object : objectMap.values()) {
                Map<String, String> map = new HashMap<>(8);
                // Every value is put as a string, including the id. "type" holds the enum number
                // so callers can tell which metadata each entry came from.
                map.put("id", object.getString("id"));
                map.put("number", object.getString("number"));
                map.put("name", object.getString("name"));
                map.put("type", value.getNumber());
                if (!filterBizModel) {
                    map.put("bizmodel", object.getString("bizmodel.number"));
                }
                lists.add(map);

            }
        }

        return lists;
    }

    /**
     * 根据模板获取分析人员的Id
     */
    public static Set<Long> queryShareUserIdsFromTemp(Long tempid) {
        Set<Long> userids = new HashSet<>(16);
        String sql = "select fbasedataid from t_eb_rpttemplate_user where fid = ?";
        DataSet rows = DB.queryDataSet("getShareUserIdsFromRpt", DBRoute.of("epm"), sql, new Object[]{tempid});
        try {
            // A null or empty result gives an empty set. Repeated user ids collapse into one
            // entry.
            if (rows == null || rows.isEmpty()) {
                return userids;
            }
            while (rows.hasNext()) {
                userids.add(rows.next().getLong("fbasedataid"));
            }
            return userids;
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
    }

    /**
     * 模板数据
     */
    public static AnalyseReportTemplate getTempData(Long pkid) {

        // Returns null when no template with this key exists, so callers must check for it.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereporttemplate");
        if (object == null) {
            return null;
        }
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setId(object.getLong("id"));
        template.setNumber(object.getString("number"));
        template.setName(object.getString("name"));
        template.setDescription(object.getString("description"));
        template.setModelid(object.getLong("model.id"));
        // The record's "status" is read as a boolean and stored as the enable flag.
        template.setEnable(object.getBoolean("status"));
        template.setBizModelid(object.getLong("bizmodel.id"));
        return template;
    }


    /**
     * 获取报表数据
     * @param pkid report ID
     * @return 报表数据，不存在时返回null
     */
    public static Map<String, Object> getReportData(Long pkid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereport");
        if (object == null) {
            return null;
        }
        Map<String, Object> returns = new HashMap<>(16);
        // Every value, including the id and "rpttemp.id", is read as a string, and "dimsjson" is
        // exposed under the key "json".
        returns.put("id", object.getString("id"));
        returns.put("rptnumber", object.getString("number"));
        returns.put("rptname", object.getString("name"));
        returns.put("json", object.getString("dimsjson"));
        returns.put("tempid", object.getString("rpttemp.id"));
        returns.put("status", object.getString("status"));
        return returns;
    }
}
