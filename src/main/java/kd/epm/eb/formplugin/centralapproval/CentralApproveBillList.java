/*
 * Adds a repair action to the central approval bill list that rebuilds each selected sub-bill's
 * stored approval configuration from its parent approval bill. For every template of the parent's
 * report org and scheme, it finds the approval type that lists the template, the scheme ids tied
 * to that type, and the central relation rows for the sub-bill's central org, then builds one
 * config per template. For approval types that split centrally, a config is kept only when the
 * parent's data rows match a relation. The rebuilt list is written back as JSON, and all selected
 * bills that have a parent are saved in one call.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 审批单据列表插件
 */
public class CentralApproveBillList extends AbstractListPlugin {
    /**
     * This toolbar item key triggers the repair. It is compared exactly, so it must equal the item
     * key configured on the list form.
     */
    private static final String UPDATE_CENTRAL_RELATION = "udpatecentralrelation";
    private static final Log log = LogFactory.getLog(CentralApproveBillList.class);

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if(StringUtils.equals(UPDATE_CENTRAL_RELATION, itemKey)){
            BillList dataCont = this.getControl("billlistap");
            // The repair needs at least one selected row; otherwise a business exception is shown
            // to the user.
            if (dataCont.getSelectedRows() == null || dataCont.getSelectedRows().size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "CentralApproveBillList_01", "epm-eb-formplugin"));
            }
            Object[] pkids = dataCont.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", QCP.in,pkids);
            DynamicObject[] ebCentralappbills =
                    BusinessDataServiceHelper.load("eb_centralappbill", "id,parentid,approveconfig_tag,centralorg", filter.toArray());
            if(ebCentralappbills != null){
                List<DynamicObject> updates = new ArrayList<>(16);
                for (DynamicObject ebCentralappbill : ebCentralappbills) {
                    long parentid = ebCentralappbill.getLong("parentid");
                    // Bills with parentid 0 have no parent approval bill to rebuild from, so they
                    // are neither rebuilt nor saved.
                    if(parentid == 0L){
                        continue;
                    }
                    // Every bill with a parent is queued for saving, including one whose tag is
                    // empty and therefore stays unchanged.
                    updates.add(ebCentralappbill);
                    long centralorg = ebCentralappbill.getLong("centralorg.id");
                    String approveconfigTag = ebCentralappbill.getString("approveconfig_tag");
                    if(StringUtils.isNotEmpty(approveconfigTag)){
                        // The stored configs are parsed only to hand updateCentralDatas a list,
                        // which that method clears before refilling.
                        List<ApproveBillConfig> configs = SerializationUtils.fromJsonStringToList(approveconfigTag, ApproveBillConfig.class);
                        ApproveBill mainApproveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", IDUtils.toLong(parentid)));
                        updateCentralDatas(configs,centralorg,mainApproveBill,ebCentralappbill);
                    }
                }
                if(!updates.isEmpty()){
                    // All queued bills are saved in a single call. The success notice appears only
                    // when at least one selected bill had a parent.
                    SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
                    getView().showSuccessNotification(ResManager.loadKDString("修复成功。", "CentralApproveBillList_02", "epm-eb-formplugin"));
                }
            }
        }
    }

    /**
     * Refills configs from the parent bill and writes them to updateData's approveconfig_tag. When
     * no approval type is found or no config is built, the tag keeps its old value.
     */
    private void updateCentralDatas(List<ApproveBillConfig> configs,Long centralOrg,ApproveBill mainBill,DynamicObject updateData){
        configs.clear();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mainBill.getModel());
        Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(mainBill.getReportEntity(), mainBill.getReportScheme(),mainBill. getModel());
        Map<Object, DynamicObject> templateDataMap = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate");
        List<DynamicObject> templateDatas = new ArrayList<>(templateDataMap.values());
        Set<Long> approvetypes = mainBill.getApprovetypes();
        Map<Object, DynamicObject> approveTypes = BusinessDataServiceHelper.loadFromCache(approvetypes.toArray(), "eb_approvaltypeentity");
        // Without approval types no scheme can be found, so the method returns and nothing is
        // rebuilt.
        if(approveTypes == null || approveTypes.isEmpty()){
            log.info(this.getClass().getName()+"updateCentralDatas没有找到审批类型。");
            return;
        }
        List<DynamicObject> approveTypeDatas = new ArrayList<>(approveTypes.values());
        Map<Long, Set<Long>> approveIdMapcentralSchemaIds = CentralAppBillService.getInstance().getCentralSchemaIds(approveTypeDatas,mainBill.getReportEntity(),modelCacheHelper);
        Set<Long> schemeIds = new HashSet<>(16);
        for (Set<Long> value : approveIdMapcentralSchemaIds.values()) {
            schemeIds.addAll(value);
        }
        log.info(this.getClass().getName()+"updateCentralDatas==>所有审批类型对应的方案id："+schemeIds.toString());
        //查出所有审批类型 对应的方案的数据。
        QFilter qFiter = new QFilter("scheme", QCP.in,schemeIds);
        // Only relation rows with status "1", for the sub-bill's central org and any collected
        // scheme, are read. They are sorted by scheme and then by entry order.
        qFiter.and("status", QCP.equals, "1");
        qFiter.and("entity", QCP.equals, centralOrg);
        DynamicObjectCollection allrelations = QueryServiceHelper.query("eb_centralrelation","scheme,entity,meminfojson,enabledate,disabledate,entryseq"
                ,qFiter.toArray(),"scheme,entryseq");
        Map<Long,String> templateMapTableName = new HashMap<>(16);
        // As a side effect, templateMapTableName is filled with each template's table name, which
        // is read later for centrally split types.
        Map<Long, Map<String, String>> temlateDimonColumn = CentralAppBillService.getInstance().getTemlateDimonColumn(tempIds,templateMapTableName);
        for (Long tempId : tempIds) {
            ApproveBillConfig config = new ApproveBillConfig();
            config.setTemplateId(tempId);
            config.setCentralOrg(centralOrg);
            Optional<DynamicObject> findTemplate = templateDatas.stream().filter(s -> s.getLong("id") == tempId).findFirst();
            findTemplate.ifPresent(dynamicObject -> config.setTemplateNumber(dynamicObject.getString("number")));
            DynamicObject currentApproveType = null;
            // The break leaves only the entry loop. So when several approval types list the
            // template, the last one in approveTypeDatas is used.
            for (DynamicObject approveTypeData : approveTypeDatas) {
                DynamicObjectCollection entrys = approveTypeData.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    Long applytemplate = entry.getLong("applytemplate.id");
                    if(applytemplate.equals(tempId)){
                        currentApproveType = approveTypeData;
                        break;
                    }
                }
            }
            //这里只是找出模板对应的审批类型。没有判断审批类型是否指定了审批方案。
            if(currentApproveType != null){
                Set<Long> curentSchemaIds = new HashSet<>(16);
                // Scheme ids from configs already added in this run for the same template are
                // reused. If there are none, the approval type's own schemes are used instead.
                List<ApproveBillConfig> findcfgs = configs.stream().filter(s -> s.getTemplateId().equals(tempId)).collect(Collectors.toList());
                if(!findcfgs.isEmpty()){
                    for (ApproveBillConfig findcfg : findcfgs) {
                        curentSchemaIds.addAll(findcfg.getCentralSchemaIds());
                    }
                }
                if(curentSchemaIds.isEmpty()){
                    Set<Long> otherCurentSchemaIds = approveIdMapcentralSchemaIds.get(currentApproveType.getLong("id"));
                    if(otherCurentSchemaIds != null){
                        curentSchemaIds.addAll(otherCurentSchemaIds);
                    }
                }
                // Keeps only the relation rows that belong to the chosen schemes.
                List<DynamicObject> currentRelations = allrelations.stream().filter(s -> curentSchemaIds.contains(s.getLong("scheme"))).collect(Collectors.toList());
                config.setCentralSchemaIds(curentSchemaIds);
                config.setApproveType(currentApproveType.getLong("id"));
                config.setApproveTypeNumber(currentApproveType.getString("number"));
                boolean centralsplit = currentApproveType.getBoolean("centralsplit");
                Set<String> centralDims = new HashSet<>(16);
                config.setSplitCentral(centralsplit);
                // centralDims is filled with the dimension numbers used by these relations. A
                // template whose relations come back empty gets no config at all.
                Map<Long, List<Map<String, Set<Long>>>> centralRelations = CentralAppBillService.getInstance().getCentralRelations(currentRelations, modelCacheHelper, centralDims);
                if(centralRelations.isEmpty()){
                    continue;
                }

                // The relations of all schemes are flattened into one list of maps from dimension
                // to member ids.
                List<Map<String,Set<Long>>> relations = centralRelations.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                // For centrally split approval types, the config is kept only when the parent
                // bill's data matches a relation. Other types always keep it.
                if(centralsplit){
                    Map<String, String> dimonKeyMap = temlateDimonColumn.get(tempId);
                    String tableName = templateMapTableName.get(tempId);
                    boolean otherExist = getOtherApproveConfig(mainBill, tableName, dimonKeyMap, tempId, config, relations, centralDims);
                    if(otherExist){
                        configs.add(config);
                    }
                } else {
                    configs.add(config);
                }

            }
        }
        // If nothing was rebuilt, the old tag on the bill is kept rather than being overwritten
        // with an empty list.
        if(!configs.isEmpty()){
            updateData.set("approveconfig_tag",SerializationUtils.toJsonString(configs));
        }
    }

    /**
     * Checks whether the parent bill's data for one template falls under any relation. When it
     * does, the method stores all relations as the config's match members and returns true.
     */
    private boolean getOtherApproveConfig(ApproveBill mainBill,String tableName,Map<String,String> dimkeyMapfieldKey,Long tempId,ApproveBillConfig config,List<Map<String,Set<Long>>> relations,
                                          Set<String> centralDims){//查询数据库取值
        DynamicObject templateData = BusinessDataServiceHelper.loadSingleFromCache(tempId, "eb_applytemplate");
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateData);
        // Only header columns, those with category "h", are indexed; the row query below is given
        // the full column list.
        List<BaseColumn> main_collect = columnList.getColumns().stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        Map<String, Integer> columnIndexMap = ApplyTemplateUtils.getColumnIndexMap(main_collect);
        List<Object[]> rows = CentralAppBillService.getInstance().queryDataFromDb(mainBill,tempId,"",tableName,columnList);
        boolean isContainRowDim = false;
        // When none of the relation dimensions is mapped to a field of this template, there is
        // nothing to match rows against, so the config is accepted with all relations.
        for (String s : centralDims) {
            if(dimkeyMapfieldKey.containsKey(s)){//如果存在行维度，按可能有多维度处理，按有多中行维度处理，去匹配取值，如果只有列维度，就跟原来处理逻辑一致。
                isContainRowDim = true;
                break;
            }
        }
        if(!isContainRowDim){
            config.setMatchMemberIds(relations);
            return true;
        }
        Map<String,Integer> dimNumberMapIndex = new HashMap<>(16);
        for (String dimnumber : centralDims) {
            String fieldKey = dimkeyMapfieldKey.get(dimnumber);
            // Relation dimensions with no field in this template are left out of the match.
            if(fieldKey == null){
                continue;
            }
            Integer index = columnIndexMap.get(fieldKey);
            dimNumberMapIndex.put(dimnumber,index);
        }
        boolean ismatch = false;
        // The loop stops at the first relation that filterRows accepts for the rows. If none is
        // accepted, the method returns false and the template gets no config.
        for (Map<String, Set<Long>> dimvalue : relations) {
            ismatch = CentralAppBillService.getInstance().filterRows(rows, dimvalue, dimNumberMapIndex);
            if(ismatch){
                break;
            }
        }
        if(ismatch){
            config.setMatchMemberIds(relations);
            return true;
        }
        return false;
    }
}
