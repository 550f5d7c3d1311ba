/*
 * Backs a dialog that sets the row sequence-number column, start value, prefix, suffix and
 * total-row flag for one data area of a fixed template. afterCreateNewData fills the fields from
 * the "arae" range and a serialized FixReportRowSeqDto, and propertyChanged checks each new column
 * letter against that range and the template's other areas. click turns the fields back into a DTO
 * for the parent. A rejected column sets a "showTip" page-cache flag that beforeClick consumes to
 * cancel one OK click, while the template model and area setting are built lazily from form
 * parameters and cached in fields.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

public class BGFixTemplateSeqSettingPlugin extends AbstractFormPlugin {


    /**
     * Model field keys; SEQCOL holds a column letter, while the DTO carries that column as an
     * offset back from the area's start column.
     */
    private static String SEQCOL = "seqcol";
    private static String SEQSTART = "seqstart";
    private static String PREFIX = "prefix";
    private static String SUFFIX = "suffix";

    private static String TOTALROWNEEDSEQ = "totalRowNeedSeq";



    /**
     * Built once by getTemplateModel and reused by propertyChanged and getAreaSetting.
     */
    private ITemplateModel templateModel;

    /**
     * Area setting of the edited range, cached by getAreaSetting once found.
     */
    private IMultiAreaSetting area_Setting;

    /**
     * Only OK and Cancel get click listeners, and click acts on OK alone.
     */
    @Override
    public void registerListener(EventObject e) {
        String [] arr = new String [] {"btn_cancel","btn_ok" };
        this.addClickListeners(arr);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Object arae = getView().getFormShowParameter().getCustomParam("arae");
        if (arae != null) {
            // Caching the raw range lets checkSeqRule read it; when it is absent, checkSeqRule
            // skips its position checks.
            getPageCache().put("arearange",arae.toString());
            getModel().setValue("arearange",arae);
            Object rowseqinfo = getView().getFormShowParameter().getCustomParam("seqinfo");
            if (rowseqinfo != null) {
                FixReportRowSeqDto fixReportRowSeqDto = (FixReportRowSeqDto) ObjectSerialUtil.deSerializedBytes((String)rowseqinfo);
                if (fixReportRowSeqDto != null) {
                    if (fixReportRowSeqDto.getSeqcol() != null) {
                        String arearangestr = arae.toString();
                        int areaStart = ExcelUtils.pos2X(arearangestr.split(":")[0]);
                        // The DTO stores the distance from the area's first column back to the
                        // sequence column, so subtracting restores the column index; e.g. start
                        // index 5 and stored offset 3 give index 2, shown as its letter.
                        Integer rowSeq = areaStart-fixReportRowSeqDto.getSeqcol();
                        String s = ExcelUtils.int2pos(rowSeq);
                        getModel().setValue(SEQCOL,s);
                    }
                    if (fixReportRowSeqDto.getSeqstart() != null) {
                        getModel().setValue(SEQSTART,fixReportRowSeqDto.getSeqstart());
                    }
                    if (fixReportRowSeqDto.getSeqSuffix() != null) {
                        getModel().setValue(SUFFIX,fixReportRowSeqDto.getSeqSuffix());
                    }
                    if (fixReportRowSeqDto.getSeqPrefix() != null) {
                        getModel().setValue(PREFIX,fixReportRowSeqDto.getSeqPrefix());
                    }
                    // Unlike the other fields, the total-row flag is written without a null check.
                    getModel().setValue(TOTALROWNEEDSEQ,fixReportRowSeqDto.isTotalRowNeedSeq());
                }
            }
        }
        // Registers this dialog's page id under "seq_pageid" in the page cache service of the
        // parent's parent view; this runs even when no range was passed.
        IPageCache pageCache = (IPageCache)getView().getParentView().getParentView().getService(IPageCache.class);
        if (pageCache != null) {
            pageCache.put("seq_pageid",getView().getPageId());
        }
    }
    /**
     * On OK, prefix and suffix are checked first, and a failure shows a tip and keeps the dialog
     * open; otherwise the fields become a FixReportRowSeqDto returned to the parent before the
     * view closes.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_ok".equals(key)) {
            //校验一下
            boolean check = checkFixRule();
            if (!check) {
                String msg = ResManager.loadKDString("序号前缀或后缀只能使用英文，数字以及符号_.", "BGFixTemplateSeqSettingPlugin_0", "epm-eb-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            FixReportRowSeqDto fixReportRowSeqDto = new FixReportRowSeqDto();
            String sqlColStr = (String)getModel().getValue(SEQCOL);
            if (StringUtils.isNotEmpty(sqlColStr)) {
                String arearangeStr = (String)getModel().getValue("arearange");
                // A row number is appended so the letter forms a cell reference pos2X can parse;
                // the stored value is start minus this column, the inverse of afterCreateNewData,
                // e.g. start index 5 and column index 2 store 3.
                int sqlCol = ExcelUtils.pos2X(sqlColStr+"1");
                String [] split = arearangeStr.split(":");
                int areaStart = ExcelUtils.pos2X(split[0]);
                fixReportRowSeqDto.setSeqcol(areaStart-sqlCol);
            } else {
                // An empty column leaves seqcol null, which afterCreateNewData skips when the
                // dialog is reopened.
                fixReportRowSeqDto.setSeqcol(null);
            }
            // The casts expect Integer for the start value and Boolean for the flag; any other
            // type from the model throws ClassCastException.
            fixReportRowSeqDto.setSeqstart((Integer)getModel().getValue(SEQSTART));
            fixReportRowSeqDto.setSeqPrefix((String)getModel().getValue(PREFIX));
            fixReportRowSeqDto.setSeqSuffix((String)getModel().getValue(SUFFIX));
            fixReportRowSeqDto.setTotalRowNeedSeq((Boolean)getModel().getValue(TOTALROWNEEDSEQ));
            this.getView().returnDataToParent(fixReportRowSeqDto);
            this.getView().close();
        }
    }
    /**
     * propertyChanged leaves "showTip" in the page cache after rejecting a column; the next OK
     * click is cancelled and the flag removed, so exactly one click is swallowed while the tip
     * shows and the field is cleared.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_ok".equals(key)) {
            String showTip = getPageCache().get("showTip");
            if (StringUtils.isNotEmpty(showTip)) {
                evt.setCancel(true);
                getPageCache().remove("showTip");
            }
        }
    }


    /**
     * Only SEQCOL changes are validated. A rejected value is reset to null, which fires this
     * handler again but returns at the null check.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if(SEQCOL.equals(name)){

            // 获得更新前后值并判断
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();

            // Skips unchanged values and nulls; the null case also covers the resets made below.
            if((oldValue != null && oldValue.equals(newValue)) || newValue == null){
                return;
            }

            //判断新值是否为大写字母 并且位于数据区域起始列之前
            String checkResult = checkSeqRule(newValue);
            if (StringUtils.isNotEmpty(checkResult)) {
                this.getView().showTipNotification(checkResult);
                getModel().setValue(SEQCOL,null);
                getPageCache().put("showTip","true");
                return;
            } else {
                //校验左边是否有足够的空间设置序列号
                String overlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
                IMultiAreaSetting areaSetting = getAreaSetting();
                String areaRange = areaSetting.getAreaRange();
                String [] split = areaRange.split(":");
                // Both points come from cell references, so x is the column; the chosen letter
                // gets row 1 appended.
                Point point = ExcelUtils.pos2Point(split[0]);
                Point point1 = ExcelUtils.pos2Point(newValue+"1");
                if ("row".equals(overlap)) {
                    // For "row" the area's start column must lie strictly right of the chosen
                    // column, e.g. with start C, choosing C fails and choosing A passes.
                    if (point.x <= point1.x) {
                        this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin"));
                        getModel().setValue(SEQCOL,null);
                        getPageCache().put("showTip","true");
                        return;
                    } else {
                        //左边有空间 则需要校验跟左边的数据是否有交叉
                        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
                        // The edited area is removed so it is not compared with itself.
                        areaRanges.remove(areaSetting);
                        //还有其他数据区域进行校验
                        if (areaRanges.size() > 0) {
                            // The block from the chosen column in row 1 to the area's start cell
                            // is tested against the remaining areas; only a non-null result other
                            // than "row" rejects the choice.
                            String overlap1 = FixTemplateProcessHelper.checkRowColOverlap(newValue + "1" + ":" + areaRange.split(":")[0], areaRanges);
                            if (overlap1 != null && !overlap1.equals("row")) {
                                this.getView().showTipNotification(ResManager.loadKDString("所选序号列与其它数据区域有重合，请重新选择", "BGFixTemplateSeqSettingPlugin_3", "epm-eb-formplugin"));
                                getModel().setValue(SEQCOL,null);
                                getPageCache().put("showTip","true");
                                return;
                            }
                        }
                    }
                } else if ("col".equals(overlap)) {
                    // For "col" a start column at x 0 or less leaves no room; otherwise the same
                    // strictly-left rule applies.
                    if (point.x <= 0 || point.x > 0 && (point.x <= point1.x)) {
                        this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin"));
                        getModel().setValue(SEQCOL,null);
                        getPageCache().put("showTip","true");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a message when the value is not all uppercase letters, falls inside the cached
     * range's columns, or lies right of its start column; null means accepted or no range cached.
     * With range "C3:F10": "d" fails the pattern, "E" is inside, "H" is after the start, "A"
     * passes.
     */
    private String checkSeqRule(Object value) {
        if (value == null) {
            return null;
        }
        String regEx = "^[A-Z]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(value.toString());
        if(!matcher.matches()){
            return ResManager.loadKDString("请输入正确的列序号、列序号仅支持大写英文字母", "BGFixTemplateSeqSettingPlugin_1", "epm-eb-formplugin");
        }
        //不能选择区域内及区域起始列之后的列
        int selectStart = ExcelUtils.pos2X(value +  "0");
        String arearange = getPageCache().get("arearange");
        if (StringUtils.isNotEmpty(arearange)) {
            String [] rangeSplit = arearange.split(":");
            int start = kd.epm.eb.common.utils.ExcelUtils.pos2X(rangeSplit[0]);
            int end = kd.epm.eb.common.utils.ExcelUtils.pos2X(rangeSplit[1]);
            if (start <= selectStart && selectStart <= end) {
                String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57", "epm-eb-formplugin");
                return msg;
            }
            // Reached only for columns right of the range's end, since columns inside it returned
            // above.
            if (selectStart > start) {
                String msg = ResManager.loadKDString("序号列需在数据区域起始位置之前，请重新选择", "FixTemplateProcess_59", "epm-eb-formplugin");
                return msg;
            }
        }
        return null;
    }

    //校验前缀后缀是否合理
    private boolean checkFixRule() {
        // Used by click: prefix and suffix must both pass checkFix, and an empty one passes.
        String prefix = (String) getModel().getValue(PREFIX);
        String suffix = (String) getModel().getValue(SUFFIX);
        return checkFix(prefix) && checkFix(suffix);
    }

    /**
     * Reads the serialized template from "TemplateModel", or starts an empty FixTemplateModel when
     * none is given, then attaches the deserialized "bgtemplate_info" base info when present. The
     * result is cached, so later calls share one instance.
     */
    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        String template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        if(kd.bos.util.StringUtils.isEmpty(template)){
            templateModel = new FixTemplateModel();
        }else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String baseinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        if(kd.bos.util.StringUtils.isNotEmpty(baseinfo)){
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return templateModel;
    }

    /**
     * Looks up the area by the "arae" parameter. If that fails, it scans all areas for one whose
     * start cell begins the parameter and whose end column letters begin the parameter's end part,
     * e.g. stored "C3:F10" matches "C3:F12" because "F12" starts with "F". A miss stays uncached,
     * so the next call searches again.
     */
    private IMultiAreaSetting getAreaSetting() {
        if (area_Setting != null) {
            return area_Setting;
        }
        String area = (String) this.getView().getFormShowParameter().getCustomParam("arae");
        area_Setting =  getTemplateModel().getAreaRangeByArea(area);
        if (area_Setting == null) {
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            for (IMultiAreaSetting areaRange : areaRanges) {
                String areaRange1 = areaRange.getAreaRange();
                String [] split = areaRange1.split(":");
                if (kd.bos.util.StringUtils.isNotEmpty(area)) {
                    if (area.startsWith(split[0])){
                        String endChar = split[1].replaceAll("[^a-zA-Z]","");
                        String [] split1 = area.split(":");
                        if (split1.length > 1 && split1[1].startsWith(endChar)) {
                            this.area_Setting = areaRange;
                            break;
                        }
                    }
                }
            }
        }
        return this.area_Setting;
    }

    /**
     * Null or empty text passes; otherwise every character must be an ASCII letter, digit,
     * underscore or dot. matches() requires the whole text to fit, so the single-character pattern
     * behaves like the longer one, e.g. "A_1." passes and "a-b" fails.
     */
    private boolean checkFix(String context) {
        //校验只能包含英文，数字以及符号_.
        if (!StringUtils.isEmpty(context)) {
            String regEx = null;
            if (context.length() == 1) {
                regEx = "^[a-zA-Z0-9_.]";
            } else {
                regEx = "^[a-zA-Z0-9_.]+$";
            }
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(context);
            return matcher.matches();
        }
        return true;
    }

}
