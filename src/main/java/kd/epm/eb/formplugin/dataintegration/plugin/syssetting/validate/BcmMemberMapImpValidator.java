/*
 * Checks imported member numbers against a BCM dimension by querying its members, and, when the
 * model's permission check allows it, works out which of them the current user may read. validRow
 * looks up the BCM model number and validates the main member field. If the setting uses a
 * reference field, it validates that field too. Each pass ends in vailNumberAndFillName, which
 * receives the number-to-name map and the permitted numbers collected during that pass.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * bcm成员校验器
 */
public class BcmMemberMapImpValidator extends MemberMapImpValidator {

    /**
     * Model id given to CommonUtils.checkBcmJCDataPerm, which decides whether member permissions
     * are fetched at all.
     */
    private Long ebModelId;

    public BcmMemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext,
                                    boolean sourceSystem, Long ebModelId) {
        super(sysSettingInfo, importContext, sourceSystem);
        this.ebModelId = ebModelId;
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        BcmSysSetting sysSettingInfo = (BcmSysSetting) getSysSettingInfo();
        // Without a BCM setting, no rows are checked or filled.
        if (sysSettingInfo == null) {
            return;
        }
        Long modelId = sysSettingInfo.getModel();
        String modelNumber  = (String) CommonServiceHelper.getValueFromDB("bcm_model", "number",
                "id", modelId);
        
        validMember(false, rowFromFile, sysSettingInfo.getModel(), modelNumber, sysSettingInfo.getDim(),
                sysSettingInfo.getView());  // 校验成员有效性
        if (sysSettingInfo.isUseRefField()) {
            validMember(true, rowFromFile, sysSettingInfo.getModel(), modelNumber, sysSettingInfo.getRefDim(),
                    sysSettingInfo.getRefView());  // 校验成员有效性
        }
    }

    private void validMember(boolean isRef, Map<Integer, DynamicObject> rowFromFile, Long modelId, String modelNumber, Long dimId, Long viewId) {
        String fieldKey = getFieldKey(isRef);
        // key-编码，value-名称
        Map<String, String> numberNameMap = new HashMap<>(16);
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "name,number,memberform",
                new QFilter("id", "=", dimId).toArray());
        Set<String> permMemberNumbers = null;
        // When the dimension id matches no record, the name map stays empty and the permitted
        // numbers stay null; both are still passed to vailNumberAndFillName.
        if (dimObj != null) {
            Map<String, Object> params = Maps.newHashMap();
            String dimNumber = dimObj.getString("number");
            params.put("modelNum", modelNumber);
            params.put("dimNum", dimNumber);
            params.put("permType", "R");
            params.put("userId", UserUtils.getUserId());
            // Only numbers present in the file are queried, so the map covers at most the members
            // those rows name.
            Set<String> numbers = new HashSet<>(rowFromFile.size());
            // key-行号 value-行内容
            rowFromFile.forEach((rowIndex, rowObj) -> {
                numbers.add(rowObj.getString(fieldKey));
            });
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("dimension", "=", dimId);
            qb.add("number", "in", numbers);

            // For the entity dimension, members are also filtered by the setting's view id as
            // cslscheme, and the scheme number is sent to the permission service; other dimensions
            // send a null scheme number.
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                qb.add("cslscheme", "=", viewId);
                params.put("schemeNum", CommonServiceHelper.getValueFromDB("bcm_cslscheme", "number", "id", viewId));
            } else {
                params.put("schemeNum", null);
            }
            Set<Long> permMemberIds = null;
            // The remote permission query runs only when this check passes; otherwise
            // permMemberNumbers stays null.
            if (CommonUtils.checkBcmJCDataPerm(ebModelId, true)) {
                permMemberIds = (Set<Long>) DispatchServiceHelper.invokeBizService("fi",
                        "bcm", "MemberQueryMsService", "queryMembers",
                        new Object[]{SerializationUtils.toJsonString(params)});
            }
            if (permMemberIds != null) {
                permMemberNumbers = new HashSet<>(permMemberIds.size());
                log.info("bcmPermMemberSize:{}-{}", dimNumber, permMemberIds.size());
            }
            DynamicObjectCollection memberObjs = QueryServiceHelper.query(dimObj.getString("memberform"),
                    "number,name,id", qb.toArrays());
            // Each queried member goes into the name map, and it enters the permitted set only if
            // its id came back from the service; for example, members 101 and 102 with permitted
            // ids {101} give a set holding only 101's number.
            for (DynamicObject object : memberObjs) {
                numberNameMap.put(object.getString("number"), object.getString("name"));
                if (permMemberIds != null && permMemberIds.contains(object.getLong("id"))) {
                    permMemberNumbers.add(object.getString("number"));
                }
            }
            if (permMemberNumbers != null && LogSignHelper.needLog("MemberMapImpValidator", "bcmPermMember")) {
                CommonServiceHelper.handleLog(log,
                        "bcmPermMember-" + dimNumber, SerializationUtils.toJsonString(permMemberNumbers));
            }
        }

        vailNumberAndFillName(rowFromFile, numberNameMap, permMemberNumbers, isRef);
    }
}
