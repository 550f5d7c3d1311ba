/*
 * Runs a dialog that imports member mapping rows from Excel. Its attachment panel accepts one
 * file, and upload and afterRemove keep the uploaded file URLs as a JSON list in the page cache
 * under file_url. On OK the sheet is read and each row is checked against the leaf members of the
 * dimension named by the form parameters. If any row fails, a workbook with the error text
 * appended to those rows is downloaded and the dialog closes without returning data. Otherwise the
 * rows become DataIntegrationMemberMapObj values that are handed back to the parent form. The
 * download button produces an empty template.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.DataIntegrationMemberMapObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 数据集成-成员映射
 */
public class DataIntegrationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(DataIntegrationUploadPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener keeps the file_url page cache in step with what the attachment panel
        // holds.
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides newandcover and caps the attachment panel at one file.
        getView().setVisible(Boolean.FALSE, "newandcover");
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    private void importData() {
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 5);
        String file_url = getPageCache().get("file_url");
        List<String[]> dataList = ExcelImExportUtils.getInstance().read(file_url, sheet);
        // An empty sheet aborts the import with a business exception.
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(ResManager.loadKDString("文件为空，引入失败。", "DataIntegrationMapPlugin_18", "epm-eb-formplugin"));
        }
        // On validation failure, validExcel has already started the error download, so the dialog
        // only needs to close here.
        if (!validExcel(dataList)) {
            this.getView().close();
            return;
        }

        List<DataIntegrationMemberMapObj> mapObjList = toObj(dataList);
        getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /**
     * Returns true when every row passes. The Account dimension uses its members filtered by
     * datasetId; other dimensions use the member list of the view given by viewId. Only leaf
     * member numbers are accepted.
     */
    private Boolean validExcel(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        String dimNumber = (String) getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = getView().getFormShowParameter().getCustomParam("viewId").toString();
        Long datasetId = Convert.toLong(getView().getFormShowParameter().getCustomParam("datasetId"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Member> allMembers;

        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            allMembers = modelCache.getMembers(dimNumber);
            // 科目成员按数据集过滤
            allMembers = allMembers.stream()
                .filter(e -> datasetId.equals(e.getDatasetId()))
                .collect(Collectors.toList());
        } else {
            allMembers = modelCache.getMembers(Long.valueOf(Long.parseLong(viewId)), dimNumber);
        }

        List<Member> leafMembers = allMembers.stream().filter(Member::isLeaf).collect(Collectors.toList());
        Set<String> leafNums = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        // 记录是否有错误
        Boolean hasErr = Boolean.FALSE;
        for (int i = 0; i < dataList.size(); i++) {
            String[] row = dataList.get(i);
            // For input, row[0] is the source number and row[2] is the model member. For output,
            // row[0] is the model member and row[2] is the external target. Each row gets at most
            // one message: the first check that fails decides it.
            if ("input".equals(type)) {
                // 输入按源比对
                String sourcenumber = row[0];
                String aimnumber = row[2];
                if (StringUtils.isAnyBlank(sourcenumber, aimnumber)) {
                    // ArrayUtils.add returns a new array with the message as an extra last cell,
                    // and set replaces the row, so the error workbook shows the message beside the
                    // row data.
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空", "DataIntegrationUploadPlugin_0", "epm-eb-formplugin")));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i,
                        ArrayUtils.add(row, ResManager.loadResFormat("不是维度[%1]的明细成员或者成员不存在", "DataIntegrationUploadPlugin_1_repair",
                            "epm-eb-formplugin", dimNumber)));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(e -> sourcenumber.equals(e[0])).count() > 1) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在成员编码(源)重复的行", "DataIntegrationUploadPlugin_3", "epm-eb-formplugin")));
                    hasErr = Boolean.TRUE;
                }

            } else {
                // 输出按目标比对
                String aimnumber = row[0];
                String goalnumber = row[2];
                if (StringUtils.isAnyBlank(aimnumber, goalnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空", "DataIntegrationUploadPlugin_0", "epm-eb-formplugin")));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i,
                        ArrayUtils.add(row, ResManager.loadResFormat("不是维度[%1]的明细成员或者成员不存在", "DataIntegrationUploadPlugin_1_repair",
                            "epm-eb-formplugin", dimNumber)));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(e -> goalnumber.equals(e[2])).count() > 1) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在成员编码(目标)重复的行", "DataIntegrationUploadPlugin_4", "epm-eb-formplugin")));
                    hasErr = Boolean.TRUE;
                }
            }
        }

        // The error workbook uses the same template as the blank download and contains every row,
        // including the valid ones.
        if (hasErr) {
            String tempPath = "dataintegration/membermap.xlsx";
            String filename = ResManager.loadKDString("成员导入出错详情", "DataIntegrationUploadPlugin_5", "epm-eb-formplugin");
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
            String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, dataList, sheet);
            ExcelImExportUtils.getInstance().download(getView(), url);
        }
        return !hasErr;
    }

    /**
     * Converts validated rows into mapping objects, reading columns by position according to type.
     * The model member's name is taken from the first member with the same number in the view's
     * member list.
     */
    private List<DataIntegrationMemberMapObj> toObj(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        String dimNumber = (String) getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = getView().getFormShowParameter().getCustomParam("viewId").toString();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCache.getMembers(Long.valueOf(Long.parseLong(viewId)), dimNumber);
        List<DataIntegrationMemberMapObj> objList = new ArrayList<>(dataList.size());
        for (String[] row : dataList) {
            DataIntegrationMemberMapObj mapObj = new DataIntegrationMemberMapObj();
            // (输入)
            if ("input".equals(type)) {
                mapObj.setsNum(row[0]);
                String sourcename = row[1];
                // A blank name falls back to the number, so a source "1001" with no name becomes
                // name "1001". The output branch handles the target name the same way.
                mapObj.setsName(StringUtils.isNotBlank(sourcename) ? sourcename : row[0]);

                mapObj.setaNum(row[2]);
                String name = members.stream().filter(e -> e.getNumber().equals(row[2])).findFirst().get().getName();
                mapObj.setaName(name);

            } else {
                mapObj.setaNum(row[0]);
                String name = members.stream().filter(e -> e.getNumber().equals(row[0])).findFirst().get().getName();
                mapObj.setaName(name);

                mapObj.settNum(row[2]);
                String goalname = row[3];
                mapObj.settName(StringUtils.isNotBlank(goalname) ? goalname : row[2]);
            }
            String stateStr = row[4];
            // The state is true only when the cell equals the localized enable label; any other
            // text, including blank, gives false.
            mapObj.setState(ResManager.loadKDString("启用", "DataIntegrationUploadPlugin_6", "epm-eb-formplugin").equals(stateStr) ? Boolean.TRUE : Boolean.FALSE);
            objList.add(mapObj);
        }
        return objList;
    }

    /**
     * 下载成员映射模板
     */
    private void downloadTemplate() {
        // The template is written with no data rows. The file name ends with today's date as
        // yyyyMMdd, and the download action is sent only if a URL comes back.
        String tempPath = "dataintegration/membermap.xlsx";
        String filename = ResManager.loadResFormat("数据集成成员映射_%1", "DataIntegrationUploadPlugin_7_repair", "epm-eb-formplugin",
                DateFormatUtils.format(new Date(), "yyyyMMdd"));
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, new ArrayList<>(1), sheet);
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Appends each uploaded file's URL to the cached JSON list, starting a new list when none
        // is cached yet.
        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of the deleted attachments from the cached list. If nothing is cached,
        // there is nothing to remove.
        String file_url = getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));

    }

}
