/*
 * Screens member-mapping rows read from an import workbook before they are saved, and drops any
 * row that repeats an earlier file row, matches an entry already on the parent page, or is
 * rejected by the system-specific validators. init decides which optional columns make up a row's
 * duplicate key. beforeSaveData then runs the duplicate check, followed by a source-side validator
 * and a target-side validator chosen from the integration direction. The setters hold the form
 * view, both system settings, the direction and the scheme type that these steps read.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.BcmMemberMapImpValidator;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.EasMemberMapImpValidator;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.EbMemberMapImpValidator;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.GlMemberMapImpValidator;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.MemberMapImpExpHandler;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.MemberMapImpValidator;

import org.apache.poi.ss.usermodel.Workbook;

public class MemberMapImportHandler extends AbstractBillImportHandler implements MemberMapImpExpHandler {

    // 当前页面
    private IFormView currentFormView;

    // 源系统
    private SysSettingInfo sourceSysSetting;
    // 目标系统
    private SysSettingInfo targetSysSetting;

    //数据集成交换类型（输入或输出）
    private DataIntegrationType integrationType;

    // 源系统类型
    private IntegrationSchemeType schemeType;

    /**
     * When true, bizfieldcol becomes part of each row's duplicate key; init turns it on only for
     * an EAS source setting that uses multiple business fields.
     */
    private boolean checkBizFieldCol = false;
    /**
     * When true, scope joins the duplicate key; init sets it from
     * EASDataIntegrationUtil.showRangeCol for the current direction and scheme type.
     */
    private boolean checkRangeCol = false;


    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        updateEntryConfig(colConfig);
    }

    @Override
    public void init(IFormView billView, Map<String, Object> params, String billEntityId) {
        // initConfig runs before the source setting and the types are read, so both key flags
        // reflect the state after that call; a non-EAS source leaves checkBizFieldCol false.
        initConfig(billView, params);
        SysSettingInfo sourceSysSetting = getSourceSysSetting();
        if (sourceSysSetting instanceof EasSysSetting) {
            EasSysSetting easSysSetting = (EasSysSetting) sourceSysSetting;
            this.checkBizFieldCol = easSysSetting.isUseMulBizField();
        }

        this.checkRangeCol = EASDataIntegrationUtil.showRangeCol(getIntegrationType(), getSchemeType());
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> valiPara) {
        super.beforeSaveData(billObjs, book, valiPara);
        // An empty map skips every check, including building validators and reading the page
        // entries.
        if (billObjs.size() > 0) {
            IntegrationSchemeType sourceSchemeType, targetSchemeType;
            // Direction picks the validators: for INPUT the configured scheme checks the source
            // side and EB checks the target, so a GL scheme gets a GlMemberMapImpValidator and an
            // EbMemberMapImpValidator; any other direction checks EB as source and CUSTOM, the EAS
            // validator, as target.
            if (getIntegrationType() == DataIntegrationType.INPUT) {
                sourceSchemeType = getSchemeType();
                targetSchemeType = IntegrationSchemeType.EB;
            } else {
                sourceSchemeType = IntegrationSchemeType.EB;
                targetSchemeType = IntegrationSchemeType.CUSTOM;
            }

            MemberMapImpValidator sourceValidator = getValidator(valiPara, sourceSchemeType, getSourceSysSetting(), true),
                targetValidator = getValidator(valiPara, targetSchemeType, getTargetSysSetting(), false);
            DynamicObjectCollection entryRowsOnPage = getEntryRowsOnPage();
            Set<Integer> errorRows = new HashSet<>(16);
            // Duplicates inside the file are removed from billObjs here, but rows that match the
            // page are only recorded in errorRows, so the validators still see them.
            validRowRep(billObjs, entryRowsOnPage, errorRows);
            // getValidator returns null for scheme types it does not handle, and that side is then
            // skipped.
            if (sourceValidator != null) {
                sourceValidator.validRow(billObjs);
                errorRows.addAll(sourceValidator.getErrorRowsSeq());
            }
            if (targetValidator != null) {
                targetValidator.validRow(billObjs);
                errorRows.addAll(targetValidator.getErrorRowsSeq());
            }
            // Removal happens once, after every check, so a row flagged by several checks is
            // simply removed once.
            errorRows.forEach(billObjs::remove);
        }
    }

    /**
     * 校验重复行
     * @param rowFromFile 文件上的行
     * @param rowFromPage 页面上的行
     * @param errorRowInfo 错误行号集合
     */
    public void validRowRep(Map<Integer, DynamicObject> rowFromFile, DynamicObjectCollection rowFromPage,
                             Set<Integer> errorRowInfo) {
        if (CollectionUtils.isNotEmpty(rowFromFile)) {
            // Page rows are numbered from 1 in entry order so messages match the page; if two page
            // rows share a key, the later number wins.
            Map<String, Integer> rowsStrOnPage = new HashMap<>(rowFromPage.size());
            int rowIndex = 1;
            for (DynamicObject row : rowFromPage) {
                rowsStrOnPage.put(getRowStr(row), rowIndex);
                rowIndex ++;
            }
            Map<String, Integer> rowsStrOnFile = new HashMap<>(rowFromFile.size());
            // removeIf keeps the first file row with a given key and deletes each later one at
            // once with a log entry. For example, if rows at context indexes 3 and 7 share
            // "A01,,X", the row at 7 is removed with a message citing row 4 (3 + 1).
            rowFromFile.entrySet().removeIf( entry -> {
                String rowStr = getRowStr(entry.getValue());
                Integer indexOnFile = rowsStrOnFile.get(rowStr);
                // The row's workbook position is looked up from the import context by the row's
                // id; that position, not the map key, is what gets stored and reported.
                Integer index = (Integer) this.getImportContext().getRowIndexIdMap().get(entry.getValue().getLong("id"));
                if (indexOnFile != null) {
                    addErrorLog(index,
                            ResManager.loadResFormat("与第%1行内容重复", "MemberMapImportHandler_1",
                                    "epm-eb-formplugin", (indexOnFile + 1)));
                    return true;
                }  else {
                    // A first occurrence is kept. If it also matches a page entry, its map key
                    // goes into errorRowInfo so beforeSaveData removes it later, and the log cites
                    // the page row number.
                    rowsStrOnFile.put(rowStr, index);
                    Integer indexOnPage = rowsStrOnPage.get(rowStr);
                    if (indexOnPage != null) {
                        errorRowInfo.add(entry.getKey());
                        addErrorLog(entry.getValue(),
                                ResManager.loadResFormat("与页面上分录第%1行内容重复", "MemberMapImportHandler_2",
                                        "epm-eb-formplugin", indexOnPage));
                    }
                }
                return false;
            });
        }
    }

    /**
     * Builds the comparison key by joining bizfieldcol (only when checkBizFieldCol is set),
     * sourcenumber, scope (only when checkRangeCol is set), acctorgnumber and assistnumber with
     * commas; with both flags off, "A01", null and "X" give "A01,,X".
     */
    private String getRowStr(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        if (checkBizFieldCol) {
            sb.append(getFieldStrOnRow(row, "bizfieldcol")).append(",");
        }
        sb.append(getFieldStrOnRow(row, "sourcenumber")).append(",");
        if (checkRangeCol) {
            sb.append(getFieldStrOnRow(row, "scope")).append(",");
        }
        sb.append(getFieldStrOnRow(row, "acctorgnumber")).append(",");
        sb.append(getFieldStrOnRow(row, "assistnumber"));

        return sb.toString();
    }

    private String getFieldStrOnRow(DynamicObject row, String field) {
        // Null is turned into empty text, so a blank field and an absent field compare as equal.
        String str = row.getString(field);
        return str == null ? "" : str;
    }


    /**
     * 构建导入校验器
     * @param valiPara 参数
     * @param schemeType 系统类型
     * @param settingInfo 映射配置信息
     * @param isSource 是否源系统
     * @return 导入校验器
     */
    protected MemberMapImpValidator getValidator(Map<String,Object> valiPara, IntegrationSchemeType schemeType,
                                                 SysSettingInfo settingInfo, boolean isSource) {
        // GL and CUSTOM validators take only the setting and the import context; EB and BCM also
        // take the model id read from valiPara under "model" as a Long; any other type yields
        // null.
        switch (schemeType) {
            case GL:
                return new GlMemberMapImpValidator(settingInfo, getImportContext(), isSource);
            case CUSTOM:
                return new EasMemberMapImpValidator(settingInfo, getImportContext(), isSource);
            case EB:
                return new EbMemberMapImpValidator(settingInfo, getImportContext(), isSource, (Long) valiPara.get("model"));
            case BCM:
                return new BcmMemberMapImpValidator(settingInfo, getImportContext(), isSource, (Long) valiPara.get("model"));
            default:
                break;
        }
        return null;
    }

    /**
     * Reads the entries already on the parent form's model under the import group key; returns
     * null when there is no current view or it has no parent view.
     */
    private DynamicObjectCollection getEntryRowsOnPage() {
        DynamicObjectCollection rows = null;
        IFormView currentFormView = getCurrentFormView();
        if (currentFormView != null) {
            IFormView parentView = currentFormView.getParentView();
            if (parentView != null) {
                IDataModel dataModel = parentView.getModel();
                rows = dataModel.getEntryEntity(getEntryKey());
            }
        }

        return rows;
    }

    private String getEntryKey() {
        // Uses the import column group's key, falling back to "entryentity" when no import context
        // is set.
        ImportContext importContext = this.getImportContext();
        if (importContext != null) {
            return importContext.getColGroup().getGroupKey();
        }
        return "entryentity";
    }

    @Override
    public IFormView getCurrentFormView() {
        return currentFormView;
    }

    @Override
    public void setCurrentFormView(IFormView currentFormView) {
        this.currentFormView = currentFormView;
    }

    @Override
    public SysSettingInfo getSourceSysSetting() {
        return sourceSysSetting;
    }

    @Override
    public void setSourceSysSetting(SysSettingInfo sourceSysSetting) {
        this.sourceSysSetting = sourceSysSetting;
    }

    @Override
    public SysSettingInfo getTargetSysSetting() {
        return targetSysSetting;
    }

    @Override
    public void setTargetSysSetting(SysSettingInfo targetSysSetting) {
        this.targetSysSetting = targetSysSetting;
    }

    @Override
    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    @Override
    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    @Override
    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    @Override
    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }

}
