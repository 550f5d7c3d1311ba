/*
 * Base class for the row validators of a member-mapping import. It holds the setting to check
 * against, the import context that collects messages, and a flag saying whether rows are checked
 * on the source or target side. Subclasses override validRow. They use the key helpers to choose
 * main or reference (assist) columns and source or target columns. The shared
 * vailNumberAndFillName checks that codes exist, optionally checks permission, and writes back
 * names. Each error passes through addRowErrorInfo, which records the row number in a set that
 * callers read through getErrorRowsSeq.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.utils.StringUtils;

public abstract class MemberMapImpValidator {
    protected static final Log log = LogFactory.getLog(MemberMapImpValidator.class);

    private ImportContext importContext;

    private SysSettingInfo sysSettingInfo;

    private boolean sourceSystem;

    /**
     * Filled across all validRow calls on this instance; a row with several errors appears once.
     */
    private Set<Integer> errorRowsSeq = new HashSet<>(16);

    public MemberMapImpValidator(SysSettingInfo sysSettingInfo,ImportContext importContext, boolean sourceSystem) {
        this.importContext = importContext;
        this.sysSettingInfo = sysSettingInfo;
        this.sourceSystem = sourceSystem;
    }

    /**
     * 校验行数据
     */
    public void validRow(Map<Integer, DynamicObject> rowFromFile) {
        // 默认不做校验，由子类实现
    }

    public SysSettingInfo getSysSettingInfo() {
        return sysSettingInfo;
    }

    public Set<Integer> getErrorRowsSeq() {
        return errorRowsSeq;
    }
    protected void addFileNotExistErrorInfo(DynamicObject rowObj, int rowSeq, String colKey, String fieldVal){
        addRowErrorInfo(rowObj,rowSeq,colKey, ResManager.loadResFormat("%1不存在", "MemberMapImpValidator_1", "epm-eb-formplugin", new Object[]{fieldVal}));
    }
    protected void addRowErrorInfo(DynamicObject rowObj, int rowSeq, String colKey, String errorInfo){
        // 记录问题行
        errorRowsSeq.add(rowSeq);
        // The message is tied to the column key, which may be null, and to the row's id value.
        importContext.addErrorInfo(colKey, errorInfo, Long.valueOf(rowObj.getLong("id")));
    }

    public boolean isSourceSystem() {
        return sourceSystem;
    }

    /**
     * The reference column is the same on both sides; only the main column depends on
     * sourceSystem.
     */
    protected String getFieldKey(boolean isRef){
        if (isRef){
            return "assistnumber";
        }else {
            return isSourceSystem() ? "sourcenumber" : "targetnumber" ;
        }
    }

    protected String getNameFieldKey(boolean isRef){
        if (isRef){
            return "assistname";
        }else {
            return isSourceSystem() ? "sourcename" : "targetname";
        }
    }

    protected String getIdFieldKey(boolean isRef){
        if (isRef){
            return "assistid";
        }else {
            // The main id key does not depend on sourceSystem.
            return "sourceid";
        }
    }

    // 检查成员是否存在
    protected void vailNumberAndFillName(Map<Integer, DynamicObject> rowFromFile, Map<String,String > numberNameMap, Set<String> permMemberNumbers,boolean isRef) {
        // 获取表体字段的取值
        String colFieldKey = getFieldKey(isRef);
        String nameFieldKey = getNameFieldKey(isRef);

        // A non-empty code not in the map is reported as missing and the row stops there. A null
        // permission set skips the permission check; otherwise a code outside it gets a permission
        // error. An empty code passes both checks, and its name is set to null.
        rowFromFile.forEach((seq, rowObj) -> {

            String memberNum = rowObj.getString(colFieldKey);
            String name = numberNameMap.get(memberNum);
            if (name == null && StringUtils.isNotEmpty(memberNum)) {
                addFileNotExistErrorInfo(rowObj,seq,colFieldKey,memberNum);
                return;
            }
            // 校验权限
            if (permMemberNumbers != null && !permMemberNumbers.contains(memberNum) ){
                addRowErrorInfo(rowObj,seq,colFieldKey,
                        ResManager.loadResFormat("没有%1成员的权限", "MemberMapImpValidator_2", "epm-eb-formplugin", new Object[]{memberNum}));
                return;
            }

            // 根据编码反写名称
            rowObj.set(nameFieldKey, checkNameLength(name));
        });
    }

    /**
     * Cuts names to their first 200 characters: a 250-character name keeps 200, and null is
     * returned unchanged.
     */
    protected String checkNameLength(String name) {
        if (name != null && name.length() > 200){
            name = name.substring(0,200);
        }
        return name;
    }
}
