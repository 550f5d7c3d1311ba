/*
 * Imports value-field dimension member combinations from an Excel workbook, and offers a blank
 * template for download. When the form opens, its show parameters are copied into the page cache,
 * and every later step reads its inputs from there. Uploading a file caches its descriptor. The
 * import button checks that descriptor, reads the first sheet, and has parseData build one config
 * DTO per data row, recording errors by sheet row index. Import type "1" also checks against the
 * existing configuration. Any error triggers a downloadable error workbook; otherwise the DTO list
 * is returned to the parent as JSON and the form closes.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarModelService;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class QingAnalysisDSConfigImportPlugin extends AbstractBasePlugin implements UploadListener {

    /**
     * Used only to record a failure while closing the uploaded file's input stream.
     */
    private static final Log log = LogFactory.getLog(QingAnalysisDSConfigImportPlugin.class);

    /**
     * Copies each custom show parameter into the page cache as a string, or null when absent.
     * getModelId, parseData, getAllDimension and getConfigData read these keys later, so they must
     * be in place before any button is clicked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        IPageCache pageCache = this.getPageCache();
        pageCache.put("model", params.get("model")!=null? String.valueOf(params.get("model")): null);
        pageCache.put("bizmodel", params.get("bizmodel")!=null? String.valueOf(params.get("bizmodel")): null);
        pageCache.put("dataset", params.get("dataset")!=null? String.valueOf(params.get("dataset")): null);
        pageCache.put("config_data", params.get("config_data")!=null? String.valueOf(params.get("config_data")): null);
        pageCache.put("valuePoolField", params.get("valuePoolField")!=null? String.valueOf(params.get("valuePoolField")): null);
    }

    /**
     * Registers this plugin on the attachment panel so afterUpload and afterRemove keep the
     * "importFile" cache entry in step with the panel, and listens to both buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl("attachment");
        attachmentPanel.addUploadListener(this);

        this.addClickListeners("btn_import", "btn_downtemp");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_import".equals(key)){
            // "importFile" is set only by afterUpload and removed by afterRemove, so its absence
            // means no file is currently attached.
            if(this.getPageCache().get("importFile") ==null){
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件","QingAnalysisDsConfigImportPlugin_0","epm-eb-formplugin",new Object[0]));
                return;
            }
            String importType = (String)this.getModel().getValue("importtype");
            // Type "1" imports at once and is then checked against the existing configuration. Any
            // other type asks for confirmation first, and confirmCallBack imports with op "2".
            if("1".equals(importType)){
                this.importData("1");
            }
            else{
                this.getView().showConfirm(ResManager.loadKDString("确定引入覆盖当前配置?","QingAnalysisDsConfigImportPlugin_2","epm-eb-formplugin",new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("coverImport",this));
            }
        }
        else if("btn_downtemp".equals(key)){
            this.exportTemplate();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if("coverImport".equals(key)){
            // Only Yes starts the import; cancelling leaves the form open with the uploaded file
            // still cached.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.importData("2");
            }
        }

    }

    /**
     * Only the first URL is kept, as a JSON string; importData later reads its "name" and "url"
     * entries. A new upload overwrites the earlier entry.
     */
    public void afterUpload(UploadEvent evt) {
        // 文件上传成功后，完成最后的回调
        Object[] fileUrls = evt.getUrls();
        if (fileUrls != null && fileUrls.length > 0) {
            this.getPageCache().put("importFile", JSON.toJSONString(fileUrls[0]));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        this.getPageCache().remove("importFile");
    }

    private void importData(String op){
        // Assumes click has already checked that "importFile" exists; the cached descriptor is
        // parsed back into a name/url map.
        Map<String,String> fileMap = JSON.parseObject(this.getPageCache().get("importFile"), Map.class);
        String name = fileMap.get("name");
        if(StringUtils.isBlank(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件","QingAnalysisDsConfigImportPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }
        // The suffix test is case-sensitive. A name ending in "xlsx" opens as XSSF below, and
        // anything else that passes this test (".xls") opens as HSSF.
        if(!name.endsWith("xlsx") && !name.endsWith("xls")){
            this.getView().showTipNotification(ResManager.loadKDString("文件格式不正确，请使用模板上传",
                    "QingAnalysisDsConfigImportPlugin_3","epm-eb-formplugin",new Object[0]));
            return;
        }
        String fileUrl = fileMap.get("url");
        if(StringUtils.isBlank(fileUrl)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件","QingAnalysisDsConfigImportPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }

        List<DimensionItem> allDimension = this.getAllDimension();
        // Expected layout is one name column plus a code column and a name column per dimension.
        // For example, 3 dimensions give 7 columns, indices 0 to 6.
        int celSize = allDimension.size()*2 + 1;
        InputStream in = null;
        List<List<String>> sheetMapList;
        try {
            in = UploadUtil.getFileInputStream(fileUrl);
            Workbook workbook;
            if(name.endsWith("xlsx")){
                workbook = new XSSFWorkbook(in);
            }
            else{
                workbook = new HSSFWorkbook(in);
            }
            sheetMapList = BgExcelReader.getInstance().readByWorkbook(workbook)
                    .read(0,0,celSize-1);
        }
        catch (IOException exception){
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请重新上传文件。"
                    ,"QingAnalysisDsConfigImportPlugin_19","epm-eb-formplugin",new Object[0]));
        }
        finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(),e);
                }
            }
        }

        // Row 0 is the header, so a sheet with one row or fewer has no data to import.
        if(CollectionUtils.isEmpty(sheetMapList) || sheetMapList.size()<=1){
            throw new KDBizException(ResManager.loadKDString("文件为空，引入失败。","DataIntegrationMapPlugin_18","epm-eb-formplugin",new Object[0]));
        }
        List<ValueFieldConfigDto> dtoList = new ArrayList<>(sheetMapList.size());
        //错误单据
        Map<Integer,String> errorMap = new HashMap<>(sheetMapList.size());

        this.parseData(sheetMapList,dtoList,errorMap);

        // The comparison with the existing configuration runs only when every row parsed cleanly
        // and only for import type "1"; type "2" is the confirmed overwrite.
        if(MapUtils.isEmpty(errorMap) && "1".equals(op)){
            this.compareCurrConfigData(dtoList,errorMap);
        }
        // On any error nothing is returned to the parent; the form stays open and the error
        // workbook is offered for download instead.
        if(MapUtils.isNotEmpty(errorMap)){
            this.getView().showTipNotification(ResManager.loadKDString("上传文件有误，详情请查看导出文件",
                    "QingAnalysisDsConfigImportPlugin_11","epm-eb-formplugin",new Object[0]));

            this.exportError(sheetMapList,errorMap);
        }
        else{
            // The parent receives the import type, so it knows whether to overwrite, together with
            // the parsed DTOs serialized as a JSON array.
            JSONObject returnData = new JSONObject();
            returnData.fluentPut("importtype",op)
                    .fluentPut("config_data",JSON.toJSONString(dtoList));
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }
    }


    /**
     * Walks the data rows from index 1, skipping the header. Errors are keyed by the same row
     * index, so exportError can place each message beside its source line. Within a row, checking
     * stops at the first failing dimension, but later rows are still checked. A row with a blank
     * or over-long name is skipped entirely. Any other row is added to dtoList even if it failed,
     * which is harmless because any error stops the return.
     */
    private void parseData(List<List<String>> dataList,List<ValueFieldConfigDto> dtoList,Map<Integer,String> errorMap){

        Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizmodel"));
        long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<DimensionItem> allDimension = this.getAllDimension();
        // Maps each comma-joined member-code combination to the first row that used it, for
        // duplicate detection.
        Map<String,Integer> configMemberMap = new HashMap<>(dataList.size());
        // Caches read-permission member ids per dimension, so the permission helper is called at
        // most once per dimension for the whole file.
        Map<String,Set<Long>> permMemberMap = new HashMap<>(allDimension.size());

        int row = 1;
        for (; row<dataList.size(); row++){
            List<String> dataLine = dataList.get(row);
            int colSize = dataLine.size();
            // A wrong column count aborts the whole import with an exception instead of being
            // recorded as a row error.
            if(colSize != (allDimension.size()*2 + 1)){
                throw new KDBizException(ResManager.loadKDString("文件格式不正确，请使用模板上传",
                        "QingAnalysisDsConfigImportPlugin_3","epm-eb-formplugin",new Object[0]));
            }

            ValueFieldConfigDto configDto = new ValueFieldConfigDto();
            int index = 0;
            String name = dataLine.get(index);
            if(StringUtils.isBlank(name)){
                errorMap.put(row,ResManager.loadResFormat("名称不能为空","QingAnalysisDsConfigImportPlugin_14","epm-eb-formplugin",new Object[0]));
                continue;
            }
            // The length limit is checked on the untrimmed name, but the trimmed name is stored.
            // Each DTO gets a freshly generated key.
            if(name.length() > 50){
                errorMap.put(row,ResManager.loadResFormat("名称不能超过50个字符","QingAnalysisDsConfigImportPlugin_17","epm-eb-formplugin",new Object[0]));
                continue;
            }
            configDto.setName(name.trim());
            configDto.setKey(QingAnalysisDSPluginConstants.createDtoKey());
            // Moves to the first code column. Code columns sit at odd indices (1, 3, 5…) because
            // index advances by 2 per dimension, so the member name columns are never read. For
            // example, the second dimension's code is at index 3.
            index ++;
            boolean rowError = false;
            for(DimensionItem dimItem : allDimension){
                String dimNumber = dimItem.getNumber();
                String memNumber = dataLine.get(index);
                if(StringUtils.isBlank(memNumber)){
                    errorMap.put(row,ResManager.loadResFormat("%1维度成员不存在，请检查维度成员编码",
                            "QingAnalysisDsConfigImportPlugin_4","epm-eb-formplugin",
                            new Object[]{dimItem.getName()}));
                    rowError = true;
                    break;
                }
                memNumber = memNumber.trim();
                Member member = null;
                Long memId;
                String memName;
                // Codes recognised as variables are resolved through the variable service, taking
                // id and name from the variable record. member stays null for them, so the
                // dataset, metric-type and permission checks below apply only to real members.
                if(TemplateVarCommonUtil.checkIsVar(memNumber,dimNumber)){
                    DynamicObject variableObj = QingAnalysisDSVarModelService.getInstance().getVariableObj(this.getModelId(), dimNumber, memNumber);
                    if(variableObj==null){
                        errorMap.put(row,ResManager.loadResFormat("%1维度变量不存在，请检查维度变量编码",
                                "QingAnalysisDsConfigImportPlugin_20","epm-eb-formplugin",
                                new Object[]{dimItem.getName()}));
                        rowError = true;
                        break;
                    }
                    memId = variableObj.getLong("id");
                    memName = variableObj.getString("name");
                }
                else{
                    // Members are looked up in the view that the business model uses for this
                    // dimension, so a code valid in another view is reported as missing.
                    Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId,dimNumber);
                    member = modelCache.getMember(dimNumber,viewId,memNumber);
                    if(member==null){
                        errorMap.put(row,ResManager.loadResFormat("%1维度成员不存在，请检查维度成员编码",
                                "QingAnalysisDsConfigImportPlugin_4","epm-eb-formplugin",
                                new Object[]{dimItem.getName()}));
                        rowError = true;
                        break;
                    }
                    memId = member.getId();
                    memName = member.getName();
                }

                if(member !=null){
                    //维度类型检测
                    if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                        // Account members tied to a dataset must belong to the dataset chosen for
                        // this form; members with no dataset pass.
                        if( member.getDatasetId()!=null && datasetId!=member.getDatasetId()){
                            errorMap.put(row,ResManager.loadKDString("科目成员所在数据集与所选数据集不一致","QingAnalysisDsConfigImportPlugin_18","epm-eb-formplugin",new Object[0]));
                            rowError = true;
                            break;
                        }
                    }else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                        // Metric members are accepted only when their data type is currency,
                        // non-monetary or rate.
                        if(!(MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())
                                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())
                                || MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype()))){
                            errorMap.put(row,ResManager.loadKDString("度量支持的类型：货币、数值、百分比","QingAnalysisDsConfigImportPlugin_21","epm-eb-formplugin",new Object[0]));
                            rowError = true;
                            break;
                        }
                    }

                    // Model managers skip the read-permission check. The manager lookup is
                    // repeated for each member checked.
                    boolean isModelManager = ModelServiceHelper.isModelManager(this.getModelId());
                    if(!isModelManager){
                        //权限校验
                        Set<Long> permMemberIds= permMemberMap.get(dimNumber);
                        if(permMemberIds == null){
                            permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber, this.getModelId(), bizModelId,true);
                            permMemberMap.put(dimNumber,permMemberIds);
                        }
                        // A null permission set from the helper means no filtering is applied to
                        // that dimension.
                        if(permMemberIds !=null){
                            if( !permMemberIds.contains(member.getId())){
                                errorMap.put(row,ResManager.loadResFormat("%1维度成员没有读取权限",
                                        "QingAnalysisDsConfigImportPlugin_15","epm-eb-formplugin",
                                        new Object[]{dimItem.getName()}));
                                rowError = true;
                                break;
                            }
                        }
                    }
                }


                // Each dimension contributes exactly one member with the ONLY scope, storing the
                // trimmed code as typed in the sheet.
                DimensionDto dimensionDto = new DimensionDto();
                dimensionDto.setDimNumber(dimNumber);
                DimMemberDto memberDto = new DimMemberDto();
                memberDto.setId(memId);
                memberDto.setName(memName);
                memberDto.setNumber(memNumber);
                memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                dimensionDto.setMembers(Collections.singletonList(memberDto));

                configDto.addDim(dimensionDto);
                index+=2;
            }
            // The duplicate key is the member codes joined by commas in dimension order, e.g.
            // "A1,P2". If rows 2 and 4 both hold it, row 4 gets the message with 3 and 5, because
            // the numbers are shifted to 1-based sheet rows.
            if(!rowError){
                //检查是在重复数据
                String configMember = configDto.getDims().stream().map(dim->dim.getMembers().get(0).getNumber()).collect(Collectors.joining(","));
                if(configMemberMap.containsKey(configMember)){
                    Integer repeatRowIndex = configMemberMap.get(configMember);
                    errorMap.put(row,ResManager.loadResFormat("第%1行与第%2行维度成员组合重复",
                            "QingAnalysisDsConfigImportPlugin_5","epm-eb-formplugin",
                            new Object[]{repeatRowIndex+1,row+1}));
                }
                else{
                    configMemberMap.put(configMember,row);
                }
            }
            dtoList.add(configDto);
        }
    }

    /**
     * Existing combinations are keyed the same way as in parseData; a dimension without members or
     * a DTO without dimensions contributes an empty string. This runs only when parseData recorded
     * no errors, so every row produced a DTO. The counter starting at 1 therefore lines up with
     * the sheet row indices used by exportError.
     */
    private void compareCurrConfigData(List<ValueFieldConfigDto> dtoList,Map<Integer,String> errorMap){
        List<ValueFieldConfigDto> configData = this.getConfigData();
        if(CollectionUtils.isEmpty(configData)){
            return;
        }
        Set<String> configMemberSet = configData.stream().map(dto -> {
            if(CollectionUtils.isNotEmpty(dto.getDims())){
                return dto.getDims().stream().map(d->{
                    if(CollectionUtils.isNotEmpty(d.getMembers())){
                        return d.getMembers().get(0).getNumber();
                    }
                    return "";
                }).collect(Collectors.joining(","));
            }
            return "";
        }).collect(Collectors.toSet());
        int row = 0;
        for(ValueFieldConfigDto configDto : dtoList){
            row += 1;
            String configMember = configDto.getDims().stream().map(dim->dim.getMembers().get(0).getNumber()).collect(Collectors.joining(","));
            if(configMemberSet.contains(configMember)){
                errorMap.put(row,ResManager.loadKDString("维度成员组合已存在","QingAnalysisDsConfigImportPlugin_6","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    /**
     * Rebuilds the uploaded sheet with an error-message column in front. Data rows keep their
     * original index, so each errorMap entry lands on its own line and rows without errors get an
     * empty cell. The file is then pushed to the client as a download.
     */
    private void exportError(List<List<String>> oriDataList,Map<Integer,String> errorMap){
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0,0);
        List<String> oriHeadLine = oriDataList.get(0);
        //增加错误信息列
        int colSize = oriHeadLine.size()+1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("错误信息","QingAnalysisDsConfigImportPlugin_13","epm-eb-formplugin",new Object[0]));
        newHeadLine.addAll(oriHeadLine);
        excelWriter.createRow(newHeadLine);

        for(int row = 1; row<oriDataList.size(); row++){
            List<String> oriDataLine = oriDataList.get(row);
            List<String> newDataLine = new ArrayList<>(colSize);
            newDataLine.add(errorMap.get(row)==null?"":errorMap.get(row));
            newDataLine.addAll(oriDataLine);
            excelWriter.createRow(newDataLine);
        }
        String fileName = ResManager.loadKDString("导入错误详情.xlsx","QingAnalysisDsConfigImportPlugin_7","epm-eb-formplugin",new Object[0]);
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy=this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
    }

    /**
     * Builds the header in the same layout parseData expects: the name, then a code column and a
     * name column for each dimension, in the order given by valuePoolField. The download file name
     * carries today's date as yyyyMMdd.
     */
    private void exportTemplate(){
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0,0);

        List<DimensionItem> allDimension = this.getAllDimension();
        int colSize = allDimension.size()*2 + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("名称*","QingAnalysisDsConfigImportPlugin_12","epm-eb-formplugin",new Object[0]));
        allDimension.forEach(dimItem -> {
            newHeadLine.add(ResManager.loadResFormat("%1维度成员编码*","QingAnalysisDsConfigImportPlugin_9","epm-eb-formplugin",new Object[]{dimItem.getName()}));
            newHeadLine.add(ResManager.loadResFormat("%1维度成员名称","QingAnalysisDsConfigImportPlugin_10","epm-eb-formplugin",new Object[]{dimItem.getName()}));
        });

        excelWriter.createRow(newHeadLine);

        excelWriter.autoSetColumnWidth(allDimension.size()*2+1);

        String fileName = ResManager.loadResFormat("数值字段维度成员导入模板%1.xlsx","QingAnalysisDsConfigImportPlugin_8","epm-eb-formplugin",
                new Object[]{DateFormatUtils.format(new Date(),"yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy=this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
    }

    /**
     * The order of this cached list fixes the column order for the template, for parsing and for
     * duplicate keys, so all three stay consistent only while the cache is unchanged.
     */
    private List<DimensionItem> getAllDimension(){
        String valueFields = this.getPageCache().get("valuePoolField");
        return JSON.parseArray(valueFields,DimensionItem.class);
    }

    /**
     * Returns an empty list when no configuration was passed or it parses to nothing, so
     * compareCurrConfigData exits early.
     */
    private List<ValueFieldConfigDto> getConfigData(){
        String configData = this.getPageCache().get("config_data");
        if(StringUtils.isBlank(configData)){
            return Collections.emptyList();
        }
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);

        if(CollectionUtils.isEmpty(dtoList)){
            return Collections.emptyList();
        }
        return dtoList;
    }

    /**
     * Reads the model id passed in at form creation; parseData relies on it for the model cache,
     * variable lookup, manager check and member permissions.
     */
    @Override
    public Long getModelId(){
        String modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }
}
