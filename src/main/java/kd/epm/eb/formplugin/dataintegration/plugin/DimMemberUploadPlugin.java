/*
 * Runs the dialog that imports source-to-target dimension member mappings from uploaded Excel
 * files and lets the user download a blank template. Upload events store the uploaded file URLs
 * and their extensions in the page cache. The OK button reads both back, opens the workbooks,
 * checks the header row against the template headers, then validates every data row against the
 * members held in the model caches. Valid rows become ModelDimMemberMapObj and are returned to the
 * parent view. If any row fails, an error workbook is downloaded and no rows are returned. The
 * template definition is built once per page and kept serialized in the page cache.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DimMemberUploadPlugin extends AbstractFormPlugin implements UploadListener {


    /**
     * Shared logger for this plugin type.
     */
    protected static Log log = LogFactory.getLog(DimMemberUploadPlugin.class);

    /**
     * Page cache key holding the Base64-serialized ImportEntity, so the template download and the
     * header check use the same headers.
     */
    protected static String CACHE_TEMPLATEDATA = "templateDataCache";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok runs the import and btndownload produces the template; click dispatches on these
        // keys.
        this.addClickListeners("btnok", "btndownload");
        //附件框监听
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // Registers this plugin so that upload and afterRemove receive the attachment panel's
        // events.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "newandcover");
        Map<String, Object> dataMap = new HashMap<>(16);
        //设置附件框最大数量为1
        dataMap.put("maxatmcount", 1);
        // Limits the attachment panel to a single file through its control metadata.
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys other than the two registered buttons fall through the switch and do nothing.
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
        }
    }


    /**
     * Turns a non-empty message into a KDBizException and returns normally on an empty one, which
     * is how checkFileFormat signals success.
     */
    private void returnExceptionMessage(String str) {
        if (StringUtils.isNotEmpty(str)) {
            throw new KDBizException(str);
        }
    }

    private void importData() {
        // The value is the JSON list of URLs written by upload; blank means nothing has been
        // uploaded yet.
        String fileUrl = getPageCache().get("file_url");
        if (org.apache.commons.lang3.StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "DimMemberUploadPlugin_0", "epm-eb-formplugin"));
        }
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        // The streams are opened in the order of the cached URL list, which getXSSFWorkbooks pairs
        // with the cached extension list by index.
        List<Workbook> uploadBooks = getXSSFWorkbooks(inputStreams);
        String str = checkFileFormat(uploadBooks);
        returnExceptionMessage(str);

        List<List<String>> dataList = new LinkedList<>();
        // Rows from every workbook are appended in upload order, so the duplicate checks in
        // validExcel compare rows across all files as one list.
        for (Workbook workbook : uploadBooks) {
            BgExcelReader excelReader = BgExcelReader.getInstance()
                    .readByWorkbook(workbook);
            List<List<String>> datas = excelReader.readString(3, 0, 2);
            dataList.addAll(datas);
        }

        if (CollectionUtils.isEmpty(dataList)) {
            returnExceptionMessage(ResManager.loadKDString("导入数据不能为空", "DimMemberUploadPlugin_23", "epm-eb-formplugin"));
        }

        List<List<String>> errList = new ArrayList<>(4);
        // errList receives one entry per row, each with its message prepended. When any row fails,
        // the returned list is emptied and an error workbook is downloaded instead.
        List<List<String>> successList = validExcel(dataList, errList);

        List<ModelDimMemberMapObj> mapObjList = toObj(successList);
        // The list is handed to the parent even when it is empty, and the parent view is then
        // notified according to whether errors were recorded.
        this.getView().returnDataToParent(mapObjList);

        if (errList.size() > 0 && CollectionUtils.isEmpty(mapObjList)) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误详情。", "DimMemberUploadPlugin_24", "epm-eb-formplugin"));
        } else if (errList.size() > 0 && CollectionUtils.isNotEmpty(mapObjList)) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("部分引入成功，请查看错误详情。", "DimMemberUploadPlugin_28", "epm-eb-formplugin"));
        } else {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("引入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin"));
        }

        // Closing ends the dialog in every branch, so the cached file URLs are not reused.
        this.getView().close();
    }


    /**
     * 获取excel workbook
     */
    protected List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<Workbook> xssFWorkbooks = new ArrayList<>();
        try {
            String fileTypes = getPageCache().get("fileType");
            List<String> types = SerializationUtils.fromJsonString(fileTypes, List.class);
            // Index i pairs each stream with the extension recorded by upload. Only "xls" uses the
            // older HSSF format, and any other value, including null, is opened as XSSF.
            for (int i = 0; i <= inputStreams.size() - 1; i++) {
                if(types.get(i)!=null && types.get(i).equals("xls")){
                    xssFWorkbooks.add(new HSSFWorkbook(inputStreams.get(i)));
                }else{
                    xssFWorkbooks.add(new XSSFWorkbook(inputStreams.get(i)));
                }
            }
            return xssFWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin"));
        }
    }


    private String checkFileFormat(List<Workbook> uploadBooks) {
        try {
            for (Workbook uploadBook : uploadBooks) {

                // Only the first sheet is checked, and its third row (index 2) must hold the
                // headers.
                Sheet sheetAt = uploadBook.getSheetAt(0);
                Row row = sheetAt.getRow(2);

                if (row == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "DimMemberUploadPlugin_20", "epm-eb-formplugin");
                } else {
                    Map<String, Header> sheetHeaderMap = getTemplateData().getSheetHeaderMap();
                    Set<Map.Entry<String, Header>> entries = sheetHeaderMap.entrySet();
                    for (Map.Entry<String, Header> entry : entries) {

                        // The header map keys are column indexes stored as strings. For example,
                        // key "1" must match the text in cell 1 of the header row, trimmed,
                        // exactly.
                        int colNum = Integer.parseInt(entry.getKey());
                        // A missing cell or a non-text cell throws here, and the catch below turns
                        // it into the format-error message.
                        String headerText = row.getCell(colNum).getStringCellValue().trim();
                        if (!headerText.equals(entry.getValue().getHeader())) {
                            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin");
                        }
                    }
                }
            }
            // An empty string means every workbook's header row matched.
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemberUploadPlugin_22", "epm-eb-formplugin");
        }
    }


    /**
     * 从页面缓存获取模板数据，缓存中没有时准备并写入缓存
     */
    protected ImportEntity getTemplateData() {
        // A cache hit returns the stored entity; on a miss the entity is built and stored first,
        // so later calls within the page get identical headers.
        String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = prepareTemplateData();
        getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }

    /**
     * 准备初始化数据
     */
    protected ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();

        importData.setSheetHeaderMap(getHeaderData());
        // Column 2, the status column, is given a drop-down holding the localized enabled and
        // disabled texts; toObj later compares against the same enabled text.
        int colIndex = 2; // 指定哪一列是下拉框
        Map<Integer, String[]> comboList = new HashMap<>(1);
        String use = ResManager.loadKDString("启用", "DimMemberUploadPlugin_6", "epm-eb-formplugin");
        String delete = ResManager.loadKDString("禁用", "DimMemberUploadPlugin_27", "epm-eb-formplugin");

        comboList.put(colIndex, new String[]{use, delete});
        importData.setComboBoxList(comboList);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "DimMemberUploadPlugin_10", "epm-eb-formplugin"));
        // The file name carries the current date formatted as yyyyMMdd.
        importData.setTemplateName(ResManager.loadResFormat("体系间成员映射_%1", "DimMemberUploadPlugin_new_01", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd")));
        importData.setSheetTitle(ResManager.loadKDString("体系间成员映射模板", "DimMemberUploadPlugin_18", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * 模板表头，键为列序号
     */
    protected Map<String, Header> getHeaderData() {
        // A LinkedHashMap keeps columns 0, 1, 2 in order: source member number, target member
        // number, status. checkFileFormat parses these keys as column indexes.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0"
                , new Header(ResManager.loadKDString("*源成员编码", "DimMemberUploadPlugin_11", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemberUploadPlugin_14", "epm-eb-formplugin")
        ));

        headerMap.put("1"
                , new Header(ResManager.loadKDString("*目标成员编码", "DimMemberUploadPlugin_12", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemberUploadPlugin_15", "epm-eb-formplugin")
        ));

        headerMap.put("2"
                , new Header(ResManager.loadKDString("*状态", "DimMemberUploadPlugin_13", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemberUploadPlugin_16", "epm-eb-formplugin")
        ));

        return headerMap;
    }


    private List<List<String>> validExcel(List<List<String>> dataList, List<List<String>> errList) {

        // Model, dimension number and view ids come from the custom parameters set by the form
        // that opened this dialog.
        Long srcModelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("srcModel"));
        String srcDimNumber = (String) getView().getFormShowParameter().getCustomParam("srcDimNumber");
        Long srcViewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("srcViewId"));
        Long tarModelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("tarModel"));
        String tarDimNumber = (String) getView().getFormShowParameter().getCustomParam("tarDimNumber");
        Long tarViewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("tarViewId"));

        // 源模型成员
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // Source member numbers only need to exist in the source view and dimension.
        Set<String> srcAllMembers = srcModelCache.getMembers(srcViewId, srcDimNumber)
                .stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        // 目标模型成员
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        List<Member> tarAllMembers = tarModelCache.getMembers(tarViewId, tarDimNumber);
        Set<String> tarAllMemberNums = tarAllMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // A target number must exist and must also be a leaf, so both the full set and the leaf
        // subset are kept.
        Set<String> tarLeafMembers = tarAllMembers.stream().filter(Member::isLeaf)
                .map(BaseCache::getNumber).collect(Collectors.toSet());

        Boolean hasErr = Boolean.FALSE;
        List<List<String>> successList = new LinkedList<>();

        // Reused for each row; a set so that several rows matching in the same way add one
        // message, kept in the order first found.
        Set<String> repeats = new LinkedHashSet<>();

        for (int i = 0; i < dataList.size(); i++) {

            List<String> row = dataList.get(i);
            String srcMember = row.get(0);
            String tarMember = row.get(1);

            List<String> errMsgList = new LinkedList<>();

            // Existence and duplicate checks run only when both codes are present. A blank code
            // yields just the blank-value message for that row.
            if (org.apache.commons.lang3.StringUtils.isBlank(srcMember) && org.apache.commons.lang3.StringUtils.isBlank(tarMember)) {
                errMsgList.add(ResManager.loadKDString("源成员编码不能为空，目标成员编码不能为空", "DimMemberUploadPlugin_29", "epm-eb-formplugin"));
            } else if (org.apache.commons.lang3.StringUtils.isBlank(srcMember)) {
                errMsgList.add(ResManager.loadKDString("源成员编码不能为空", "DimMemberUploadPlugin_1", "epm-eb-formplugin"));
            } else if (org.apache.commons.lang3.StringUtils.isBlank(tarMember)) {
                errMsgList.add(ResManager.loadKDString("目标成员编码不能为空", "DimMemberUploadPlugin_26", "epm-eb-formplugin"));
            } else {
                if (!srcAllMembers.contains(srcMember)) {
                    errMsgList.add(ResManager.loadResFormat("源成员编码不存在%1", "DimMemberUploadPlugin_2", "epm-eb-formplugin", srcMember));
                }

                // The target checks exclude each other: a number not found gets the not-found
                // message only, and the leaf message is added only for an existing non-leaf
                // member.
                if (!tarAllMemberNums.contains(tarMember)) {
                    errMsgList.add(ResManager.loadResFormat("目标成员编码不存在%1", "DimMemberUploadPlugin_25", "epm-eb-formplugin", tarMember));
                } else if (!tarLeafMembers.contains(tarMember)) {
                    errMsgList.add(ResManager.loadResFormat("目标成员编码只能是叶子节点%1", "DimMemberUploadPlugin_3", "epm-eb-formplugin", tarMember));
                }

                repeats.clear();
                // Each row is compared with every other row, so n rows take about n squared
                // comparisons, and both rows of a duplicate pair are flagged.
                for (int j = 0; j < dataList.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    List<String> strings = dataList.get(j);
                    // 返回false表示两行有相同的值，返回true表示无相同的值
                    boolean disjoint = Collections.disjoint(row, strings);

                    if (!disjoint) {
                        // The cases are ordered from most to least specific. Example: rows [A, X,
                        // on] and [A, Y, on] share values, columns 0 and 1 are not both equal,
                        // column 1 differs and column 0 matches, so the source-duplicate message
                        // is added.
                        if (row.get(0).equals(strings.get(0)) && row.get(1).equals(strings.get(1))) {
                            repeats.add(ResManager.loadKDString("存在源成员编码及目标成员编码均重复的行", "DimMemberUploadPlugin_9", "epm-eb-formplugin"));
                        } else if (row.get(1).equals(strings.get(1))){
                            repeats.add(ResManager.loadKDString("存在目标成员编码重复的行", "DimMemberUploadPlugin_8", "epm-eb-formplugin"));
                        } else if (row.get(0).equals(strings.get(0))){
                            repeats.add(ResManager.loadKDString("存在源成员编码重复的行", "DimMemberUploadPlugin_4", "epm-eb-formplugin"));
                        }
                    }
                }
                errMsgList.addAll(repeats);
            }

            // Error rows are the message joined by commas followed by the original cells. Rows
            // with no errors get an empty message, so the error file lists every row.
            List<String> cloneRow = new ArrayList<>(row.size() + 1);
            cloneRow.add(String.join(",", errMsgList));
            cloneRow.addAll(row);
            errList.add(cloneRow);

            if (!errMsgList.isEmpty()) {
                hasErr = Boolean.TRUE;
            } else {
                successList.add(row);
            }
        }

        // One failing row discards all valid rows, so nothing is imported.
        if (hasErr) {
            successList.clear();
            // The error file is built by copying the classpath template into a new XSSF workbook,
            // with column begin index 1 set for the first sheet.
            String tempPath = "dataintegration/modelMembermap.xlsx";
            BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                    .readTemplateByClasspath(tempPath);

            Workbook errorBook = new XSSFWorkbook();
            POIUtils.POIConfig poiConfig = new POIUtils.POIConfig();
            poiConfig.getSheetConfig(0).COPY_ColBeginIndex = 1;
            POIUtils.get().copyBook(excelWriter.getWorkbook(), errorBook, poiConfig);
            Sheet errorSheet = errorBook.getSheetAt(0);
            // 开始写入详细
            for (int i = 0, errRowCount = errList.size(); i < errRowCount; i++) {
                List<String> errInfo = errList.get(i);
                for (int j = 0, errColCount = errInfo.size(); j < errColCount; j++) {
                    // Data is written from row index 3, below the template's header area. Column 0
                    // holds the red-styled message and columns 1 onwards hold the original cells,
                    // so the first errList entry lands on row index 3.
                    Cell errorCell = POIUtils.getCell(errorSheet, i + 3, j);
                    if (j == 0) {
                        POIUtils.setCellStyleOfRed(errorCell);
                    }
                    errorCell.setCellValue(errInfo.get(j));
                }
            }

            POIUtils.downloadFile(this.getView(), errorBook);
        } else {
            // With no errors, errList is emptied so importData takes its success branch.
            errList.clear();
        }
        return successList;
    }

    /**
     * Expects rows already passed by validExcel. Each number is then present in its member map, so
     * the name lookups find a member.
     */
    private List<ModelDimMemberMapObj> toObj(List<List<String>> dataList) {
        Long srcModelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("srcModel"));
        String srcDimNumber = (String) getView().getFormShowParameter().getCustomParam("srcDimNumber");
        Long srcViewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("srcViewId"));
        Long tarModelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("tarModel"));
        String tarDimNumber = (String) getView().getFormShowParameter().getCustomParam("tarDimNumber");
        Long tarViewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("tarViewId"));

        // 源模型成员
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // Collectors.toMap throws IllegalStateException if two members in the view share a number.
        Map<String, Member> srcMemberMap = srcModelCache.getMembers(srcViewId, srcDimNumber)
                .stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));

        // 目标模型成员
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        Map<String, Member> tarMemberMap = tarModelCache.getMembers(tarViewId, tarDimNumber)
                .stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));

        String stateStr = ResManager.loadKDString("启用", "DimMemberUploadPlugin_6", "epm-eb-formplugin");
        List<ModelDimMemberMapObj> objList = new ArrayList<>(dataList.size());
        for (List<String> row : dataList) {
            String srcMemberNumber = row.get(0);
            String tarMemberNumber = row.get(1);

            ModelDimMemberMapObj mapObj = Builder.of(ModelDimMemberMapObj::new)
                    .with(ModelDimMemberMapObj::setSrcmembername, srcMemberMap.get(srcMemberNumber).getName())
                    .with(ModelDimMemberMapObj::setSrcmembernumber, srcMemberNumber)
                    .with(ModelDimMemberMapObj::setTarmembername, tarMemberMap.get(tarMemberNumber).getName())
                    .with(ModelDimMemberMapObj::setTarmembernumber, tarMemberNumber)
                    .build();
            String stateValue = row.get(2);

            // The status is true only for the localized enabled text or "1". Anything else, such
            // as the disabled text or a blank cell, gives false.
            mapObj.setState(stateStr.equals(stateValue) || "1".equals(stateValue));
            objList.add(mapObj);
        }

        return objList;
    }

    /**
     * Builds the template from the cached ImportEntity, saves it to get a URL, and sends the
     * client a download action only when a URL comes back.
     */
    private void downloadTemplate() {
        ImportEntity importEntity = getTemplateData();
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        Workbook workbook = instance.createImportTemplate();
        String url = instance.saveFileAsUrl(workbook, importEntity.getTemplateName());
        if (StringUtils.isNotEmpty(url))
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        // Existing URLs are kept and the new ones are appended to them. The extension list,
        // however, is built from this event's files alone and replaces the cached one.
        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
        List<String> fileType = new ArrayList<>(16);
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            Map<String, String> fileInfo = (Map<String, String>) url;
            urls.add(fileInfo.get("url"));
            // The "xls" test runs first and cannot match names ending in "xlsx". Only
            // all-lowercase or all-uppercase endings are recognised, and names matching neither
            // get no type entry.
            if(fileInfo.get("name")!=null && (fileInfo.get("name").endsWith("xls") || fileInfo.get("name").endsWith("XLS"))){
                fileType.add("xls");
            }else if( fileInfo.get("name")!=null && (fileInfo.get("name").endsWith("xlsx") || fileInfo.get("name").endsWith("XLSX")) ){
                fileType.add("xlsx");
            }
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = getPageCache().get("file_url");
        if (file_url == null)
            return;
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map<?, ?>) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}
