/*
 * Checks imported member-mapping rows against the general-ledger source setting and writes back
 * the matching member names, plus creating-org names and ids for accounts. validRow checks the
 * main code column, and also the reference column when the setting uses a reference field. For
 * each column, validMember chooses the entity to query and its filters from the business field
 * type. It then gathers the codes from all rows into one IN query. If account rows are found, they
 * are grouped by code with one entry per creating org and matched per row by
 * vailAcctNumberAndFillName. Any other result goes to the inherited vailNumberAndFillName as a
 * code-to-name map.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.pojo.FiAccountObj;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class GlMemberMapImpValidator extends MemberMapImpValidator{

    public GlMemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext, boolean sourceSystem) {
        super(sysSettingInfo, importContext, sourceSystem);
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        // A missing setting means no row is checked and no name is filled.
        GlSysSetting sysSettingInfo = (GlSysSetting) getSysSettingInfo();
        if (sysSettingInfo == null){
            return;
        }
        validMember(false, rowFromFile,sysSettingInfo.getBizField(),sysSettingInfo.getGlObj(),sysSettingInfo.getCostView());
        if (sysSettingInfo.isUseRefField()){
            // isRef true makes every key lookup use the assist/ref columns instead of the main
            // source or target ones.
            validMember(true, rowFromFile,sysSettingInfo.getRefBizField(),sysSettingInfo.getRefGlObj(),sysSettingInfo.getRefCostView());
        }
    }

    /**
     * The meaning of glObjId depends on the field type: an auxiliary accounting type id for
     * DIMENSION, an account table for ACCOUNT, a period type for PERIOD. costViewId is used only
     * for ORG.
     */
    private void validMember(boolean isRef,Map<Integer, DynamicObject> rowFromFile,String bizFieldKey, Long glObjId,Long costViewId) {
        // 获取表体字段的取值
        String colFieldKey = getFieldKey(isRef);

        // An unknown field key gives a null type, so entityName stays null and nothing is queried.
        // The empty map then makes every non-empty code fail as not existing.
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(bizFieldKey);
        String entityName = null;
        QFBuilder qb = new QFBuilder();
        // These defaults hold for every type except ORG, which reads code and name through the org
        // reference.
        String numberField = "number";
        String nameField = "name";
        if (fieldType != null){
            if(fieldType == GlBizFieldType.DIMENSION){
                // 维度
                DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype",
                        "valuetype,assistanttype,valuesource.id",
                        new QFilter("id","=",glObjId).toArray());
                // If the type row is not found, or its value type is neither "2" nor "1",
                // entityName stays null and the rows fail as in the unknown-type case.
                if (asstactType != null) {
                    String dimValueType = asstactType.getString("valuetype");
                    if("2".equals(dimValueType)){ // 选择辅助资料
                        entityName = "bos_assistantdata_detail";
                        // Assistant data details are limited to the group named by the type's
                        // assistanttype.
                        qb.add("group", "=", asstactType.getLong("assistanttype"));
                    } else if("1".equals(dimValueType)){ // 选择基础资料
                        // 选择数据源
                        entityName = asstactType.getString("valuesource.id");
                    }
                }
            }else {
                // Outside DIMENSION, the entity comes from the field type itself, and the switch
                // below only narrows the query.
                entityName = fieldType.getFieldFormKey();
                switch (fieldType){
                    case ORG:
                        // 如果是组织需在需对应归属方案下找
                        qb.add("view", "=", costViewId);
                        numberField = "org.number";
                        nameField = "org.name";
                        break;
                    case ACCOUNT:
                        qb.add("accounttable", "=", glObjId);
                        break;
                    case PERIOD:
                        qb.add("periodtype", "=", glObjId);
                        break;
                    default:
                        break;
                }
            }
        }
        // 转换后的map
        Map<String,String> numberName = new HashMap<>(16);
        // 所有科目数据（包含创建组织，减少数据库查询）
        Map<String,List<FiAccountObj>> allAccountInfo = new HashMap<>(16);
        // 从源obj中获取
        if (StringUtils.isNotEmpty(entityName)){
            // 行数据拿到成员值集合
            Set<String> numbers = new HashSet<>(rowFromFile.size());
            // Codes from every row go into a set, so each duplicate code is queried once.
            rowFromFile.forEach((rowIndex, rowObj) -> {
                numbers.add(rowObj.getString(colFieldKey));
            });

            // The IN filter is combined with the type-specific filters already in qb.
            qb.add(numberField, "in", numbers);
            // An account code can exist under several creating orgs, so all matches are kept per
            // code instead of one name.
            if (fieldType == GlBizFieldType.ACCOUNT){
                // 如果是科目，需查考虑重复问题
                DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityName,
                        "id,number,name,createorg.number as orgnumber,createorg.name as orgname",
                        qb.toArrays());
                for (DynamicObject obj : memberObjs){
                    String name = obj.getString("name");
                    String orgName = obj.getString("orgname");
                    String orgNumber = obj.getString("orgnumber");
                    Long id = obj.getLong("id");
                    // LinkedList keeps query order; when two entries share a creating-org code,
                    // the first one wins in the later match.
                    allAccountInfo
                            .computeIfAbsent(obj.getString("number"),key-> new LinkedList<>())
                            .add(new FiAccountObj(id,name,orgName,orgNumber));
                }
            }else {
                DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityName, "id," + numberField + "," + nameField + "",qb.toArrays());
                for (DynamicObject obj : memberObjs){
                    // If two results share a code, put overwrites and the last name read is kept.
                    numberName.put(obj.getString(numberField), obj.getString(nameField));
                }
            }
        }

        // 有些需要考虑对应创建组织
        if (allAccountInfo.size() > 0){
            // The branch depends on whether any account was found, not on the field type. An
            // account query with no results falls to the generic check and reports each non-empty
            // code as missing.
            vailAcctNumberAndFillName(rowFromFile,allAccountInfo,isRef);
        }else {
            vailNumberAndFillName(rowFromFile, numberName, null, isRef);
        }
    }

    /**
     * For each row, a non-empty code missing from the map is reported on the code column. An entry
     * for the code must also match the row's creating-org code: for example, code 1001 under orgs
     * A and B with row org B uses B's entry. Row org C gets a mismatch error that names no column.
     * On a match, the name, the org name (both cut to 200 characters) and the id are written.
     */
    private void vailAcctNumberAndFillName(Map<Integer, DynamicObject> rowFromFile, Map<String, List<FiAccountObj>> allAccountInfo, boolean isRef) {
        String colFieldKey = getFieldKey(isRef);
        String nameFieldKey = getNameFieldKey(isRef);
        String orgNumberKey = getAcctOrgFieldKey(isRef,false);
        String orgNameKey = getAcctOrgFieldKey(isRef,true);
        String idKey = getIdFieldKey(isRef);
        rowFromFile.forEach((seq, rowObj) -> {
            String accountNum = rowObj.getString(colFieldKey);
            List<FiAccountObj> infoList = allAccountInfo.get(accountNum);
            if (infoList == null && StringUtils.isNotEmpty(accountNum)) {
                addFileNotExistErrorInfo(rowObj, seq, colFieldKey, accountNum);
            } else if (infoList != null){
                // 进一步判断组织
                String orgNumber = rowObj.getString(orgNumberKey);
                FiAccountObj matchObj = null;
                for (FiAccountObj obj : infoList){
                    if (StringUtils.equals(orgNumber,obj.getCreateOrgNumber())){
                        matchObj = obj;
                        break;
                    }
                }
                if (matchObj != null){
                    rowObj.set(nameFieldKey, checkNameLength(matchObj.getName()));
                    rowObj.set(orgNameKey, checkNameLength(matchObj.getCreateOrgName()));
                    // The id goes to assistid or sourceid depending on isRef.
                    rowObj.set(idKey, matchObj.getId());
                } else {
                    // 找不到
                    addRowErrorInfo(rowObj,seq,null,ResManager.loadKDString("科目编码与创建组织编码不匹配","GlMemberMapImpValidator_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
    }

    /**
     * Builds keys such as "refacctorgnumber" (isRef true, isName false) or "acctorgname" (false,
     * true). These match the column keys the handler keeps or removes.
     */
    private String getAcctOrgFieldKey(boolean isRef, boolean isName) {
        String pre = isRef ? "ref" : "";
        String end = isName ? "acctorgname" : "acctorgnumber";
        return pre + end;
    }
}
