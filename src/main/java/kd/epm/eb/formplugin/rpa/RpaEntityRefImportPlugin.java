/*
 * Imports RPA entity reference rows from an uploaded Excel file and offers a blank template for
 * download. afterUpload caches the first uploaded file's descriptor in the page cache, and
 * afterRemove clears it. The import button checks that cache and reads the import type: type "1"
 * imports at once, while any other value imports in cover mode after a confirmation dialog.
 * importData reads the sheet and parseData checks each row into records and row-indexed errors.
 * The valid records are saved, and then either an error workbook is offered for download or the
 * form returns true to its parent and closes.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.rpa.constant.RpaEntityRefEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description: 引入数据界面
 */
public class RpaEntityRefImportPlugin extends AbstractBasePlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(RpaEntityRefImportPlugin.class);
    /**
     * Page cache key for the JSON of the uploaded file's descriptor. afterUpload writes it,
     * afterRemove deletes it, and the import click and importData read it.
     */
    private static final String IMPORT_FILE = "importFile";
    private static final String KEY_ATTACHMENT_PANEL = "attachment";
    private static final String REFRESH_CONFORM_CALLBACK = "refreshConformCallback";
    /**
     * Form field holding the import mode, compared with the two mode values below.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String IMPORT_ADD = "1";
    /**
     * Cover mode lets rows update matching stored records. Add mode rejects any row that matches a
     * stored record.
     */
    private static final String IMPORT_COVER = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here sends the attachment panel's upload and remove events to afterUpload
        // and afterRemove.
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENT_PANEL);
        attachmentPanel.addUploadListener(this);
        addClickListeners("btn_import", "btn_downtemp");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_import".equals(key)) {
            // Without a cached file descriptor importData has nothing to parse, so the user is
            // told to upload first.
            if (this.getPageCache().get(IMPORT_FILE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件。", "RpaEntityRefImportPlugin_1", "epm-eb-formplugin"));
                return;
            }

            String importType = (String) this.getModel().getValue(IMPORT_TYPE);
            // Only the exact value "1" skips the confirmation. Every other value, including an
            // empty field, goes through the confirm dialog and then cover mode.
            if (IMPORT_ADD.equals(importType)) {
                importData(IMPORT_ADD);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定引入数据进行追加并更新?", "RpaEntityRefImportPlugin_2", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REFRESH_CONFORM_CALLBACK, this));
            }
        } else if ("btn_downtemp".equals(key)) {
            exportTemplate();
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // The callback id separates this dialog from others, and only a Yes answer starts the
        // cover import.
        if (REFRESH_CONFORM_CALLBACK.equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            importData(IMPORT_COVER);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();
        if (fileUrls != null && fileUrls.length > 0) {
            // Only the first URL object is kept, and a later upload overwrites it. importData
            // parses the value back as a map with "name" and "url" entries.
            this.getPageCache().put(IMPORT_FILE, JSON.toJSONString(fileUrls[0]));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Clearing the key makes the import button report that no file is uploaded.
        this.getPageCache().remove(IMPORT_FILE);
    }


    private void importData(String op) {
        Map<String, Object> fileMap = JSON.parseObject(this.getPageCache().get(IMPORT_FILE), Map.class);
        String name = (String) fileMap.get("name");
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "RpaEntityRefImportPlugin_5", "epm-eb-formplugin"));
            return;
        }
        // The suffix check is case-sensitive, so a name ending in "XLSX" is rejected.
        if (!name.endsWith("xlsx") && !name.endsWith("xls")) {
            this.getView().showTipNotification(ResManager.loadKDString("文件格式不正确，请使用模板上传。", "RpaEntityRefImportPlugin_6", "epm-eb-formplugin"));
            return;
        }
        String fileUrl = (String) fileMap.get("url");
        if (StringUtils.isBlank(fileUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "RpaEntityRefImportPlugin_5", "epm-eb-formplugin"));
            return;
        }

        // Seven columns match the seven template headers built in buildHead. The reader is given
        // celSize - 1 = 6 as its last argument.
        int celSize = 7;
        InputStream in = null;
        List<List<String>> dataList;
        try {
            in = UploadUtil.getFileInputStream(fileUrl);

            Workbook workbook;
            // The file name suffix, not the file content, picks the POI workbook type: XSSF for
            // xlsx, HSSF for xls.
            if (name.endsWith("xlsx")) {
                workbook = new XSSFWorkbook(in);
            } else {
                workbook = new HSSFWorkbook(in);
            }

            dataList = BgExcelReader.getInstance().readByWorkbook(workbook).read(0, 0, celSize - 1);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请重新上传文件。", "RpaEntityRefImportPlugin_7", "epm-eb-formplugin"));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        // Row 0 is the header, so a file with only the header row counts as empty.
        if (CollectionUtils.isEmpty(dataList) || dataList.size() <= 1) {
            throw new KDBizException(ResManager.loadKDString("文件为空，引入失败。", "RpaEntityRefImportPlugin_8", "epm-eb-formplugin"));
        }
        List<RpaEntityRef> dtoList = new ArrayList<>(dataList.size());
        // Keys are row positions in dataList, with the header at 0. exportError uses the same
        // positions to attach each message.
        Map<Integer, String> errorMap = new HashMap<>(dataList.size());
        parseData(dataList, dtoList, errorMap, op);
        // 保存
        RpaEntityRefDao.getInstance().save(dtoList);
        if (MapUtils.isNotEmpty(errorMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("上传文件有误，详情请查看导出文件。", "RpaEntityRefImportPlugin_4", "epm-eb-formplugin"));
            exportError(dataList, errorMap);
        } else {
            // The parent receives true and the form closes only when no row failed.
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }


    private void parseData(List<List<String>> dataList, List<RpaEntityRef> dtoList, Map<Integer, String> errorMap, String op) {
        Long modelId = this.getModelId();
        // The header row's first cell is also in this list. The list is used only to load the
        // schemes of the current model by number.
        List<String> numbers = dataList.stream().map(list -> list.get(0)).collect(Collectors.toList());
        DynamicObjectCollection load = RpaIntegrationDao.getInstance().load(modelId, numbers);
        List<Long> integrations = load.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Existing references for all matched schemes are loaded once and then searched in memory
        // for each row.
        DynamicObject[] entity = RpaEntityRefDao.getInstance().loadByIntegration(integrations);
        Map<String, DynamicObject> integrationMaps = load.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        // entityNumbers holds scheme number plus entity number, and corpNumbers holds scheme
        // number plus corp number plus report type number. Both cover rows already accepted from
        // this file and are filled by dealRpaEntityRefData.
        Set<String> entityNumbers = new HashSet<>(dataList.size());
        Set<String> corpNumbers = new HashSet<>(dataList.size());
        AtomicInteger dimRow = new AtomicInteger(0);
        for (List<String> data : dataList) {
            // The counter gives the same index that errorMap and exportError use, and index 0 is
            // the header.
            int rowIndex = dimRow.getAndIncrement();
            if (rowIndex == 0) {
                continue;
            }
            String integrationNumber = data.get(0);
            // Columns 1 and 3, the scheme and organization names, are not read here. They only
            // come back in the error export.
            String entityNumber = data.get(2);
            String number = data.get(4);
            String name = data.get(5);
            String type = data.get(6);
            if (StringUtils.isEmpty(integrationNumber) || StringUtils.isEmpty(entityNumber) ||
                    StringUtils.isEmpty(number) || StringUtils.isEmpty(name) || StringUtils.isEmpty(type)) {
                errorMap.put(rowIndex, ResManager.loadKDString("带*号必填项的数据未填写完整。", "RpaEntityRefImportPlugin_9", "epm-eb-formplugin"));
                continue;
            }
            // The report type's number, not its display text, goes into the duplicate key and is
            // compared with the stored reporttype.
            String reportType = RpaEntityRefEnum.getRpaEntityRefByName(type).getNumber();
            // The row is rejected when an earlier accepted row in the same file has the same
            // scheme and entity, or the same scheme, corp number and report type. For example, a
            // second row with scheme S1 and entity E01 fails.
            if (entityNumbers.contains(integrationNumber + entityNumber) || corpNumbers.contains(integrationNumber + number + reportType)) {
                errorMap.put(rowIndex, ResManager.loadKDString("导入数据组织编码或企业代码和报表类型重复。", "RpaEntityRefImportPlugin_18", "epm-eb-formplugin"));
                continue;
            }
            if (number.length() > 50 || name.length() > 50) {
                errorMap.put(rowIndex, ResManager.loadKDString("企业代码、企业名称不能超过50个字符。", "RpaEntityRefImportPlugin_16", "epm-eb-formplugin"));
                continue;
            }
            // The type text must equal the name of some RpaEntityRefEnum constant exactly.
            boolean noneMatch = Arrays.stream(RpaEntityRefEnum.values()).noneMatch(e -> type.equals(e.getName()));
            if (noneMatch) {
                errorMap.put(rowIndex, ResManager.loadKDString("报表类型不符合规范。", "RpaEntityRefImportPlugin_17", "epm-eb-formplugin"));
                continue;
            }
            // The scheme number must be among the schemes loaded for this model.
            if (!integrationMaps.containsKey(integrationNumber)) {
                errorMap.put(rowIndex, ResManager.loadKDString("当前体系下，方案编码不存在。", "RpaEntityRefImportPlugin_11", "epm-eb-formplugin"));
                continue;
            }
            DynamicObject dynamicObject = integrationMaps.get(integrationNumber);
            Long integrationId = dynamicObject.getLong("id");
            Long bizModelId = dynamicObject.getLong("bizmodel");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // The entity member is looked up in the Entity dimension view of the scheme's business
            // model, not in the default view.
            Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
            if (member == null) {
                errorMap.put(rowIndex, ResManager.loadKDString("组织成员编码不存在。", "RpaEntityRefImportPlugin_14", "epm-eb-formplugin"));
                continue;
            }
            // Model managers skip the permission check. For other users a row fails only when a
            // readable-member set comes back and lacks this member.
            boolean modelManager = ModelServiceHelper.isModelManager(this.getModelId());
            if (!modelManager) {
                Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, true);
                if (permMemberIds != null && !permMemberIds.contains(member.getId())) {
                    errorMap.put(rowIndex, ResManager.loadKDString("没有该组织成员编码的读取权限。", "RpaEntityRefImportPlugin_15", "epm-eb-formplugin"));
                    continue;
                }
            }
            // corpFilter finds a stored reference with the same scheme, corp number and report
            // type. entityFilter finds one with the same scheme and entity number.
            Optional<DynamicObject> corpFilter = Arrays.stream(entity).filter(dy -> dy.getString("rpainte.number").equals(integrationNumber) && dy.getString("number").equals(number) && dy.getString("reporttype").equals(reportType)).findFirst();
            Optional<DynamicObject> entityFilter = Arrays.stream(entity).filter(dy -> dy.getString("rpainte.number").equals(integrationNumber) && dy.getString("entity.number").equals(entityNumber)).findFirst();
            // In add mode any match with a stored record rejects the row. Otherwise the row
            // becomes a new record with no id.
            if (IMPORT_ADD.equals(op)) {
                if (corpFilter.isPresent()) {
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，已存在该企业代码和报表类型，不能新增。", "RpaEntityRefImportPlugin_12", "epm-eb-formplugin"));
                    continue;
                }
                if (entityFilter.isPresent()) {
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，已存在该组织编码，不能新增。", "RpaEntityRefImportPlugin_13", "epm-eb-formplugin"));
                    continue;
                }
                dealRpaEntityRefData(dtoList, data, integrationId, member, null, entityNumbers, corpNumbers);
                continue;
            }
            // 追加更新
            if (entityFilter.isPresent() && corpFilter.isPresent()) {
                // 当考察组织编码在所选方案中已存在，且考察对象企业代码和报表类型也在所选方案中都存在，更新考察对象为文件内记录
                if (entityFilter.get().getLong("id") == corpFilter.get().getLong("id")) {
                    dealRpaEntityRefData(dtoList, data, integrationId, member, corpFilter.get().getLong("id"), entityNumbers, corpNumbers);
                } else {
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，该企业代码的组织编码已经存在，不能更新。", "RpaEntityRefImportPlugin_10", "epm-eb-formplugin"));
                }

            }
            // 当考察组织编码在所选方案中不存在，企业代码和报表类型在所选方案中存在
            if (corpFilter.isPresent() && !entityFilter.isPresent()) {
                // 1、该考察对象未被RPA集成方案引用时，进行更新
                if (RpaSchemeDao.getInstance().checkEntityByRpaSchemeRef(new DynamicObject[]{corpFilter.get()})) {
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，该企业代码的组织编码已经被RPA集成方案引用，不能更新。", "RpaEntityRefImportPlugin_19", "epm-eb-formplugin"));
                } else {
                    dealRpaEntityRefData(dtoList, data, integrationId, member, corpFilter.get().getLong("id"), entityNumbers, corpNumbers);
                }
            }
            // The four conditions cover the four combinations of the two matches, so each row in
            // cover mode takes exactly one branch.
            if (!corpFilter.isPresent() && entityFilter.isPresent()) {
                errorMap.put(rowIndex, ResManager.loadKDString("该方案下，存在该组织编码，不能修改企业编码。", "RpaEntityRefImportPlugin_20", "epm-eb-formplugin"));
            }
            // When neither match exists, the row is inserted as a new record even in cover mode.
            if (!corpFilter.isPresent() && !entityFilter.isPresent()) {
                dealRpaEntityRefData(dtoList, data, integrationId, member, null, entityNumbers, corpNumbers);
            }
        }
    }

    /**
     * Builds the record from columns 4 to 6 and stamps the current model, the current user, the
     * server time, the member id and the scheme id. The id stays unset here, so the record is new
     * unless the caller sets one.
     */
    private RpaEntityRef buildRpaEntityRef(List<String> data, Long integrationId, Member member) {
        Long modelId = this.getModelId();
        String number = data.get(4);
        String name = data.get(5);
        String type = data.get(6);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        RpaEntityRef rpaEntityRef = new RpaEntityRef();
        rpaEntityRef.setModel(modelId);
        rpaEntityRef.setModifier(userId);
        rpaEntityRef.setModifyTime(now);
        rpaEntityRef.setCorpName(name);
        rpaEntityRef.setCorpNumber(number);
        rpaEntityRef.setReportType(RpaEntityRefEnum.getRpaEntityRefByName(type).getNumber());
        rpaEntityRef.setEntityId(member.getId());
        rpaEntityRef.setRpaInteId(integrationId);
        return rpaEntityRef;
    }

    private void dealRpaEntityRefData(List<RpaEntityRef> dtoList, List<String> data, Long integrationId, Member member, Long id,
                                      Set<String> entityNumbers, Set<String> corpNumbers) {
        RpaEntityRef model = this.buildRpaEntityRef(data, integrationId, member);
        // A null or empty id leaves the record new. A non-empty id turns the save into an update
        // of that stored record.
        if (IDUtils.isNotEmptyLong(id)) {
            model.setId(id);
        }
        dtoList.add(model);
        // The keys are added in the same concatenated form that the duplicate check in parseData
        // tests. Later rows in the file are compared against this accepted row.
        entityNumbers.add(data.get(0) + member.getNumber());
        corpNumbers.add(data.get(0) + model.getCorpNumber() + model.getReportType());
    }

    /**
     * Rebuilds the uploaded sheet with an extra error column and offers it as a download.
     */
    private void exportError(List<List<String>> oriDataList, Map<Integer, String> errorMap) {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("rpa/rpaEntityRef.xlsx");
        // 设置写入数据在template的数据行行号
        excelWriter.setStarPosition(0, 0);

        List<String> oriHeadLine = oriDataList.get(0);
        // One column more than the header row, to hold the error message.
        int colSize = oriHeadLine.size() + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.addAll(oriHeadLine);
        newHeadLine.add(ResManager.loadKDString("错误信息", "RpaEntityRefImportPlugin_3", "epm-eb-formplugin"));
        //设置文本类型

        CellStyle cellStyle = POIUtils.get().getTextCellStyle(excelWriter.getWorkbook());
        excelWriter.createRow(
                cellStyle,
                newHeadLine
        );
        // Every data row is written, including accepted ones. Rows with no entry in errorMap get
        // an empty message, so row positions match the upload.
        for (int row = 1; row < oriDataList.size(); row++) {
            List<String> oriDataLine = oriDataList.get(row);
            List<String> newDataLine = new ArrayList<>(colSize);
            newDataLine.addAll(oriDataLine);
            newDataLine.add(errorMap.get(row) == null ? "" : errorMap.get(row));
            excelWriter.createRow(
                    cellStyle,
                    newDataLine
            );
        }
        String fileName = ResManager.loadKDString("导入错误详情.xlsx", "RpaEntityRefImportPlugin_0", "epm-eb-formplugin");
        final String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    private void exportTemplate() {
        // Uses the same classpath template as the error export, with the header written from row
        // 0.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("rpa/rpaEntityRef.xlsx");
        // 设置写入数据在template的数据行行号
        excelWriter.setStarPosition(0, 0);
        buildHead(excelWriter);
        // The file name carries the current date, formatted yyyyMMdd.
        String fileName = ResManager.loadResFormat("RPA组织成员映射数据_%1.xlsx", "RpaEntityRefListPlugin_16", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        final String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }


    private void buildHead(BgExcelWriter excelWriter) {
        // Header order must match the column indexes parseData reads. The asterisks mark columns
        // 0, 2, 4, 5 and 6, which parseData requires.
        List<String> newHeadLine = new ArrayList<>(8);
        newHeadLine.add(ResManager.loadKDString("集成方案编码*", "RpaEntityRefListPlugin_9", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("集成方案名称", "RpaEntityRefListPlugin_10", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("组织编码*", "RpaEntityRefListPlugin_11", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("组织名称", "RpaEntityRefListPlugin_12", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("企业代码*", "RpaEntityRefListPlugin_13", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("企业名称*", "RpaEntityRefListPlugin_14", "epm-eb-formplugin"));
        newHeadLine.add(ResManager.loadKDString("报表类型*", "RpaEntityRefListPlugin_15", "epm-eb-formplugin"));
        excelWriter.createRow(
                newHeadLine
        );

    }


    @Override
    public Long getModelId() {
        // The model id comes from the KEY_MODEL_ID custom parameter passed when the form is shown.
        // parseData calls this method again for each row.
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }
}
