/*
 * Checks the business field column of imported mapping rows for an EAS source setting; it does
 * nothing for target-side validators or when no setting is present.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;

/**
 * EAS成员校验器
 */
public class EasMemberMapImpValidator extends MemberMapImpValidator {

    public EasMemberMapImpValidator(SysSettingInfo settingInfo, ImportContext importContext, boolean isSource) {
        super(settingInfo, importContext, isSource);
    }

    @Override
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        EasSysSetting sysSettingInfo = (EasSysSetting) getSysSettingInfo();
        if (sysSettingInfo != null && isSourceSystem()) {
            // With a single business field, each row's bizfieldcol is overwritten with the
            // configured field, so the values in the file are ignored.
            if (!sysSettingInfo.isUseMulBizField()) {
                rowFromFile.values().forEach(rowObj -> rowObj.set("bizfieldcol", sysSettingInfo.getBizField()));
            } else {
                // With multiple fields, the allowed keys are the combo item values built from the
                // source object's metadata schema, and each row whose bizfieldcol is not among
                // them is reported through addFileNotExistErrorInfo.
                DynamicObject newSourceObj = BusinessDataServiceHelper.loadSingle(sysSettingInfo.getObj(), "isc_metadata_schema");
                List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj, null);
                Set<String> fields = itemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                rowFromFile.forEach((seq, rowObj) -> {
                    String bizFieldKey = rowObj.getString("bizfieldcol");
                    if (!fields.contains(bizFieldKey)) {
                        addFileNotExistErrorInfo(rowObj, seq, "bizfieldcol", bizFieldKey);
                    }
                });
            }
        }
    }
}
