/*
 * Imports dimension member permissions from uploaded Excel workbooks into a model's permission
 * records, and builds pre-filled import templates on request. Uploads collect temp-file URLs in
 * the page cache. On confirm, each workbook passes header checks, model, business model and
 * dimension checks, and per-row required-field checks. Rows are then grouped by dimension key and
 * by user and passed to the manage or member validator, which appends records that are batch-saved
 * per dimension. Errors gather by row number and are written into an extra column of a
 * downloadable copy. State shared through fields and page-cache keys such as formType, model,
 * bizModel, currentDimension and userId makes the call order fixed.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implements UploadListener so that the attachment panel registered in registerListener reports
 * added and removed files through upload and afterRemove, which keep the file_url list that the
 * confirm button reads.
 */
public class DimMembPermImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log LOG = LogFactory.getLog(DimMembPermImportPlugin.class);

    /**
     * Shared helper used for every cell read and write, so blank or missing cells come back
     * through its string accessor instead of being read directly from POI.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    /**
     * Supplies the localized header labels checked by validTemplate, the template column builder,
     * and the lookups of stored permission records that the member and manage validators compare
     * file rows against.
     */
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();
    /**
     * formType value for member data permissions; it is also used as the "member" key in the
     * permission-level maps built by validMemberPerm and returned by getRefPermMap.
     */
    private static final String MEMBER = "member";
    /**
     * formType value for dimension management permissions; the template, header checks,
     * required-field checks and validator all branch on it.
     */
    private static final String MANAGE = "manage";
    /**
     * Sentinel returned by getStringCellValue for a permission cell that is neither Y, N nor
     * blank; every permission reader treats it as an invalid entry rather than as true or false.
     */
    private static final String OTHER = "other";
    /**
     * Row number to the set of messages for that row. It is cleared before each uploaded file, any
     * non-empty content sets errorFlag, and doFillErrorMsgInBook writes each entry into the error
     * column in insertion order.
     */
    private Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16, 0.75F, false);
    /**
     * Row keys in this set are skipped by both detail validators; it is cleared together with
     * errorMap before each file.
     */
    private Set<String> errorKeySet = new HashSet<>(16);
    /**
     * Set by fillModelData when building a template and by validModel during import; dimension,
     * member and view lookups throughout the import dereference it, so validModel has to succeed
     * before any later step runs.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Assigned only in validModel; resolves property members written as "dimension!property" into
     * CustomPropertyValue objects carrying the id and long number used in permission keys.
     */
    private MemberPropCache propCache;

    /**
     * True when the authorised-dimension cell holds several numbers joined by '#'. In that mode
     * every data row repeats a four-column block per dimension, and rows are keyed by
     * dimPermGroupNumber instead of by their own dimension cell.
     */
    private boolean isDimensionGroup = false;

    /**
     * '#'-joined dimension numbers of the matched control group, in the model's dimension order;
     * set by validDimension and used to order the parts of every combined member key.
     */
    private String dimPermGroupNumber = "";
    /**
     * Number of dimensions in the combination, or 0 for a single dimension. It drives the column
     * layout: dimension number at 3+4j, member at 5+4j, and include/read/write/give at 3+4n to
     * 6+4n. For n = 2 that gives permissions in columns 11 to 14 and the error column at 15.
     */
    private int dimPermGroupSize = 0;

    /**
     * Separator between dimensions in combination strings and between the parts of a combined
     * member key such as "id!type#id!type".
     */
    private static final String DIMENSION_SPLIT = "#";

    /**
     * Account dimension members by number, filled by initAccountMemberMap; getMember resolves
     * account members here instead of searching the business model's views.
     */
    private Map<String, Member> accountMemberMap = new HashMap<>(16);

    /**
     * Same account members keyed by id; used by getMemberById and passed to the import utility's
     * stored-permission lookups so account ids in existing records can be resolved.
     */
    private Map<Long, Member> accountIdMemberMap = new HashMap<>(16);

    // 校验完excel文件的标志位
    private boolean errorFlag = false;
    // 插入的标志位,标志原本的excel中是否含有可以插入的数据
    private boolean insertFlag = false;

    /**
     * Hooks the three buttons and the attachment panel; click only handles btnok and btndwntemp,
     * so other keys fall through without action.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btndownload", "btndwntemp");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes model, formType and bizModel as custom parameters. They are stored as
        // strings in the page cache because every later request, and the getters below, read them
        // from there instead of from the show parameters.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object model = customParams.get("model");
            if (model != null) {
                getPageCache().put("model", String.valueOf(model));
            }

            String formType = (String) customParams.get("formType");
            if (StringUtils.isNotEmpty(formType)) {
                getPageCache().put("formType", formType);
            }
            Object bizModel = customParams.get("bizModel");
            if (bizModel != null) {
                getPageCache().put("bizModel", String.valueOf(bizModel));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        // 点击确定触发读取Excel文件
        if ("btnok".equals(key)) {
            // The uploaded workbooks live in the common temp-file cache; each URL's query string
            // identifies the cached entry.
            TempFileCacheDownloadable fileCache =
                (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // JSON list of upload URLs kept up to date by upload and afterRemove; absent or
                // empty means nothing was uploaded, and that is reported as a business error
                // before any parsing.
                String file_url = getPageCache().get("file_url");
                if (file_url == null) {
                    throw new KDBizException(
                        ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1", "epm-eb-formplugin"));
                }
                List<String> urls = (List<String>)SerializationUtils.fromJsonString(file_url, List.class);
                if (urls.isEmpty()) {
                    throw new KDBizException(
                        ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1", "epm-eb-formplugin"));
                }
                // Each uploaded file is processed independently, so the per-file error state and
                // both flags are reset first; otherwise messages and row numbers from one workbook
                // would be written into the next one's error file.
                for (String url : urls) {
                    errorMap.clear();
                    errorKeySet.clear();
                    errorFlag = false;
                    insertFlag = false;
                    // Splits the temp-file URL's query into a name-to-value map, so
                    // "...?configKey=k&id=7" yields configKey=k and id=7. A parameter without '='
                    // makes p[1] throw, and the catch below turns that into the generic import
                    // error.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }

                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    // Runs the whole validate-and-save pipeline for this workbook and leaves its
                    // outcome in errorFlag and insertFlag, which decide the four branches below.
                    handleInputStream(sheets);
                    // No errors: the parent gets either a success message or a nothing-to-import
                    // message, depending on whether any record was written, and the dialog closes.
                    if (!errorFlag) {
                        if (insertFlag) {
                            this.getView().returnDataToParent(
                                ResManager.loadKDString("导入成功。", "DimMembPermImportPlugin_4", "epm-eb-formplugin"));
                        } else {
                            this.getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据", "DimMembPermImportPlugin_45",
                                "epm-eb-formplugin"));
                        }
                        this.getView().close();
                    } else {
                        // Errors present: the tip says whether some rows were still saved, because
                        // records that passed validation have already been batch-saved per
                        // dimension.
                        if (insertFlag) {
                            this.getView().showTipNotification(ResManager.loadKDString("部分插入成功,已下载对应错误文件",
                                "DimMembPermImportPlugin_5", "epm-eb-formplugin"));
                            // Stored so that beforeClosed can still tell the parent that a partial
                            // import happened when the user closes the dialog later.
                            getPageCache().put("insertFlag", "true");
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("导入失败,已下载对应错误文件",
                                "DimMembPermImportPlugin_6", "epm-eb-formplugin"));
                            getPageCache().put("insertFlag", "false");
                        }
                        // 导入失败,填充错误信息并下载错误文件
                        XSSFWorkbook errorSheets = fillErrorMsg(sheets);
                        // The same workbook object, now carrying the error column, is serialised
                        // in memory and offered to the browser as a download.
                        downloadErrorFile(xssToInputSteam(errorSheets));
                    }
                    // 添加操作记录
                    addOpLog();
                }
            } catch (Exception ex) {
                // Business exceptions, including every template mismatch thrown by validTemplate
                // and unresolvable members thrown by getMember, are re-raised with their own
                // message. Any other failure is logged with its stack trace and shown as a generic
                // error.
                if (ex instanceof KDBizException) {
                    throw new KDBizException(ex.getMessage());
                }
                LOG.error("DimMembPermImportError" + ExceptionUtils.getStackTrace(ex), ex);
                throw new KDBizException(
                        ResManager.loadKDString("权限引入异常，请联系管理员。", "DimMembPermImportPlugin_68", "epm-eb-formplugin"));
            }
        } else if ("btndwntemp".equals(key)) {
            // 获取模板信息
            String path = "dimperm/dimensionmanage_template.xlsx";
            Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
            String formType = (String)paramMap.get("formType");
            if (MEMBER.equals(formType)) {
                path = "dimperm/memberdata_template.xlsx";
            }
            InputStream inputStream = null;
            InputStream xssToInputSteam = null;
            String fileName = null;
            try {
                // The template is read from the classpath; if the resource is missing the stream
                // is null and the button does nothing, with no message shown.
                inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
                if (inputStream != null) {
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    // The dimensions parameter is either a comma-separated list of single
                    // dimensions or a '#'-joined combination; only the combination form needs
                    // extra per-dimension columns added to the sheet.
                    String dimensionStr = (String)paramMap.get("dimensions");

                    if (MANAGE.equals(formType)) {
                        fileName = ResManager.loadKDString("维度管理权限导入模板.xlsx", "DimMembPermImportPlugin_2",
                            "epm-eb-formplugin");
                        fillManageData(sheets.getSheetAt(0), paramMap);
                    } else if (MEMBER.equals(formType)) {
                        if (StringUtils.isNotEmpty(dimensionStr) && dimensionStr.contains(DIMENSION_SPLIT)) {
                            dimPermImportUtil.buildDimensionColumn(dimensionStr, sheets.getSheetAt(0));
                        }
                        fileName = ResManager.loadKDString("成员数据权限导入模板.xlsx", "DimMembPermImportPlugin_3",
                            "epm-eb-formplugin");
                        fillMemberData(sheets.getSheetAt(0), paramMap);
                    }
                    // 将sheet名称翻译成中文
                    dimPermImportUtil.transSheetName(sheets, formType, dimensionStr);
                    xssToInputSteam = xssToInputSteam(sheets);
                    // The filled template goes into the temp-file cache and the client is told to
                    // download the returned URL; an empty URL means no download action is sent.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                        xssToInputSteam, 10000);
                    if (StringUtils.isNotEmpty(url)) {
                        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download",
                            url);
                    }
                }
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (xssToInputSteam != null) {
                    try {
                        xssToInputSteam.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 添加操作记录
     */
    private void addOpLog() {
        // The log entry is written only after something was inserted. The permission type is DATA
        // for member imports and MANAGER otherwise. Member imports on models that are neither EB
        // nor new EB also name the business model, whose number is read from the database by id.
        if (insertFlag) {
            try {
                Long modelId = getModelId();
                Long bizModel = getBizModel();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                String modelNumber = modelCacheHelper.getModelobj().getNumber();
                String formType = getPageCache().get("formType");
                String permType = MEMBER.equals(formType) ? PermGroupEnum.DATA.getName() : PermGroupEnum.MANAGER.getName();
                boolean needBizModel =
                    MEMBER.equals(formType) && !modelCacheHelper.getModelobj().isModelByEB() && !modelCacheHelper.getModelobj().isModelByNewEB();
                if (needBizModel) {
                    String bizModelNum = (String)CommonServiceHelper.getValueFromDB("eb_businessmodel", "number", "id", new Object[]{bizModel});
                    OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), this.getModel().getDataEntityType().getName(),
                        ResManager.loadKDString("引入", "DimMembPermImportPlugin_72", "epm-eb-formplugin"), ResManager.loadResFormat(
                            "引入体系“%1”,业务模型%2的成员%3权限记录", "DimMembPermImportPlugin_75", "epm-eb-formplugin",
                            new Object[]{modelNumber, bizModelNum, permType}));
                } else {
                    // The other log format has no business model slot, but the same three-element
                    // argument array is passed so that %1 and %3 still pick the model number and
                    // permission type.
                    String bizModelNum = "";
                    OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), this.getModel().getDataEntityType().getName(),
                        ResManager.loadKDString("引入", "DimMembPermImportPlugin_72", "epm-eb-formplugin"), ResManager.loadResFormat(
                            "引入体系“%1”的成员%3权限记录", "DimMembPermImportPlugin_73", "epm-eb-formplugin",
                            new Object[]{modelNumber, bizModelNum, permType}));
                }
            } catch (Exception e) {
                // Logging failures are only written to the log, so a failed operation log never
                // turns a completed import into an error.
                LOG.error(e);
            }
        }
    }

    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets) {
        // Kept as a thin wrapper so the click handler deals with a single entry point for writing
        // errors back into the workbook.
        return doFillErrorMsgInBook(sheets);
    }

    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets) {
        // 获取第一个sheet
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        String formType = getPageCache().get("formType");
        // The error column sits right after the last permission column: 8 for the management
        // layout, where manage is column 7, and for member imports 11 for a single dimension or
        // 7+4n for n combined dimensions, for example 15 when n = 2.
        int index = 8;
        // 成员数据权限导入时,错误详情列紧跟在权限列之后
        if (MEMBER.equals(formType)) {
            index = dimPermGroupSize == 0 ? 11 : 7 + dimPermGroupSize * 4;
        }
        // Row 4 is the header row of the data table, so the "error details" title is placed there
        // above the error cells.
        XSSFRow errorRow = sheetAt.getRow(4);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "DimMembPermImportPlugin_42", "epm-eb-formplugin"));
        // POI column widths are in 1/256 of a character, so 4000 is roughly fifteen characters
        // wide.
        sheetAt.setColumnWidth(index, 4000);
        POIUtils.setCellStyleOfRed(errorCell);

        // Every key comes from a row passed to putErrorMsg, so the row exists in the sheet. A
        // row's messages are joined with ";\n" so that each appears on its own line in one red
        // cell.
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            fileImportUtils.setCellStringValue(cell, StringUtils.join(entry.getValue(), ";\n"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    private void fillMemberData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // 填充体系信息
        fillModelData(sheet, paramMap);
        // 填充业务模型信息
        fillBizModelData(sheet, paramMap);
        // 填充维度信息
        fillDimensionData(sheet, paramMap);
        // 填充用户和用户组信息
        fillUserInfoData(sheet, paramMap);
    }

    private void fillUserInfoData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // The user list arrives Base64-serialised from the caller; without it no data rows are
        // written and only the header rows are filled.
        String userInfoStr = (String)paramMap.get("userInfoList");
        List<UserInfo> userInfoList = new ArrayList<>(10);
        String formType = (String)paramMap.get("formType");
        if (userInfoStr != null) {
            userInfoList = (List<UserInfo>)SerializationUtils.deSerializeFromBase64(userInfoStr);
        }
        // 拿到成员数据
        int index = 5;
        String dimensionStr = (String)paramMap.get("dimensions");
        List<Member> members = new ArrayList<>(10);
        if (dimensionStr != null) {

            Long biModelId = ConvertUtils.toLong(paramMap.get("bizModel"));
            // 如果是组合维度的话,那么就先不填充维度信息了
            if (dimensionStr.contains(DIMENSION_SPLIT)) {
                return;
            }
            // 初始化account 维度的成员，方便后面通过number去获取
            if (dimensionStr.contains(SysDimensionEnum.Account.getNumber())) {
                // The check is a plain substring test on the whole parameter string; it preloads
                // account members so that the member form can list them from accountMemberMap
                // below.
                initAccountMemberMap();
            }
            // One template row is written for every pair of user and member: two users and three
            // members give rows 5 to 10, one user at a time.
            String[] split = dimensionStr.split(",");
            for (String s : split) {
                // For member data imports the account dimension uses the preloaded account
                // members, which initAccountMemberMap may limit to the business model's datasets.
                // All other cases take the members of the business model's view for that
                // dimension.
                if (MEMBER.equals(formType) && SysDimensionEnum.Account.getNumber().equals(s)) {
                    members.addAll(accountMemberMap.values());
                } else {
                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(biModelId, s);
                    members.addAll(modelCacheHelper.getMembers(viewId, s));
                }
            }
        }
        // 动态构造行对象
        for (UserInfo userInfo : userInfoList) {
            // The type column holds the same localized "user" or "user group" label that
            // validMustInput later accepts, so generated rows pass the type check unchanged.
            String type = userInfo.isUserGroup() ? dimPermImportUtil.getLocalName("userGroup") : dimPermImportUtil.getLocalName("user");
            String number = userInfo.getNumber();
            String name = userInfo.getName();
            for (Member member : members) {
                XSSFRow row = sheet.createRow(index);
                String dimensionNumber = member.getDimension().getNumber();
                String dimensionName = member.getDimension().getName();
                // Columns 0 to 6 are type, user number, user name, dimension number, dimension
                // name, member number and member name, the same positions the import reads from
                // (type 0, number 1, dimension 3, member 5).
                fileImportUtils.getCell(row, 0).setCellValue(type);
                fileImportUtils.getCell(row, 1).setCellValue(number);
                fileImportUtils.getCell(row, 2).setCellValue(name);
                fileImportUtils.getCell(row, 3).setCellValue(dimensionNumber);
                fileImportUtils.getCell(row, 4).setCellValue(dimensionName);
                fileImportUtils.getCell(row, 5).setCellValue(member.getNumber());
                fileImportUtils.getCell(row, 6).setCellValue(member.getName());
                index++;
            }
        }
    }

    /**
     * 获取体系
     */
    private Long getModelId() {
        // Starts out as the id passed by the caller and is replaced by validModel with the id of
        // the model named in the file; returns 0 when nothing is cached.
        String model = getPageCache().get("model"); // 体系
        if (StringUtils.isNotEmpty(model)) {
            return Long.parseLong(model);
        }
        return 0L;
    }

    /**
     * 获取业务模型
     */
    private Long getBizModel() {
        // Starts out as the caller's business model and is replaced by validBizModel with the id
        // found from the number in the file; returns 0 when absent, which the dimension checks
        // treat as having no business model.
        String bizModel = getPageCache().get("bizModel"); // 业务模型
        if (StringUtils.isNotEmpty(bizModel)) {
            return Long.parseLong(bizModel);
        }
        return 0L;
    }

    private void fillBizModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // Row 1 of the template holds the business model number in column 1 and the name in column
        // 2; both cells stay empty when no business model was passed or it cannot be loaded.
        XSSFRow bizModelRow = sheet.getRow(1);
        Object bizModel = paramMap.get("bizModel");
        String bizModelName = null;
        String bizModelNumber = null;

        if (bizModel != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizModel, "eb_businessmodel");
            if (dynamicObject != null) {
                bizModelName = dynamicObject.getString("name");
                bizModelNumber = dynamicObject.getString("number");
            }

            fileImportUtils.getCell(bizModelRow, 1).setCellValue(bizModelNumber);
            fileImportUtils.getCell(bizModelRow, 2).setCellValue(bizModelName);
        }
        // 非BGMD体系时隐藏业务模型行
        String tmpIsBGMDModel = getPageCache().get("tmpIsBGMDModel");
        // The flag comes from fillModelData; when it is missing or false, the business model row
        // is hidden by giving it zero height rather than removed, so the row positions stay fixed.
        if (!Boolean.parseBoolean(tmpIsBGMDModel)) {
            bizModelRow.setZeroHeight(true);
        }
    }

    private void fillDimensionData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow dimensionRow = sheet.getRow(2);
        String dimensionStr = (String)paramMap.get("dimensions");
        if (dimensionStr != null) {
            // Only '#' is treated as a separator here. Numbers the model does not know are
            // skipped, so "Entity#Account" gives the two dimension names joined with '+', and the
            // raw number string is written unchanged beside them.
            String[] split = dimensionStr.split(DIMENSION_SPLIT);
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : split) {
                Dimension dimension = modelCacheHelper.getDimension(s);
                if (dimension != null) {
                    stringBuilder.append(dimension.getName()).append("+");
                }
            }
            // Drops the trailing '+' left by the loop; when no dimension was found the name cell
            // is written as an empty string.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            fileImportUtils.getCell(dimensionRow, 1).setCellValue(dimensionStr);
            fileImportUtils.getCell(dimensionRow, 2).setCellValue(stringBuilder.toString());
        }
    }

    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        // The whole workbook is written into a byte array, so the stream handed to the temp-file
        // cache is independent of the POI objects and closing it frees only memory.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    private void fillManageData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // The management template has no business model or dimension rows, so only the model row
        // and the user rows are filled.
        fillModelData(sheet, paramMap);
        // 填充用户和用户组信息
        fillUserInfoData(sheet, paramMap);
    }

    private void fillModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // Row 0 carries the model's display number and name; when the model cannot be loaded, null
        // is written to both cells and modelCacheHelper keeps its previous value.
        XSSFRow row = sheet.getRow(0);
        Object model = paramMap.get("model");
        String modelNumber = null;
        String modelName = null;
        if (model != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(model, "epm_model");
            if (dynamicObject != null) {
                // The template path needs the model cache for dimension and member lookups and the
                // BGMD flag so that fillBizModelData can decide whether to hide its row.
                modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                getPageCache().put("tmpIsBGMDModel", String.valueOf(isBGMDModel));
                modelName = dynamicObject.getString("name");
                modelNumber = dynamicObject.getString("shownumber");
            }
        }
        fileImportUtils.getCell(row, 1).setCellValue(modelNumber);
        fileImportUtils.getCell(row, 2).setCellValue(modelName);
    }

    private void handleInputStream(XSSFWorkbook sheets) {
        // Only the first sheet is read. validTemplate throws on any header mismatch, so a wrong
        // template stops the import before any row-level error collection starts.
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        // 校验引入模板是否正确
        validTemplate(sheetAt);

        // Base information is model, business model and dimension. Its errors are on the header
        // rows, so the import stops here and returns only the error file; the pass marker is
        // removed so a later file starts without it.
        if (validBaseInfo(sheetAt)) {
            getPageCache().put("baseInfoCheck", "pass");
        } else {
            errorFlag = true;
            getPageCache().remove("baseInfoCheck");
            return;
        }
        // Must run before resolveSheetByDimension, which reads the cached "currentUser" string to
        // reject rows that target the importing user.
        cacheCurrentUserString();
        // 拆分sheet
        Map<String, List<XSSFRow>> stringListMap = resolveSheetByDimension(sheets);

        // If every data row failed the required-field or user checks, nothing is left to validate.
        // When there are simply no rows and no errors, the empty map passes through and nothing is
        // saved.
        if (stringListMap.size() == 0 && errorMap.size() > 0) {
            errorFlag = true;
            return;
        }
        // 根据维度拆分内容
        validPermByDimension(stringListMap);
        // Clears the manager flag that validPermByDimension set so that the next file recomputes
        // it. errorFlag then reflects row-level errors even though the valid rows were already
        // saved.
        getPageCache().put("currentUserIsModelManage", "");
        errorFlag = errorMap.size() > 0;
    }

    private void validPermByDimension(Map<String, List<XSSFRow>> map) {
        String formType = getPageCache().get("formType");
        boolean manager = false;
        // The current user counts as a manager of the imported model if it appears in the models
        // returned with the managers-only flag; managers skip the give-permission check in
        // validMemberPerm.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        if (modelIds.contains(getModelId())) {
            manager = true;
        }
        getPageCache().put("currentUserIsModelManage", String.valueOf(manager));
        // 倒序遍历各维度的数据
        ListIterator<Map.Entry<String, List<XSSFRow>>> iterator =
            new ArrayList<>(map.entrySet()).listIterator(map.size());
        // Number-to-id maps written by cacheUserAndGroup; resolveSheetByDimension already removed
        // rows whose number is in neither map.
        String totalUser = getPageCache().get("totalUser");
        String totalGroup = getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>)SerializationUtils.deSerializeFromBase64(totalUser);
        }
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>)SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        while (iterator.hasPrevious()) {
            List<DimMembPermRecord> permList = new ArrayList<>(10);
            Map.Entry<String, List<XSSFRow>> entry = iterator.previous();
            String dimensionNumber = entry.getKey();
            Map<String, Map<String, List<XSSFRow>>> userDimensionMap = new HashMap<>(16);
            // 用来存放所有的用户id,供后续查询数据库使用
            Set<Long> userIds = new HashSet<>(16);
            // The validators, getMember and the view cache read the dimension being processed from
            // the page cache instead of from parameters.
            getPageCache().put("currentDimension", dimensionNumber);
            if (dimensionNumber != null) {
                // 处理当前维度下的成员
                // 缓存dataset和view的map,在引入期间只缓存一次
                getOrCacheViewMap(dimensionNumber);
                List<XSSFRow> data = entry.getValue();
                String[] numSplit = dimensionNumber.split(DIMENSION_SPLIT);
                List<String> dimNums = Arrays.asList(numSplit);
                Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
                for (XSSFRow row : data) {
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell memberCell = fileImportUtils.getCell(row, 5);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String memberNumber = fileImportUtils.getCellStringValue(memberCell);
                    // Each row gets a member key of its member cell plus "!" plus the member or
                    // property category index; a cell that already contains '!' is a property
                    // written as "property!value".
                    if (memberNumber.contains("!")) {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Property.getIndex();
                    } else {
                        memberNumber = memberNumber + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                    }
                    // 如果是维度组合的话就进行特殊的处理
                    if (isDimensionGroup) {
                        String[] split = dimPermGroupNumber.split(DIMENSION_SPLIT);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String dimension : split) {
                            for (int j = 0; j < dimPermGroupSize; j++) {
                                String dimensionStr = getCellStringByRowAndIndex(row, 3 + 4 * j);
                                if (StringUtils.equals(dimension, dimensionStr)) {
                                    String memberStr = getCellStringByRowAndIndex(row, 5 + 4 * j);
                                    if (memberStr.contains("!")) {
                                        stringBuilder.append(memberStr).append("!")
                                            .append(RangeF7PropertyCataEnum.Property.getIndex())
                                            .append(DIMENSION_SPLIT);
                                    } else {
                                        stringBuilder.append(memberStr).append("!")
                                            .append(RangeF7PropertyCataEnum.Member.getIndex())
                                            .append(DIMENSION_SPLIT);
                                    }
                                }
                            }
                        }
                        // Drops the trailing '#' appended after the last dimension part.
                        memberNumber = stringBuilder.substring(0, stringBuilder.length() - 1);
                    }
                    Long id;
                    // The type cell decides which map resolves the number; anything that is not
                    // the localized "user" label is treated as a user group, since validMustInput
                    // accepted only those two labels.
                    if (dimPermImportUtil.getLocalName("user").equals(type)) {
                        id = userMap.get(number);
                    } else {
                        id = groupMap.get(number);
                    }
                    userIds.add(id);
                    StringBuilder sb = new StringBuilder();
                    // User key "type-number:id". The loop below splits it on ':' to get the id and
                    // on '-' and ':' to get the number, both of which it stores in the page cache
                    // for the validators.
                    sb.append(type).append("-").append(number).append(":").append(id);
                    Map<String, List<XSSFRow>> stringSetMap = userDimensionMap.get(sb.toString());
                    if (stringSetMap == null) {
                        stringSetMap = new LinkedHashMap<>(16);
                        List<XSSFRow> rowSet = new ArrayList<>(10);
                        rowSet.add(row);
                        stringSetMap.put(memberNumber, rowSet);
                    } else {
                        // Rows of the same user are grouped by member key so that the duplicate
                        // check below can find several rows naming the same member or member
                        // combination.
                        List<XSSFRow> rows = stringSetMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(10));
                        rows.add(row);
                        stringSetMap.put(memberNumber, rows);
                    }
                    userDimensionMap.put(sb.toString(), stringSetMap);

                }
                // Loads the users' existing permission records for these dimensions (the data
                // group for member imports, the manager group otherwise), so the file is merged
                // into stored records rather than replacing them.
                if (MEMBER.equals(formType)) {
                    permRecordMap =
                        MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds,
                            PermGroupEnum.DATA);
                } else if (MANAGE.equals(formType)) {
                    permRecordMap =
                        MembPermRecordUtil.getUsersPermRecord(getModelId(), getBizModel(), dimNums, userIds,
                            PermGroupEnum.MANAGER);
                }
                for (Map.Entry<String, Map<String, List<XSSFRow>>> mapEntry : userDimensionMap.entrySet()) {
                    String key = mapEntry.getKey();
                    String number = "";
                    if (StringUtils.isNotEmpty(key)) {
                        // userId and userNumber in the page cache tell the validator which user's
                        // existing record to load and which number to show in messages.
                        getPageCache().put("userId", key.split(":")[1]);
                        String[] split = key.split("-");
                        // 缓存userNumber
                        number = split[1].split(":")[0];
                        getPageCache().put("userNumber", number);
                    }
                    // 取出行
                    Map<String, List<XSSFRow>> value = mapEntry.getValue();
                    Map<String, XSSFRow> rowMap = new LinkedHashMap<>(16);
                    for (Map.Entry<String, List<XSSFRow>> stringSetEntry : value.entrySet()) {
                        List<XSSFRow> xssfRows = stringSetEntry.getValue();
                        String memberNumber = stringSetEntry.getKey();
                        // 只要有重复的就视为错误的
                        if (CollectionUtils.isNotEmpty(xssfRows) && xssfRows.size() > 1) {
                            String errorMsg =
                                ResManager.loadResFormat("用户%1的维度%2的维度成员/属性存在多行",
                                    "DimMembPermImportPlugin_28", "epm-eb-formplugin",
                                    new Object[]{number, dimensionNumber});
                            for (XSSFRow xssfRow : xssfRows) {
                                putErrorMsg(xssfRow, errorMsg);
                            }
                        } else {
                            rowMap.put(memberNumber, xssfRows.get(0));
                        }
                    }
                    if (MANAGE.equals(formType)) {
                        ValidManagePerm(rowMap, permRecordMap, permList);
                    } else if (MEMBER.equals(formType)) {
                        validMemberPerm(rowMap, permRecordMap, permList);
                    }
                }
                // Records collected for all users of this dimension key are saved together; rows
                // that failed validation never reached permList and are only reported.
                MembPermRecordUtil.batchSavePermRecord(permList, dimNums, getBizModel(), getModelId(),
                    MembPermOpType.IMPORT);
            }
        }
    }

    /**
     * 缓存当前用户信息,如果某些用户和当前用户一致,就过滤
     */
    private void cacheCurrentUserString() {
        // Builds the string "user:number" with the localized user label, in the same format
        // resolveSheetByDimension builds from each row's type and number, so that rows granting
        // permissions to the importing user can be detected. If the user cannot be loaded, only
        // the label is stored.
        Long userId = UserUtils.getUserId();
        StringBuilder stringBuilder = new StringBuilder(dimPermImportUtil.getLocalName("user"));
        String number = "";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
            stringBuilder.append(":").append(number);
        }
        getPageCache().put("currentUser", stringBuilder.toString());
    }

    /**
     * 校验上传的文件是否正确,参照模板
     */
    private void validTemplate(XSSFSheet sheetAt) {
        // Checks fixed header cells against the localized labels; any mismatch throws one "wrong
        // template" business error and no error file is produced.
        String formType = getPageCache().get("formType");
        // 读取体系、业务模型、维度行
        XSSFRow modelRow = fileImportUtils.getRow(sheetAt, 0);
        XSSFRow bizModelRow = fileImportUtils.getRow(sheetAt, 1);
        XSSFRow dimensionRow = fileImportUtils.getRow(sheetAt, 2);
        // 获取授权维度列表
        String cellStringByRowAndIndex = getCellStringByRowAndIndex(dimensionRow, 1);
        // 0 for a single dimension, otherwise the number of '#'-separated dimensions in row 2,
        // column 1; it moves the permission header positions.
        int dimensionTempSize = 0;
        if (StringUtils.isNotEmpty(cellStringByRowAndIndex) && cellStringByRowAndIndex.contains(DIMENSION_SPLIT)) {
            String[] split = cellStringByRowAndIndex.split(DIMENSION_SPLIT);
            dimensionTempSize = split.length;
        }

        XSSFRow titleRow = fileImportUtils.getRow(sheetAt, 4);
        // Row 0, column 0 must hold the localized model label; both forms check it.
        String model = getCellStringByRowAndIndex(modelRow, 0);
        // 体系名称，体系编码单元格的值异常
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("model"), model)) {
            // 抛出业务异常,校验模板失败
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                "epm-eb-formplugin"));
        }
        if (MEMBER.equals(formType)) {
            String bizModel = getCellStringByRowAndIndex(bizModelRow, 0);
            String dimension = getCellStringByRowAndIndex(dimensionRow, 0);
            // 业务模型名称,业务模型编码单元格的值异常
            // 授权维度,授权维度编码的值异常
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("bizModel"), bizModel) || !StringUtils
                .equals(dimPermImportUtil.getLocalName("dimension"), dimension)) {
                // 抛出业务异常,校验模板失败
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                    "epm-eb-formplugin"));
            }
            // 获取模板中维度信息
            for (int i = 0; i <= dimensionTempSize; i++) {
                // 维度或编码,数据单元格的维度成员编码,规则异常
                String dimensionNumber = getCellStringByRowAndIndex(titleRow, 3);
                String memberNumber = getCellStringByRowAndIndex(titleRow, 5);
                if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber) || !StringUtils
                    .equals(dimPermImportUtil.getLocalName("membOrPropNumber"), memberNumber)) {
                    // 维度或者编码的值异常
                    throw new KDBizException(
                        ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                            "epm-eb-formplugin"));
                }
            }
            // Permission headers start at column 7 for one dimension and at 7+(n-1)*4 for n
            // dimensions, so n = 2 puts include, read, write and give in columns 11 to 14.
            String include =
                getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 7 : 7 + (dimensionTempSize - 1) * 4);
            String read =
                getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 8 : 8 + (dimensionTempSize - 1) * 4);
            String write =
                getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 9 : 9 + (dimensionTempSize - 1) * 4);
            String give =
                getCellStringByRowAndIndex(titleRow, dimensionTempSize == 0 ? 10 : 10 + (dimensionTempSize - 1) * 4);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("include"), include) || !StringUtils
                .equals(DimMembPermType.READ.getName(), read) || !StringUtils.equals(DimMembPermType.WRITE.getName(), write)
                || !StringUtils.equals(DimMembPermType.GIVE.getName(), give)) {
                // 抛出权限列的异常
                throw new KDBizException(
                    ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin"));
            }
        } else if (MANAGE.equals(formType)) {
            // The management template has one permission column, the manage flag in column 7.
            String manage = getCellStringByRowAndIndex(titleRow, 7);
            if (!StringUtils.equals(DimMembPermType.MANAGER.getName(), manage)) {
                // 管理权列异常
                throw new KDBizException(
                    ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin"));
            }
            String dimensionNumber = getCellStringByRowAndIndex(titleRow, 3);
            String membOrPropNumber = getCellStringByRowAndIndex(titleRow, 5);
            if (!StringUtils.equals(dimPermImportUtil.getLocalName("dimensionNumber"), dimensionNumber) || !StringUtils
                .equals(dimPermImportUtil.getLocalName("membOrPropNumber"), membOrPropNumber)) {
                // 维度或者编码的值异常
                throw new KDBizException(
                    ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                        "epm-eb-formplugin"));
            }
        }
        // 读取用户列信息
        String userType = getCellStringByRowAndIndex(titleRow, 0);
        String userNumber = getCellStringByRowAndIndex(titleRow, 1);
        if (!StringUtils.equals(dimPermImportUtil.getLocalName("userType"), userType) || !StringUtils
            .equals(dimPermImportUtil.getLocalName("userNumber"), userNumber)) {
            // 用户类型和用户编码的值异常
            // 抛出异常,校验模板失败,请下载正确格式的模板。
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37",
                "epm-eb-formplugin"));
        }
    }

    /**
     * 根据行和列号,获取单元格信息
     */
    private String getCellStringByRowAndIndex(XSSFRow xssfRow, int index) {
        // Reads the cell at the given column as a string through the import helper, so a cell that
        // is not there can be handled like a blank one.
        XSSFCell cell = fileImportUtils.getCell(xssfRow, index);
        return fileImportUtils.getCellStringValue(cell);
    }

    private boolean validBaseInfo(XSSFSheet sheetAt) {
        // 1 校验体系
        validModel(sheetAt);
        String formType = getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            if (errorMap.isEmpty()) {
                // The business model row is checked only for BGMD models; other models use the
                // caller's business model id, or 0 when none was passed.
                String isBGMDModel = getPageCache().get("isBGMDModel");
                // 2 校验业务模型
                if (Boolean.parseBoolean(isBGMDModel)) {
                    validBizModel(sheetAt);
                }
            }
            // 3 校验维度是否存在
            if (errorMap.isEmpty()) {
                validDimension(sheetAt);
            }
        }
        // Success means no errors at all; the only errors possible at this point belong to the
        // model, business model and dimension rows.
        return errorMap.isEmpty();
    }

    private void validDimension(XSSFSheet sheetAt) {
        // 0 when no business model is known; it only chooses between the "not in business model"
        // and "not in model" messages below.
        long bizModel = getBizModel();
        // 维度信息固定在第三行
        XSSFRow row = fileImportUtils.getRow(sheetAt, 2);
        XSSFCell dimensionCell = fileImportUtils.getCell(row, 1);
        String dimensionNumber = fileImportUtils.getCellStringValue(dimensionCell);
        // Cached even when empty, before the combination check.
        getPageCache().put("dimensionNumber", dimensionNumber);
        if (StringUtils.isEmpty(dimensionNumber)) {
            // 维度不存在,统一错误
            String errorMsg = ResManager.loadKDString("授权维度编码为空或者不存在", "DimMembPermImportPlugin_54",
                "epm-eb-formplugin");
            putErrorMsg(row, errorMsg);
        } else {
            String isBGMDModel = getPageCache().get("isBGMDModel");
            // 查看是不是分隔符,如果是的话就认为是组合维度
            isDimensionGroup = dimensionNumber.contains(DIMENSION_SPLIT);
            if (isDimensionGroup) {
                List<String> list = Arrays.asList(dimensionNumber.split(DIMENSION_SPLIT));
                List<String> dimGroups = new ArrayList<>(list.size());
                // Keeps the listed dimensions in the model's own order and drops unknown ones. A
                // repeated number such as "Entity#Entity" also leaves fewer matches than listed
                // and is reported as a missing combination.
                modelCacheHelper.getDimensionList().forEach(dimension -> {
                    if (list.contains(dimension.getNumber())) {
                        dimGroups.add(dimension.getNumber());
                    }
                });
                if (dimGroups.size() != list.size()) {
                    String errorMsg = ResManager.loadResFormat("授权维度组合%1在体系中不存在。", "DimMembPermImportPlugin_61",
                        "epm-eb-formplugin", new Object[]{dimensionNumber});
                    putErrorMsg(row, errorMsg);
                    return;
                }
                // 查看是不是进行的控制维度组合配置
                boolean contains = false;
                // The combination must equal a configured permission-control group exactly. Both
                // sides are joined with '#' and compared, so "Account#Entity" in the file matches
                // a group [Entity, Account] when Entity comes first in the model.
                List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(getModelId(), getBizModel());
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    List<String> dimNums = permDimGroup.getDimNums();
                    if (StringUtils.equals(String.join(DIMENSION_SPLIT, dimGroups), String.join(DIMENSION_SPLIT, dimNums)) && dimNums.size()
                        == dimGroups.size()) {
                        contains = true;
                        // These two fields set the column offsets and key order for every later
                        // row check and validator.
                        dimPermGroupNumber = String.join(DIMENSION_SPLIT, dimGroups);
                        dimPermGroupSize = dimGroups.size();
                        break;
                    }
                }
                if (!contains) {
                    // 组合维度不在体系中
                    String errorMsg = ResManager.loadResFormat("授权维度组合%1在体系中不存在。", "DimMembPermImportPlugin_61",
                        "epm-eb-formplugin", new Object[]{dimensionNumber});
                    putErrorMsg(row, errorMsg);
                    return;
                }
                // 查看改组合中有无科目维度,如果有的话就将科目维度的成员提前缓存起来
                boolean present = list.stream().anyMatch(s -> SysDimensionEnum.Account.getNumber().equals(s));
                if (present) {
                    initAccountMemberMap();
                }
                return;
            }
            // 按业务模型或体系查询维度
            String[] split = dimensionNumber.split(",");
            QFilter qFilter;
            // BGMD models limit valid dimensions to those of the business model's datasets; other
            // models allow any dimension of the model.
            if (Boolean.parseBoolean(isBGMDModel)) {
                DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
                List<kd.epm.eb.common.model.Dimension> dimensionList = instance.listDimensionBybizmodelId(bizModel);
                List<Long> ids = dimensionList.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toList());
                qFilter = new QFilter("id", "in", ids);
            } else {
                qFilter = new QFilter("model", "=", getModelId());
            }
            List<DynamicObject> collect =
                Arrays.stream(BusinessDataServiceHelper.load("epm_dimension", "number,id", qFilter.toArray()))
                    .collect(Collectors.toList());

            for (String s : split) {
                Optional<DynamicObject> first =
                    collect.stream().filter(dynamicObject -> s.equals(dynamicObject.getString("number"))).findFirst();
                // Empty parts, for example from "Entity,,Account", are ignored rather than
                // reported.
                if (StringUtils.isNotEmpty(s)) {
                    // 授权维度%1不在对应业务模型内
                    if (!first.isPresent()) {
                        String errorMsg;
                        if (bizModel != 0L) {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应业务模型内",
                                "DimMembPermImportPlugin_8", "epm-eb-formplugin", new Object[]{s});
                        } else {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系内",
                                "DimMembPermImportPlugin_9", "epm-eb-formplugin", new Object[]{s});
                        }
                        putErrorMsg(row, errorMsg);
                    } else {
                        // 校验是否只能填入体系下的授权维度,而不是所有维度
                        List<String> dimensions =
                            DimMembPermUtil.getPermControlDim(getModelId()).stream().map(BaseCache::getNumber)
                                .collect(Collectors.toList());
                        // 维度s不在对应体系的授权维度中，请检查
                        if (!dimensions.contains(s)) {
                            String errorMsg =
                                ResManager.loadResFormat("授权维度%1不在对应体系的授权维度中",
                                    "DimMembPermImportPlugin_26", "epm-eb-formplugin", new Object[]{s});
                            putErrorMsg(row, errorMsg);
                        }
                    }
                }
            }
            if (errorMap.isEmpty()) {
                // Only stored when every listed dimension passed. validMustInput later requires
                // each row's dimension to appear in this string and fails every member row when it
                // is missing.
                getPageCache().put("dimPermNumber", dimensionNumber);
                // 查看改组合中有无科目维度,如果有的话就将科目维度的成员提前缓存起来
                boolean present = Arrays.stream(split).anyMatch(s -> SysDimensionEnum.Account.getNumber().equals(s));
                if (present) {
                    initAccountMemberMap();
                }
            }

        }
    }

    private void validBizModel(XSSFSheet sheetAt) {
        // 根据体系校验业务模型
        Long modelId = getModelId();
        // Row 1, column 1 holds the business model number; it must belong to the model validModel
        // just resolved.
        XSSFRow row = fileImportUtils.getRow(sheetAt, 1);
        XSSFCell bizModelCell = fileImportUtils.getCell(row, 1);
        String bizModelNumber = fileImportUtils.getCellStringValue(bizModelCell);
        getPageCache().put("bizModelNumber", bizModelNumber);
        if (StringUtils.isEmpty(bizModelNumber)) {
            // 业务模型不存在
            String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53",
                "epm-eb-formplugin");
            putErrorMsg(row, errorMsg);
        } else {
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter number = new QFilter("number", "=", bizModelNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", new QFilter[] {qFilter, number});
            if (dynamicObject == null) {
                String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53",
                    "epm-eb-formplugin");
                putErrorMsg(row, errorMsg);
            } else {
                // Replaces the caller's business model with the one named in the file, so records
                // and view lookups use the file's business model.
                getPageCache().put("bizModel", dynamicObject.getString("id"));
            }
        }
    }

    private void validModel(XSSFSheet sheetAt) {
        // 获取体系名称,缓存起来
        XSSFRow row = fileImportUtils.getRow(sheetAt, 0);
        XSSFCell modelCell = fileImportUtils.getCell(row, 1);
        String number = fileImportUtils.getCellStringValue(modelCell);
        getPageCache().put("modelNumber", number);
        if (StringUtils.isEmpty(number)) {
            // 体系不存在,统一错误
            String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7",
                "epm-eb-formplugin");
            putErrorMsg(row, errorMsg);
        } else {
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache("epm_model", new QFilter[]{new QFilter("shownumber", "=", number)});
            String formType = getPageCache().get("formType");
            // Management imports need the user to be a manager of the model; member imports accept
            // any model the user may operate on.
            boolean onlyManager = StringUtils.equals(MANAGE, formType);
            if (dynamicObject != null) {
                // 获取当前用户所在用户拥有权限的体系
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), onlyManager);
                if (!modelIds.contains(dynamicObject.getLong("id"))) {
                    // 当前用户没有%1体系的操作权限
                    String errorMsg = ResManager.loadResFormat("当前用户没有%1体系的操作权限",
                        "DimMembPermImportPlugin_23", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(row, errorMsg);
                } else {
                    // Caches the resolved id and creates the model and property caches and the
                    // BGMD flag that every later step reads.
                    getPageCache().put("model", dynamicObject.getString("id"));
                    // 缓存模型缓存器和属性缓存器
                    modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                    propCache = MemberPropCacheService.getOrCreate(dynamicObject.getLong("id"));
                    boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                    getPageCache().put("isBGMDModel", String.valueOf(isBGMDModel));
                }
            } else {
                String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7",
                    "epm-eb-formplugin");
                putErrorMsg(row, errorMsg);
            }
        }
    }

    private void putErrorMsg(XSSFRow row, String errorMsg) {
        // Messages are grouped per row number in a set, so the same message added twice for one
        // row is shown once.
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }

    private void downloadErrorFile(InputStream inputStream) {
        // The error file name follows formType; an unknown formType leaves the name empty.
        String formType = getPageCache().get("formType");
        String fileName = "";
        if (MANAGE.equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导入报错信息.xlsx", "DimMembPermImportPlugin_24",
                "epm-eb-formplugin");
        } else if (MEMBER.equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导入报错信息.xlsx", "DimMembPermImportPlugin_25",
                "epm-eb-formplugin");
        }

        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
        // The stream is closed after it has been stored in the temp-file cache. A close failure is
        // raised as a system error because the file has already been offered.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // New upload URLs are appended to the stored JSON list, so several files can be queued
        // before confirming; each event entry is a map with a "url" field.
        String file_url = getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>)SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String)((Map<String, Object>)url).get("url"));
        }
        // An upload event with no URLs leaves the cache unchanged, so an absent list still means
        // nothing was uploaded.
        if (urls.size() > 0) {
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = getPageCache().get("file_url");
        if (file_url != null) {
            // Removes the URLs of deleted attachments and writes the list back, possibly empty,
            // which click then reports as nothing uploaded.
            List<String> urls = (List<String>)SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String)((Map<String, Object>)object).get("url");
                urls.remove(url);
            }
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Finds the last row with content, so trailing rows that are formatted but empty do not
     * produce a "required field missing" error each.
     */
    private int getRealRowNum(XSSFSheet sheet) {
        // 从下往上找第一个非空的数据行,数据行从第6行开始
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum = 0;
        String formType = getPageCache().get("formType");
        int endValidIndex = 0;
        // Only columns up to the last permission column count: 0 to 10 for one dimension, 0 to
        // 6+4n for n combined dimensions (0 to 14 for n = 2), and 0 to 7 for management.
        if (MEMBER.equals(formType)) {
            // 组合维度时为6+4*维度个数,单维度的话就是10
            XSSFRow dimensionRow = fileImportUtils.getRow(sheet, 2);
            XSSFCell dimensionNumberCell = fileImportUtils.getCell(dimensionRow, 1);
            String cellStringValue = fileImportUtils.getCellStringValue(dimensionNumberCell);
            if (StringUtils.isNotEmpty(cellStringValue) && cellStringValue.contains(DIMENSION_SPLIT)) {
                String[] split = cellStringValue.split(DIMENSION_SPLIT);
                endValidIndex = 6 + 4 * split.length;
            } else {
                endValidIndex = 10;
            }
        } else if (MANAGE.equals(formType)) {
            endValidIndex = 7;
        }
        // Scans from the bottom up and stops at row 5, the first data row. Returns 0 when no data
        // row has content, which makes the caller's loop from row 5 run zero times.
        for (int i = lastRowNum; i > 4; i--) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                boolean isEmpty = true;
                for (int j = 0; j <= endValidIndex; j++) {
                    XSSFCell cell = fileImportUtils.getCell(row, j);
                    String cellStringValue = fileImportUtils.getCellStringValue(cell);
                    if (StringUtils.isNotEmpty(cellStringValue)) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    realLastRowNum = i;
                    break;
                }
            }
        }
        return realLastRowNum;
    }

    private Map<String, List<XSSFRow>> resolveSheetByDimension(XSSFWorkbook sheets) {
        // 默认是一个sheet
        XSSFSheet sheet = sheets.getSheetAt(0);
        Map<String, List<XSSFRow>> map = new LinkedHashMap<>(16);
        // Computed before the user cache is loaded; both only depend on the workbook and the
        // database, not on each other.
        int realRowNum = getRealRowNum(sheet);
        // 缓存用户
        cacheUserAndGroup();
        // 获取当前用户信息
        String currentUser = getPageCache().get("currentUser");
        String totalUser = getPageCache().get("totalUser");
        String totalGroup = getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>)SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>)SerializationUtils.deSerializeFromBase64(totalUser);
        }
        // User and group ids are compared against the same set of model managers; a matching row
        // is skipped without an error because the managers are excluded from permission records.
        Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(getModelId(), true, true);
        String formType = getPageCache().get("formType");
        if (MANAGE.equals(formType)) {
            // A comma-joined list of all model dimension numbers; validMustInput checks management
            // rows against it with a substring test.
            String[] dimensionNums = modelCacheHelper.getDimensionNums();
            getPageCache().put("modelDimension", StringUtils.join(dimensionNums, ","));
        }
        for (int i = 5; i <= realRowNum; i++) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                // 判断电子表格必填项是否都有值
                if (!validMustInput(row)) {
                    continue;
                }
                Cell dimensionCell = fileImportUtils.getCell(row, 3);
                Cell numberCell = fileImportUtils.getCell(row, 1);
                Cell typeCell = fileImportUtils.getCell(row, 0);
                String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                // 如果是组合维度的话,就以组合维度作为key,保持一致
                if (isDimensionGroup) {
                    dimension = dimPermGroupNumber;
                }
                String number = fileImportUtils.getCellStringValue(numberCell);
                String type = fileImportUtils.getCellStringValue(typeCell);
                String userNumber = type + ":" + number;
                // 根据当前用户的Number和类型,排除当前用户
                if (StringUtils.equals(userNumber, currentUser)) {
                    String errorMsg = ResManager.loadResFormat("用户%1与执行引入用户相同", "DimMembPermImportPlugin_21",
                        "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(row, errorMsg);
                } else {
                    boolean needRemove = false;
                    Long currentUserOrGroupId = 0L;
                    if (StringUtils.equals(dimPermImportUtil.getLocalName("user"), type)) {
                        currentUserOrGroupId = userMap.get(number);
                        // Numbers not found in the loaded user or group maps are reported as
                        // missing; validPermByDimension relies on this to always find an id for
                        // the rows that remain.
                        if (IDUtils.isNull(currentUserOrGroupId)) {
                            // 不存在该用户
                            needRemove = true;
                        } else if (managersByModel.contains(currentUserOrGroupId)) {
                            // 是管理员跳过不处理
                            continue;
                        }
                    } else if (StringUtils.equals(dimPermImportUtil.getLocalName("userGroup"), type)) {
                        currentUserOrGroupId = groupMap.get(number);
                        if (IDUtils.isNull(currentUserOrGroupId)) {
                            // 不存在该用户组
                            needRemove = true;
                        } else if (managersByModel.contains(currentUserOrGroupId)) {
                            // 是管理员跳过不处理
                            continue;
                        }
                    }
                    if (needRemove) {
                        // 用户不存在
                        String errorMsg = ResManager.loadResFormat("%1%2为空或者不存在",
                            "DimMembPermImportPlugin_22", "epm-eb-formplugin", new Object[]{type, number});
                        putErrorMsg(row, errorMsg);
                    } else {
                        List<XSSFRow> xssfRows;
                        // Rows are grouped by dimension key in order of first appearance; the
                        // LinkedHashMap keeps that order for the reverse walk in
                        // validPermByDimension.
                        if (map.containsKey(dimension)) {
                            xssfRows = map.get(dimension);
                        } else {
                            xssfRows = new ArrayList<>(10);
                        }
                        xssfRows.add(row);
                        map.put(dimension, xssfRows);
                    }
                }
            }
        }
        return map;
    }

    private void cacheUserAndGroup() {
        // Loads every user and every user group, not only those in the file, and keeps both
        // number-to-id maps Base64-serialised in the page cache for the later steps.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[]{}, null);

        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id", new QFilter[]{}, null);
        while (groupDataSet.hasNext()) {
            Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        // Stored in the page cache rather than in fields, so every method that needs them
        // deserialises its own copy.
        getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
        getPageCache().put("totalGroup", SerializationUtils.serializeToBase64(groupMap));
    }

    private boolean validMustInput(XSSFRow row) {
        // Every failing check records its own message and clears the flag, so one row can get
        // several messages at once. Only the repeated-dimension case stops the dimension loop
        // early.
        boolean needResolve = true;
        // 获取用户类型
        XSSFCell typeCell = fileImportUtils.getCell(row, 0);
        String stringCellValue = fileImportUtils.getCellStringValue(typeCell);
        // The type must equal one of the two localized labels exactly; values such as "User" in
        // another language fail here.
        if (!dimPermImportUtil.getLocalName("user").equals(stringCellValue) && !dimPermImportUtil.getLocalName("userGroup")
            .equals(stringCellValue)) {
            needResolve = false;
            // 用户类型为空或不正确
            String errorMsg = ResManager.loadResFormat("用户类型为空或者不正确", "DimMembPermImportPlugin_11",
                "epm-eb-formplugin", new Object[]{});
            putErrorMsg(row, errorMsg);
        }
        // 获取用户编码
        XSSFCell userNumberCell = fileImportUtils.getCell(row, 1);
        String userNumber = fileImportUtils.getCellStringValue(userNumberCell);
        if (StringUtils.isEmpty(userNumber)) {
            needResolve = false;
            // 用户类型编码为空或者不存在
            String errorMsg = ResManager.loadResFormat("用户类型编码为空或者不存在", "DimMembPermImportPlugin_12",
                "epm-eb-formplugin", new Object[]{});
            putErrorMsg(row, errorMsg);
        }
        if (isDimensionGroup) {
            if (StringUtils.isNotEmpty(dimPermGroupNumber)) {
                String[] split = dimPermGroupNumber.split(DIMENSION_SPLIT);
                // In combination mode, block i has its dimension number in column 3+4i and its
                // member in 5+4i, after the user columns 0 to 2.
                int validIndex = 3;
                Set<String> dimensionNumberSet = new HashSet<>(split.length);
                for (int i = 0; i < split.length; i++) {
                    // 拿到这个维度,校验是否为空,是不是包含在授权维度列下
                    XSSFCell dimensionCell = fileImportUtils.getCell(row, validIndex + i * 4);
                    String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                    // The dimension only has to occur as a substring of the group string, and a
                    // dimension repeated within the row is reported once by the set check below.
                    if (StringUtils.isEmpty(dimension) || !dimPermGroupNumber.contains(dimension)) {
                        needResolve = false;
                        // 维度为空或者不在授权维度列下
                        String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度组合内", "DimMembPermImportPlugin_58",
                            "epm-eb-formplugin", new Object[]{dimension});
                        putErrorMsg(row, errorMsg);
                    } else {
                        if (!dimensionNumberSet.add(dimension)) {
                            needResolve = false;
                            // 维度%1存在重复数据
                            String errorMsg = ResManager.loadResFormat("维度%1存在重复数据", "DimMembPermImportPlugin_59",
                                "epm-eb-formplugin", new Object[]{dimension});
                            putErrorMsg(row, errorMsg);
                            break;
                        }
                    }
                    XSSFCell memberCell = fileImportUtils.getCell(row, validIndex + 2 + i * 4);
                    String member = fileImportUtils.getCellStringValue(memberCell);
                    if (StringUtils.isEmpty(member)) {
                        needResolve = false;
                        // 维度%1的维度成员编码/属性编码为空或者不存在
                        String errorMsg = ResManager.loadResFormat("维度%1的维度成员编码/属性编码为空或者不存在",
                            "DimMembPermImportPlugin_77", "epm-eb-formplugin", new Object[]{dimension});
                        putErrorMsg(row, errorMsg);
                    }
                }
                // The four permission cells follow the last block; with two dimensions they are
                // columns 11 to 14. At least one must be non-blank.
                XSSFCell includeCell = fileImportUtils.getCell(row, validIndex + split.length * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 1);
                XSSFCell writeCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 2);
                XSSFCell giveCell = fileImportUtils.getCell(row, validIndex + split.length * 4 + 3);
                String include = fileImportUtils.getCellStringValue(includeCell);
                String read = fileImportUtils.getCellStringValue(readCell);
                String write = fileImportUtils.getCellStringValue(writeCell);
                String give = fileImportUtils.getCellStringValue(giveCell);
                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    // 授权维度组合的权限项都为空
                    String errorMsg = ResManager.loadResFormat("授权维度组合的权限项都为空",
                        "DimMembPermImportPlugin_60", "epm-eb-formplugin", new Object[]{});
                    putErrorMsg(row, errorMsg);
                }
                // If isDimensionGroup is set but no group number was stored, control skips this
                // block and only the user checks decide the result.
                return needResolve;
            }
        } else {
            XSSFCell dimensionCell = fileImportUtils.getCell(row, 3);
            String dimension = fileImportUtils.getCellStringValue(dimensionCell);
            XSSFCell memberCell = fileImportUtils.getCell(row, 5);
            String member = fileImportUtils.getCellStringValue(memberCell);
            if (StringUtils.isEmpty(member)) {
                // 维度成员编码为空或者不存在
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度成员编码为空或者不存在", "DimMembPermImportPlugin_14",
                    "epm-eb-formplugin", new Object[]{dimension});
                putErrorMsg(row, errorMsg);
            }
            String formType = getPageCache().get("formType");
            if (MEMBER.equals(formType)) {
                // Member rows must use a dimension from the list validDimension accepted; when
                // that list was never stored, every member row fails here.
                String dimensions = getDimPermNumber();
                if (StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(dimension) || !dimensions.contains(dimension)) {
                    // 维度为空或者不在授权维度内
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度内", "DimMembPermImportPlugin_13",
                        "epm-eb-formplugin", new Object[]{dimension});
                    putErrorMsg(row, errorMsg);
                }
                XSSFCell includeCell = fileImportUtils.getCell(row, 7);
                XSSFCell readCell = fileImportUtils.getCell(row, 8);
                XSSFCell writeCell = fileImportUtils.getCell(row, 9);
                XSSFCell giveCell = fileImportUtils.getCell(row, 10);
                String include = fileImportUtils.getCellStringValue(includeCell);
                String read = fileImportUtils.getCellStringValue(readCell);
                String write = fileImportUtils.getCellStringValue(writeCell);
                String give = fileImportUtils.getCellStringValue(giveCell);
                // A row that sets none of include, read, write or give has nothing to import and
                // is rejected.
                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    // 维度成员编码%1的权限项都为空
                    String errorMsg =
                        ResManager.loadResFormat("维度成员编码%1的权限项都为空", "DimMembPermImportPlugin_16",
                            "epm-eb-formplugin", new Object[]{member});
                    putErrorMsg(row, errorMsg);
                }
            } else if (MANAGE.equals(formType)) {
                // Management rows may name any dimension of the model, taken from the list cached
                // by resolveSheetByDimension.
                String modelDimension = getPageCache().get("modelDimension");
                if (StringUtils.isEmpty(modelDimension) || StringUtils.isEmpty(dimension) || !modelDimension.contains(dimension)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度%1为空或者不在对应体系内", "DimMembPermImportPlugin_55",
                        "epm-eb-formplugin", new Object[]{dimension});
                    putErrorMsg(row, errorMsg);
                }
                XSSFCell manageCell = fileImportUtils.getCell(row, 7);
                String manage = fileImportUtils.getCellStringValue(manageCell);
                // The manage cell only has to be non-empty here; doValidManagePerm later requires
                // it to read as Y.
                if (StringUtils.isEmpty(manage)) {
                    needResolve = false;
                    String errorMsg =
                        ResManager.loadResFormat("维度成员编码/属性编码%1的管理权权限项为空",
                            "DimMembPermImportPlugin_43", "epm-eb-formplugin", new Object[]{member});
                    putErrorMsg(row, errorMsg);
                }
            }
        }
        return needResolve;
    }

    private void ValidManagePerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
        List<DimMembPermRecord> permList) {
        // First pass over one user's management rows: drops rows with unknown members and indexes
        // rows granting manage permission by member level, so the second pass can look for related
        // members among them.
        Iterator<Map.Entry<String, XSSFRow>> iterator = rowMap.entrySet().iterator();
        Map<String, Set<String>> memberNumberMapSort = new TreeMap<>(String::compareTo);
        // 缓存成员
        Map<String, Member> allRowMemberData = new HashMap<>(rowMap.size());
        String currentDimension = getPageCache().get("currentDimension");
        while (iterator.hasNext()) {
            Map.Entry<String, XSSFRow> next = iterator.next();
            XSSFRow row = next.getValue();
            XSSFCell manageCell = fileImportUtils.getCell(row, 7);
            String permStr = getStringCellValue(manageCell);
            XSSFCell memberCell = fileImportUtils.getCell(row, 5);
            String membOrProp = fileImportUtils.getCellStringValue(memberCell);
            // 如果是属性成员的话,就跳过,不做校验
            if (membOrProp.contains("!")) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(currentDimension);
            Member member = dimension.getMember(membOrProp);
            // 如果是~._inv结尾的基本就不用在校验了
            if (membOrProp.endsWith("._inv") || member == null || member.isAnalyzeMember()) {
                // 维度成员%1为空或者不存在
                String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76",
                    "epm-eb-formplugin", new Object[]{membOrProp});
                putErrorMsg(row, errorMsg);
                iterator.remove();
                continue;
            }
            // 如果这一行有值
            if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr)) {
                // Only a Y cell counts here, because getStringCellValue maps Y to "true" and N to
                // "false".
                boolean perm = BooleanUtils.isTrue(Boolean.parseBoolean(permStr));
                if (perm) {
                    // 将数据按照层级排好,如果有重复的成员和上下级的就放一起
                    Set<String> strings = memberNumberMapSort.computeIfAbsent(String.valueOf(member.getLevel()), v -> new HashSet<>(16));
                    strings.add(next.getKey());
                    // 缓存成员
                    allRowMemberData.put(membOrProp + "!1", member);
                }

            }
        }
        doValidManagePerm(rowMap, permRecordMap, permList, memberNumberMapSort, allRowMemberData);
    }

    /**
     * 校验维度成员的管理权的正确性
     */
    private void doValidManagePerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
        List<DimMembPermRecord> permList, Map<String, Set<String>> memberNumberMapSort, Map<String, Member> allRowMemberData) {
        // Column 7 holds the manage flag in the management layout.
        int index = 7;
        IPageCache pageCache = getPageCache();
        // 获取当前维度
        String currentDimension = pageCache.get("currentDimension");
        // 获取当前用户
        String userIdStr = getPageCache().get("userId");
        // userId was put into the page cache by validPermByDimension just before this user's rows
        // were passed in.
        long userId = Long.parseLong(userIdStr);
        Dimension dimension = modelCacheHelper.getDimension(currentDimension);
        // An unknown dimension fails every remaining row of this user and nothing is recorded.
        if (dimension == null) {
            // 维度 为空或者不存在
            String errorMsg = ResManager.loadResFormat("维度%1为空或者不存在", "DimMembPermImportPlugin_36",
                "epm-eb-formplugin", new Object[]{currentDimension});
            for (XSSFRow row : rowMap.values()) {
                putErrorMsg(row, errorMsg);
            }
            return;
        }
        // 如果用户与需要引入的数据结果没有冲突.将这些记录保存下来,后续保存到数据库中
        DimMembPermRecord mainPermRecord = null;
        if (permRecordMap != null) {
            // The user's existing manager record, if any; new detail rows are added to it and
            // matching ones are merged into it.
            mainPermRecord = permRecordMap.get(userId);
        }
        List<Dimension> dimensionList = Lists.newArrayList(modelCacheHelper.getDimension(currentDimension));
        // Maps member keys of the existing record to its detail arrays, so a file row for a member
        // that already has a detail updates it instead of adding a second one.
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord);
        // 缓存从数据库查询到的数据,用来判断文件中的数据与数据库是否有冲突
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap =
            dimPermImportUtil.getRefPermMap(mainPermRecord, MANAGE, dimensionList, propCache, null, accountIdMemberMap);
        // 数据库权限中已存在的成员
        Map<String, Member> dataMemberMap = getDataMember(permRecordMap, userId, dimensionList);
        Long modifierId = UserUtils.getUserId();
        // New details get sequence numbers after those already in the record; each saved row
        // increments it.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            XSSFRow row = entry.getValue();
            String rowKey = entry.getKey();
            // 如果已经校验过,不用在进行校验了
            if (errorKeySet.contains(rowKey)) {
                continue;
            }
            XSSFCell numberCell = fileImportUtils.getCell(row, 5);
            String number = fileImportUtils.getCellStringValue(numberCell);
            boolean isProp = number.contains("!");
            boolean perm;
            String memberStr;
            // 如果是属性的话就取属性id即可
            if (isProp) {
                CustomPropertyValue propertyValue = propCache.getPropertyValue(currentDimension + "!" + number);
                // 属性的属性id不存在
                if (propertyValue != null) {
                    // 如果是科目维度的话报错.
                    if (SysDimensionEnum.Account.getNumber().equals(currentDimension)) {
                        // 维度%1不允许引入属性成员
                        String errorMsg = ResManager.loadResFormat("维度%1不允许引入属性成员", "DimMembPermImportPlugin_74",
                            "epm-eb-formplugin", new Object[]{currentDimension});
                        putErrorMsg(row, errorMsg);
                        continue;
                    }
                    XSSFCell permCell = fileImportUtils.getCell(row, index);
                    String permStr = getStringCellValue(permCell);
                    // 管理权需为"是"
                    if (!StringUtils.isNotEmpty(permStr) || StringUtils.equals(OTHER, permStr)
                        || !Boolean.parseBoolean(permStr)) {
                        // 弹出提示成员%1的%2权限设置有误，已跳过对应权限项
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                            "DimMembPermImportPlugin_15", "epm-eb-formplugin",
                            new Object[]{number, DimMembPermType.MANAGER.getName()});
                        putErrorMsg(row, errorMsg);
                        continue;
                    }
                    perm = Boolean.parseBoolean(permStr);
                    // Property details are keyed by property id plus the property category index,
                    // matching the keys of existing details.
                    memberStr = propCache.getPropertyValue(currentDimension + "!" + number).getId() + "!"
                        + RangeF7PropertyCataEnum.Property.getIndex();
                } else {
                    // 属性成员%1为空或者不存在
                    String errorMsg =
                        ResManager.loadResFormat("属性成员%1为空或者不存在", "DimMembPermImportPlugin_62",
                            "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(row, errorMsg);
                    continue;
                }
            } else {
                Member member = modelCacheHelper.getDimension(currentDimension).getMember(number);
                // Rechecked here because the first pass only checked member rows and used the
                // dimension taken from the page cache.
                if (member == null || member.isAnalyzeMember()) {
                    // 维度成员%1为空或者不存在
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76",
                        "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                memberStr = member.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                XSSFCell permCell = fileImportUtils.getCell(row, index);
                String permStr = getStringCellValue(permCell);
                // 管理权需为"是"
                if (!StringUtils.isNotEmpty(permStr) || StringUtils.equals(OTHER, permStr)
                    || !Boolean.parseBoolean(permStr)) {
                    // 弹出提示成员%1的%2权限设置有误，已跳过对应权限项
                    String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                        "DimMembPermImportPlugin_15", "epm-eb-formplugin",
                        new Object[]{number, DimMembPermType.MANAGER.getName()});
                    putErrorMsg(row, errorMsg);
                    continue;
                }
                perm = Boolean.parseBoolean(permStr);

                // A member may not get management permission if an ancestor or descendant also has
                // it, either in this file or in the stored record; each such member is listed in
                // the message.
                if (perm) {
                    // 校验上下级成员是否重复分配了管理权
                    Set<String> repeatPermKeys =
                        validManageRepeatPerm(member, allRowMemberData, dataPermMap, dataMemberMap, memberNumberMapSort);
                    if (CollectionUtils.isNotEmpty(repeatPermKeys)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String repeatPermKey : repeatPermKeys) {
                            // 重复权限,解析成编码,返回信息
                            perm = false;
                            if (StringUtils.isNotEmpty(repeatPermKey)) {
                                // Strips the "!1" suffix so the message shows plain member
                                // numbers, joined with the enumeration comma that the next lines
                                // cut off.
                                stringBuilder.append(repeatPermKey.replace("!1", "")).append("、");
                            }
                        }
                        // 当前维度成员与[]维度成员权限设置一致，且成员间存在上下级关系，请检查。
                        String errorMsg = ResManager.loadResFormat(
                            "当前维度成员与" + "维度成员%1" + "权限设置一致且成员间存在上下级关系，请检查。", "DimMembPermImportPlugin_71",
                            "epm-eb-formplugin", new Object[]{stringBuilder.substring(0, stringBuilder.length() - 1)});
                        putErrorMsg(row, errorMsg);
                    }
                }
            }
            // 如果有管理权
            if (perm) {
                // membOrPropId!成员/属性,拼接数据
                DimMembPermDetailRecord[] permDetailRecords = null;
                String[] split = memberStr.split("!");
                long entryId = GlobalIdUtil.genGlobalLongId();
                // Without an existing record a new one is created for this user with business
                // model 0, the MANAGER group and the dimension short number wrapped in '!'; later
                // rows of the same user reuse it through mainPermRecord.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    // 如果主表为空就新建个主表
                    String bar = "!" + dimension.getShortNumber() + "!";
                    mainPermRecord = new DimMembPermRecord(mainId, getModelId(), bar, userId, 0L, PermGroupEnum.MANAGER, modifierId,
                        new Timestamp(TimeServiceHelper.now().getTime()));
                    permDetailRecords = new DimMembPermDetailRecord[1];
                    byte divNum = DimMembPermType.MANAGER.getDivNum();
                    permDetailRecords[0] =
                        new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(split[0]), divNum, seq, !isProp, 0);
                } else {
                    permDetailRecords = refDetailRecordMap.get(memberStr);
                    // 如果是一条新的数据就创建一个
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[1];
                        byte divNum = DimMembPermType.MANAGER.getDivNum();
                        permDetailRecords[0] =
                            new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(split[0]), divNum, seq, !isProp,
                                0);
                    } else {
                        byte permVal = permDetailRecords[0].getPermVal();
                        // 已有记录则合并管理权
                        permDetailRecords[0].setPermVal((byte)(permVal | DimMembPermType.MANAGER.getDivNum()));
                    }
                }
                insertFlag = true;
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Details are stored by their sequence number; an existing detail keeps its own
                // seq, so re-putting it replaces the same entry.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }
        // 如果主表不为空的话,那就将主表存入保存的集合内
        if (mainPermRecord != null && insertFlag) {
            permList.add(mainPermRecord);
        }
    }

    private Map<String, Member> getDataMember(Map<Long, DimMembPermRecord> permRecordMap, long userId,
        List<Dimension> dimensionList) {
        // Builds number plus "!1" to Member for the member-type details of the user's stored
        // record, resolved in the first dimension of the list; empty when there is no record.
        Map<String, Member> dataMember = new HashMap<>(16);
        if (permRecordMap != null) {
            DimMembPermRecord dimMembPermRecord = permRecordMap.get(userId);
            if (dimMembPermRecord != null) {
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = dimMembPermRecord.getAllDetailRecords();
                for (Map.Entry<Integer, DimMembPermDetailRecord[]> entry : allDetailRecords.entrySet()) {
                    DimMembPermDetailRecord[] value = entry.getValue();
                    // Each detail array's first element says whether the stored entry is a member
                    // or a property; properties are ignored here.
                    if (value.length != 0) {
                        DimMembPermDetailRecord record = value[0];
                        if (record.isMember()) {
                            Member member = dimensionList.get(0).getMember(record.getMemberId());
                            dataMember.put(member.getNumber() + "!1", member);
                        }
                    }
                }
            }
        }
        return dataMember;
    }

    private Set<String> validManageRepeatPerm(Member currentMember, Map<String, Member> allRowMemberData,
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap, Map<String, Member> dataMemberMap,
        Map<String, Set<String>> memberNumberMapSort) {
        // Returns the keys of members that are ancestors or descendants of currentMember, first
        // among file rows that grant manage permission on other levels, then among stored records.
        Set<String> repeatKeys = new HashSet<>(16);
        int level = currentMember.getLevel();
        String longNumber = currentMember.getLongNumber();
        // 对比逻辑:
        // 1.将excel里所有层级的成员都取出来,只和非本级的成员进行对比即可.
        // 2.对比成员是否为当前成员的上级或下级(长编码为前缀,且紧接着的是!字符)
        Set<String> fileDataSet = new HashSet<>(16);
        // Members on the same level cannot be ancestor and descendant of each other, so only other
        // levels are compared.
        for (Map.Entry<String, Set<String>> entry : memberNumberMapSort.entrySet()) {
            // 放入所有不是自己级别的成员
            int key = Integer.parseInt(entry.getKey());
            if (level != key) {
                fileDataSet.addAll(entry.getValue());
            }
        }
        // 将这些成员拿去比较
        for (String numberStr : fileDataSet) {
            Member member = allRowMemberData.get(numberStr);
            String longNumber1 = member.getLongNumber();
            // 不是自己的时候,就看下是不是自己的父级或者是子级
            if (!longNumber.equals(longNumber1) && (longNumber.startsWith(longNumber1) && longNumber.charAt(longNumber1.length()) == '!'
                || longNumber1.startsWith(longNumber) && longNumber1.charAt(longNumber.length()) == '!')) {
                repeatKeys.add(numberStr);
            }
        }
        // 在和数据库的数据对比一下
        Set<String> databaseSet = new HashSet<>(16);
        Map<String, Set<String>> memberSortMap = new TreeMap<>(String::compareTo);
        // From the stored permissions, only the member entries whose manage value is "true" are
        // compared, keyed by level as in the file map.
        Map<String, Map<String, Set<String>>> memberPermMap = dataPermMap.get(MEMBER);
        if (memberPermMap != null && memberPermMap.containsKey("true")) {
            memberSortMap = memberPermMap.get("true");
        }
        for (Map.Entry<String, Set<String>> entry : memberSortMap.entrySet()) {
            // 放入所有不是自己级别的成员
            int key = Integer.parseInt(entry.getKey());
            if (level != key) {
                databaseSet.addAll(entry.getValue());
            }
        }
        // 排除掉所有相同的成员,剩下的就是不在文件中的数据
        databaseSet.removeAll(allRowMemberData.keySet());
        // 将这些成员拿去比较
        if (CollectionUtils.isNotEmpty(databaseSet)) {
            for (String numberStr : databaseSet) {
                Member member = dataMemberMap.get(numberStr);
                String longNumber1 = member.getLongNumber();
                // 不是自己的时候,就看下是不是自己的父级或者是子级
                if (!longNumber.equals(longNumber1) && (longNumber.startsWith(longNumber1) && longNumber.charAt(longNumber1.length()) == '!'
                    || longNumber1.startsWith(longNumber) && longNumber1.charAt(longNumber.length()) == '!')) {
                    repeatKeys.add(numberStr);
                }
            }
        }
        return repeatKeys;
    }

    private void validMemberPerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
        List<DimMembPermRecord> permList) {
        // Set by validPermByDimension; model managers skip the check that the importing user holds
        // the give permission on each imported member.
        String currentUserIsModelManageStr = getPageCache().get("currentUserIsModelManage");
        boolean currentUserIsModelManage = Boolean.parseBoolean(currentUserIsModelManageStr);
        Iterator<Map.Entry<String, XSSFRow>> iterator = rowMap.entrySet().iterator();
        Long userId = UserUtils.getUserId();
        String[] dimensionSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        // 根据维度,获取赋权权限,用来校验当前用户是否拥有该成员的赋权权限
        DimMemberPermChecker currentUserGivePermChecker;
        // The checker answers whether the importing user has give permission on a member or member
        // combination of these dimensions; only rows without properties are checked.
        if (isDimensionGroup) {
            currentUserGivePermChecker = DimMembPermHelper
                .getPermChecker(getModelId(), getBizModel(), Arrays.asList(dimensionSplit), userId, DimMembPermType.GIVE);
        } else {
            currentUserGivePermChecker = DimMembPermHelper
                .getPermChecker(getModelId(), getBizModel(), Lists.newArrayList(getPageCache().get("currentDimension")), userId,
                    DimMembPermType.GIVE);
        }
        // 缓存文件读取到的值
        Map<String, Map<String, Member>> allFileDataMemberMap = new HashMap<>(256);
        Map<String, Set<String>> fileLevelKeyMap = new HashMap<>(256);
        Map<String, Map<String, String>> allFileRowDataMap = new HashMap<>(16);
        Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap = new HashMap<>(16);

        // 获取之前的用户拥有的权限
        String userIdStr = getPageCache().get("userId");
        DimMembPermRecord mainPermRecord = null;
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(Long.parseLong(userIdStr));
        }

        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord);
        // 循环遍历是为了先过滤掉一些不符合要求的数据

        while (iterator.hasNext()) {
            boolean containProp = false;
            Map.Entry<String, XSSFRow> next = iterator.next();
            XSSFRow row = next.getValue();
            String key = next.getKey();
            Map<String, MemberItem> memberItemMap = new HashMap<>(16);
            // The loop visits one four-column block per dimension starting at column 3: once for a
            // single dimension (limit 4) and at columns 3 and 7 for two (limit 11).
            int limit = dimPermGroupSize == 0 ? 4 : 3 + 4 * dimPermGroupSize;
            boolean needValid = true;
            Map<String, Member> dimensionMap = new LinkedHashMap<>(dimPermGroupSize);
            Map<String, String> rowDataMap = new HashMap<>(16);
            StringBuilder groupLevel = new StringBuilder();
            StringBuilder idStr = new StringBuilder();
            StringBuilder permKey = new StringBuilder();
            Map<String, Boolean> permMap = new HashMap<>(4);
            for (int i = 3; i < limit; i += 4) {
                // 获取权限列
                XSSFCell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                XSSFCell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
                String includeStr = getStringCellValue(includeCell);
                String readStr = getStringCellValue(readCell);
                String writeStr = getStringCellValue(writeCell);
                String giveStr = getStringCellValue(giveCell);
                if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                    permMap.put("read", Boolean.parseBoolean(readStr));
                }
                if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                    permMap.put("write", Boolean.parseBoolean(writeStr));
                }
                if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                    permMap.put("give", Boolean.parseBoolean(giveStr));
                }
                if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                    permMap.put("include", Boolean.parseBoolean(includeStr));
                }
                // 拼接维度和成员称为一个key用
                String dimensionStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i));
                // 拼接成员称为一个value用
                String membOrProp = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, i + 2));
                // 用来标记层级的信息,最后需要删除掉末尾的分隔符
                StringBuilder levelTmp = new StringBuilder();
                // 用来标记id的信息,最后需要删除掉末尾的分隔符
                StringBuilder idStrTmp = new StringBuilder();
                // A member cell containing '!' is a property; it must exist in the property cache
                // for its dimension, and account properties are refused.
                if (membOrProp.contains("!")) {
                    // 去校验是否有属性,没有属性的话就返回,跳过当前行
                    CustomPropertyValue propertyValue = propCache.getPropertyValue(dimensionStr + "!" + membOrProp);
                    if (propertyValue == null) {
                        // 重置,跳过当前行
                        rowDataMap.clear();
                        // 维度%1中不存在属性%2
                        String errorMsg = ResManager.loadResFormat("维度%1中不存在属性%2", "DimMembPermImportPlugin_63",
                            "epm-eb-formplugin", new Object[]{dimensionStr, membOrProp});
                        putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    // 如果是科目维度的话报错.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
                        // 重置,跳过当前行
                        rowDataMap.clear();
                        // 科目不允许引入科目属性
                        String errorMsg = ResManager.loadResFormat("维度%1不允许引入属性成员", "DimMembPermImportPlugin_74",
                            "epm-eb-formplugin", new Object[]{dimensionStr});
                        putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    // Rows containing a property skip the give-permission check of the importing
                    // user, since the checker only receives the members collected in
                    // memberItemMap.
                    needValid = false;
                    // 放到上一层级的时候,会truncate掉!及其后面的字符串,所以需要将!补上,才能保证数据是正常的
                    rowDataMap.put(dimensionStr, propertyValue.getLongNumber() + "!");
                    // Properties count as level 0 in the level string.
                    levelTmp.append("0").append("!");
                    idStrTmp.append(propertyValue.getId()).append("!").append(RangeF7PropertyCataEnum.Property.getIndex())
                        .append(DIMENSION_SPLIT);
                    containProp = true;
                    // 组合维度时按维度顺序拼接,否则直接拼接
                    if (dimPermGroupSize > 0) {
                        for (int j = 0; j < dimensionSplit.length; j++) {
                            if (dimensionSplit[j].equals(dimensionStr)) {
                                // Keeps the parts in group order. With group "Entity#Account" and
                                // Account in block i = 3, Account (j = 1) is appended because 7 >=
                                // 3. Entity in block 7 (j = 0) is put in front because 3 < 7,
                                // giving Entity then Account.
                                if (4 * j + 3 >= i) {
                                    groupLevel.append(levelTmp);
                                    idStr.append(idStrTmp);
                                } else {
                                    // 需要将语句拼接到首位
                                    groupLevel = levelTmp.append(groupLevel);
                                    idStr = idStrTmp.append(idStr);
                                }
                            }
                        }
                    } else {
                        groupLevel.append(levelTmp);
                        idStr.append(idStrTmp);
                    }
                } else {
                    Member member = getMember(dimensionStr, membOrProp, true);
                    // 成员为空就跳过当前行,还需要清空map,否则的话无法与其他行进行对比
                    if (member == null) {
                        // 重置,跳过当前行
                        rowDataMap.clear();
                        dimensionMap.clear();
                        // 弹出提示维度%1成员%2为空或者不存在
                        String errorMsg = ResManager.loadResFormat("维度%1成员%2为空或者不存在", "DimMembPermImportPlugin_35",
                            "epm-eb-formplugin", new Object[]{dimensionStr, membOrProp});
                        putErrorMsg(row, errorMsg);
                        iterator.remove();
                        break;
                    }
                    MemberItem memberItem = new MemberItem(true, member.getId());
                    memberItemMap.put(dimensionStr, memberItem);
                    dimensionMap.put(dimensionStr, member);
                    rowDataMap.put(dimensionStr, member.getLongNumber());
                    levelTmp.append(member.getLevel()).append("!");
                    idStrTmp.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex())
                        .append(DIMENSION_SPLIT);
                    // 组合维度时按维度顺序拼接,否则直接拼接
                    if (dimPermGroupSize > 0) {
                        for (int j = 0; j < dimensionSplit.length; j++) {
                            if (dimensionSplit[j].equals(dimensionStr)) {
                                if (4 * j + 3 >= i) {
                                    groupLevel.append(levelTmp);
                                    idStr.append(idStrTmp);
                                } else {
                                    // 需要将语句拼接到首位
                                    groupLevel = levelTmp.append(groupLevel);
                                    idStr = idStrTmp.append(idStr);
                                }
                            }
                        }
                    } else {
                        groupLevel.append(levelTmp);
                        idStr.append(idStrTmp);
                    }
                }
            }
            // 如果当前用户不是管理员的话,就需要校验当前用户是否拥有当前成员的赋权权限,如果没有则跳过改行
            if (!currentUserIsModelManage) {
                // A row whose members the importing user cannot give permission on is reported and
                // removed from rowMap, so it is never saved.
                if (needValid && !currentUserGivePermChecker.check(memberItemMap)) {
                    // 当前用户没有该条数据的授权权限
                    String errorMsg = ResManager.loadKDString("当前用户没有该条数据的授权权限", "DimMembPermImportPlugin_19",
                        "epm-eb-formplugin", new Object[]{});
                    putErrorMsg(row, errorMsg);
                    // 移除当前行
                    iterator.remove();
                }
            }
            // 根据缓存的数据拼接该行的权限key
            if (StringUtils.isNotEmpty(idStr)) {
                // dataKey is the row's combined id key without its trailing '#', the same form
                // used for keys of stored details.
                String dataKey = idStr.substring(0, idStr.length() - 1);
                // 表格单元格有权限值就使用,否则使用数据库中的
                if (permMap.containsKey("read")) {
                    permKey.append(permMap.get("read")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.READ);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("write")) {
                    permKey.append(permMap.get("write")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.WRITE);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("give")) {
                    permKey.append(permMap.get("give")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.GIVE);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("include")) {
                    permKey.append(permMap.get("include"));
                } else {
                    Boolean permFromDatabase =
                        dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
                    permKey.append(permFromDatabase);
                }
            }
            // 元素行数据也是按照层级进行排序
            if (rowDataMap.size() > 0) {
                String substring = groupLevel.substring(0, groupLevel.length() - 1);
                if (containProp) {
                    Map<String, Map<String, Set<String>>> propMap =
                        allFilePermLevelMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                    strings.add(key);
                } else {
                    Map<String, Map<String, Set<String>>> memberMap =
                        allFilePermLevelMap.computeIfAbsent(MEMBER, v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                    strings.add(key);
                    // 按照层级排好序,用来查找父子成员
                    if (dimensionMap.size() > 0) {
                        allFileDataMemberMap.put(key, dimensionMap);
                        Set<String> levelKeys = fileLevelKeyMap.computeIfAbsent(substring, v -> new HashSet<>(16));
                        levelKeys.add(key);
                    }
                }
                allFileRowDataMap.put(key, rowDataMap);
            }
        }
        // 开始校验权限的对错
        doValidMemberPerm(rowMap, permRecordMap, permList, allFileDataMemberMap, fileLevelKeyMap, allFileRowDataMap, allFilePermLevelMap,
            refDetailRecordMap);
    }

    private void doValidMemberPerm(Map<String, XSSFRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,
        List<DimMembPermRecord> permList, Map<String, Map<String, Member>> allFileDataMemberMap,
        Map<String, Set<String>> fileLevelKeyMap, Map<String, Map<String, String>> allFileRowDataMap,
        Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap) {
        // 多维度,判断父级与子级成员的权限设置是否有误，其余校验与单维度相同

        String userIdStr = getPageCache().get("userId");
        long userId = Long.parseLong(userIdStr);
        DimMembPermRecord mainPermRecord = null;
        String currentDimension = getPageCache().get("currentDimension");
        // Reuses the view ids cached in the page cache for the combination or single dimension;
        // getMember and the stored-permission lookups resolve members through these views.
        Map<String, List<Long>> viewMap = new HashMap<>(16);
        String[] dimSplit;
        if (dimPermGroupSize > 0) {
            dimSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
            viewMap = getOrCacheViewMap(dimPermGroupNumber);
        } else {
            dimSplit = currentDimension.split(DIMENSION_SPLIT);
            viewMap = getOrCacheViewMap(currentDimension);
        }
        List<Dimension> dimensionList = new ArrayList<>(dimSplit.length);
        for (String dim : dimSplit) {
            dimensionList.add(modelCacheHelper.getDimension(dim));
        }
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        // 数据库数据
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap =
            dimPermImportUtil.getRefPermMap(mainPermRecord, MEMBER, dimensionList, propCache, viewMap, accountIdMemberMap);
        // 数据库中已存在的成员/属性
        Map<String, Map<String, String>> dataMemberOrPropMap =
            dimPermImportUtil.getDataMemberOrProp(mainPermRecord, dimensionList, propCache, viewMap, accountIdMemberMap);
        Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap =
            dimPermImportUtil.getDataLevelKeyMap(mainPermRecord, dimensionList, viewMap, accountIdMemberMap);
        // New details get sequence numbers after the existing ones; each saved row increments it.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        Long modifierId = UserUtils.getUserId();
        String[] dimensionSplit = dimPermGroupNumber.split(DIMENSION_SPLIT);
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            String rowKey = entry.getKey();
            // 如果已经校验过,不用在进行校验了
            if (errorKeySet.contains(rowKey)) {
                continue;
            }
            XSSFRow row = entry.getValue();
            // 用来标识当前行内的子级和父级成员的给权情况
            boolean childCheck = true;
            boolean parentCheck = true;
            List<Member> children = new ArrayList<>(10);

            boolean needInsertInclude = false;
            boolean needInsertRead = false;
            boolean needInsertWrite = false;
            boolean needInsertGive = false;
            Map<String, Boolean> permMap = new HashMap<>(4);
            // 用来存放成员number
            StringBuilder memberStr = new StringBuilder();
            // One block per dimension: dimension in column 3+4i and member in 5+4i, with i from 0
            // to n-1, or only i = 0 for a single dimension.
            int limit = dimPermGroupSize == 0 ? 1 : dimPermGroupSize;

            boolean needValidGivePerm = true;
            boolean basePermValid = true;
            // 如果一行内全部都是属性和分析成员，要把引入属性去掉
            boolean isAllPropOrVir = true;
            boolean containProp = false;
            Map<String, Member> currentMemberMap = new HashMap<>(limit);
            // 多维度成员的情况下,将层级拼接起来,后续以拼接而成的层级字符串去比较
            StringBuilder groupLevel = new StringBuilder();
            for (int i = 0; i < limit; i++) {

                XSSFCell dimensionCell = fileImportUtils.getCell(row, i == 0 ? 3 : 3 + i * 4);
                XSSFCell membOrPropCell = fileImportUtils.getCell(row, i == 0 ? 5 : 5 + i * 4);
                XSSFCell includeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 7 : 3 + dimPermGroupSize * 4);
                XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
                XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
                XSSFCell giveCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 10 : 6 + dimPermGroupSize * 4);
                // 校验维度是否存在
                String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                Dimension helperDimension = modelCacheHelper.getDimension(dimension);
                // An unknown dimension in any block fails every remaining row of this user and
                // stops processing the user, so nothing is saved for them under this key.
                if (helperDimension == null) {
                    // 维度 为空或者不存在
                    String errorMsg = ResManager.loadResFormat("维度%1为空或者不存在", "DimMembPermImportPlugin_36",
                        "epm-eb-formplugin", new Object[]{dimension});
                    for (XSSFRow xssfRow : rowMap.values()) {
                        putErrorMsg(xssfRow, errorMsg);
                    }
                    return;
                }
                String membOrPropNum = fileImportUtils.getCellStringValue(membOrPropCell);
                // Permission cells are parsed on the first block only; later blocks of the same
                // row reuse permMap.
                if (permMap.size() == 0) {
                    // 获取赋权,引入,读,写权限
                    String includeStr = getStringCellValue(includeCell);
                    String readStr = getStringCellValue(readCell);
                    String writeStr = getStringCellValue(writeCell);
                    String giveStr = getStringCellValue(giveCell);

                    // 如果都为空的话,就跳过
                    if (StringUtils.isAllBlank(readStr, writeStr, giveStr)) {
                        needValidGivePerm = false;
                        basePermValid = false;
                        // 当前行对应权限均为空，已跳过该条数据处理
                        String errorMsg = ResManager.loadKDString("当前行对应权限均为空，已跳过该条数据处理",
                            "DimMembPermImportPlugin_64",
                            "epm-eb-formplugin", new Object[]{});
                        putErrorMsg(row, errorMsg);
                        break;
                    } else {
                        Boolean include = null;
                        Boolean read = null;
                        Boolean write = null;
                        Boolean give = null;
                        StringBuilder errorPermItem = new StringBuilder();
                        // Each explicit Y or N is applied and marked for insertion; unreadable
                        // values are collected into one message, after which the row is skipped.
                        if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                            needInsertRead = true;
                            read = Boolean.parseBoolean(readStr);
                        } else {
                            if (StringUtils.equals(OTHER, readStr)) {
                                errorPermItem.append(DimMembPermType.READ.getName()).append("、");
                            }
                        }
                        if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                            needInsertWrite = true;
                            write = Boolean.parseBoolean(writeStr);
                        } else {
                            if (StringUtils.equals(OTHER, writeStr)) {
                                errorPermItem.append(DimMembPermType.WRITE.getName()).append("、");
                            }
                        }
                        if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                            needInsertInclude = true;
                            include = Boolean.parseBoolean(includeStr);
                        } else {
                            if (StringUtils.equals(OTHER, includeStr)) {
                                errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName()).append("、");
                            }
                        }
                        if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                            needInsertGive = true;
                            give = Boolean.parseBoolean(giveStr);
                        } else {
                            if (StringUtils.equals(OTHER, giveStr)) {
                                errorPermItem.append(DimMembPermType.GIVE.getName()).append("、");
                            }
                        }
                        // 权限项不为空,说明有错误,弹出提示成员%1的%2权限设置有误，已跳过对应权限项
                        if (StringUtils.isNotEmpty(errorPermItem)) {
                            String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项",
                                "DimMembPermImportPlugin_15", "epm-eb-formplugin",
                                new Object[]{membOrPropNum, errorPermItem.deleteCharAt(errorPermItem.length() - 1)});
                            putErrorMsg(row, errorMsg);
                            basePermValid = false;
                            break;
                        }
                        permMap.put("read", read);
                        permMap.put("write", write);
                        permMap.put("give", give);
                        permMap.put("include", include);
                    }
                }

                // 属性或成员编码
                boolean isProp = membOrPropNum.contains("!");
                StringBuilder levelTmp = new StringBuilder();
                long membOrPropId;
                // 如果是属性成员编码,说明这个属性一定有
                if (isProp) {
                    membOrPropId = propCache.getPropertyValue(dimension + "!" + membOrPropNum).getId();
                    levelTmp.append("0").append("!");
                    containProp = true;
                } else {
                    Member member = getMember(dimension, membOrPropNum, false);
                    membOrPropId = member.getId();
                    // isAllPropOrVir stays true only while every block is a property or an
                    // analysis member; getMember may flag a member as an analysis member when it
                    // was found in an analysis view.
                    if (!member.isAnalyzeMember()) {
                        isAllPropOrVir = false;
                    }
                    // 缓存当前行的成员
                    currentMemberMap.put(dimension, member);
                    levelTmp.append(member.getLevel()).append("!");
                }
                StringBuilder tmp = new StringBuilder();
                tmp.append(membOrPropId).append("!")
                    .append(isProp ? RangeF7PropertyCataEnum.Property.getIndex() : RangeF7PropertyCataEnum.Member.getIndex())
                    .append(DIMENSION_SPLIT);

                if (dimPermGroupSize > 0) {
                    for (int j = 0; j < dimensionSplit.length; j++) {
                        if (dimensionSplit[j].equals(dimension)) {
                            // Keeps the key parts in group order, as in validMemberPerm, but
                            // compares the group position j with the block index i instead of
                            // column numbers.
                            if (j >= i) {
                                groupLevel.append(levelTmp);
                                memberStr.append(tmp);
                            } else {
                                // 需要将语句拼接到首位
                                groupLevel = levelTmp.append(groupLevel);
                                memberStr = tmp.append(memberStr);
                            }
                        }
                    }
                } else {
                    groupLevel.append(levelTmp);
                    memberStr.append(tmp);
                }
                // Checks write-requires-read for the key built so far, using the file's values or
                // the stored ones; a failure skips the row.
                boolean readWriteLogic =
                    validReadWriteLogic(row, refDetailRecordMap, memberStr.substring(0, memberStr.length() - 1));
                if (!readWriteLogic) {
                    basePermValid = false;
                    break;
                }
                // 如果是属性的话,就不用去校验下级的数据了
                if (isProp) {
                    needValidGivePerm = false;
                }
            }
            // 如果都是属性和分析成员,就不引入
            if (isAllPropOrVir) {
                needInsertInclude = false;
            }
            String substring = "";
            // 如果基本的点权限校验通过的话就获取权限
            if (basePermValid) {
                substring = memberStr.substring(0, memberStr.length() - 1);
            }
            if (permMap.get("read") == null) {
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.READ);
                permMap.put("read", permFromDatabase);
            }
            if (permMap.get("write") == null) {
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.WRITE);
                permMap.put("write", permFromDatabase);
            }
            // Kept separately because they replace give and include below whenever those are not
            // being written.
            Boolean databaseGive = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.GIVE);
            permMap.putIfAbsent("give", databaseGive);
            Boolean databaseInclude = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
            permMap.putIfAbsent("include", databaseInclude);
            if (basePermValid && needValidGivePerm) {
                String[] strings = substring.split(DIMENSION_SPLIT);
                // One key part means a single dimension, which uses member long numbers;
                // combinations use the level indexes through getCurrentRefRowMap.
                if (strings.length == 1) {
                    // 单维度的情况
                    if (needInsertGive) {
                        String dimension = getCellStringByRowAndIndex(row, 3);
                        String memberNumber = getCellStringByRowAndIndex(row, 5);
                        Member member = getMember(dimension, memberNumber, false);
                        String longNumber = member.getLongNumber();
                        Boolean give = permMap.get("give");
                        // Granting give requires every child to have give as well. Refusing it
                        // requires that no ancestor has give. Setting longNumber to empty makes
                        // the grant case skip the ancestor loop.
                        if (BooleanUtils.isTrue(give)) {
                            // 给权为true时校验子级的给权与当前是否一致
                            Dimension helperDimension = modelCacheHelper.getDimension(dimension);
                            // 取第一个视图作为编辑视图
                            long editViewId = 0L;
                            if (viewMap != null) {
                                List<Long> viewIds = viewMap.get(dimension);
                                if (CollectionUtils.isNotEmpty(viewIds)) {
                                    editViewId = viewIds.get(0);
                                }
                            }
                            // 如果是一级成员的话,需要取根节点和下面的节点
                            children = modelCacheHelper.getChildren(member, false);
                            // First-level members also treat the virtual members of the editing
                            // view, or of the dimension when no view is set, as children, so those
                            // must carry give too.
                            if (member.getLevel() == 1) {
                                if (IDUtils.isNotNull(editViewId)) {
                                    // 获取该视图拆出来的虚拟成员
                                    View view = helperDimension.getView(editViewId);
                                    if (view != null) {
                                        children.addAll(view.getVirtualMember(editViewId));
                                    } else {
                                        children.addAll(helperDimension.getVirtualMember(editViewId));
                                    }
                                } else {
                                    children.addAll(helperDimension.getViewMember());
                                }
                            }
                            longNumber = "";
                        }
                        StringBuilder errorParentNumber = new StringBuilder();
                        if (StringUtils.isNotEmpty(longNumber)) {
                            // 获取所有父级成员
                            String[] split = longNumber.split("!");
                            // 从前往后遍历,如果成员相等就跳过
                            for (String s : split) {
                                if (!StringUtils.equals(s, memberNumber)) {
                                    // 如果上级也在文本中的话,就取文本中的给权权限,否则的话就取数据库中的给权权限比较.
                                    XSSFRow parentRow = rowMap.get(s + "!1");
                                    Boolean parentPerm;
                                    if (parentRow != null) {
                                        XSSFCell parentPermCell = fileImportUtils.getCell(parentRow, 10);
                                        String parentPermStr = getStringCellValue(parentPermCell);
                                        if (StringUtils.isNotEmpty(parentPermStr) && !StringUtils.equals(OTHER, parentPermStr)) {
                                            parentPerm = Boolean.parseBoolean(parentPermStr);
                                        } else {
                                            parentPerm = dimPermImportUtil
                                                .getPermFromDatabase(getMember(dimension, s, false).getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(),
                                                    refDetailRecordMap, DimMembPermType.GIVE);
                                        }
                                    } else {
                                        parentPerm = dimPermImportUtil
                                            .getPermFromDatabase(getMember(dimension, s, false).getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex(),
                                                refDetailRecordMap, DimMembPermType.GIVE);
                                    }
                                    // Only an ancestor whose give is explicitly true, in the file
                                    // or stored, blocks refusing give; null, meaning never set,
                                    // passes.
                                    if (parentPerm != null && parentPerm.equals(true)) {
                                        parentCheck = false;
                                        errorParentNumber.append(s).append("、");
                                    }
                                }
                            }
                        }
                        if (!parentCheck) {
                            if (errorParentNumber.length() > 0) {
                                String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致",
                                    "DimMembPermImportPlugin_17", "epm-eb-formplugin",
                                    new Object[]{memberNumber, errorParentNumber.deleteCharAt(errorParentNumber.length() - 1),
                                        DimMembPermType.GIVE.getName()});
                                putErrorMsg(row, errorMsg);
                            }
                        }
                        // 校验子级成员的给权
                        StringBuilder errorChildNumber = new StringBuilder();
                        for (Member child : children) {
                            String childNumber = child.getNumber();
                            XSSFRow childRow = rowMap.get(childNumber + "!1");
                            String databaseKey = child.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                            // 有行
                            if (childRow != null) {
                                XSSFCell childPermCell = fileImportUtils.getCell(childRow, 10);
                                String childPermStr = getStringCellValue(childPermCell);
                                Boolean childPerm;
                                // 如果给了值，以文件中的值为准
                                if (StringUtils.isNotEmpty(childPermStr) && !StringUtils.equals(OTHER, childPermStr)) {
                                    childPerm = Boolean.parseBoolean(childPermStr);
                                } else {
                                    // 否则获取数据库中记录的值
                                    childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, refDetailRecordMap, DimMembPermType.GIVE);
                                }
                                // A child row in the file must grant give; blank or unreadable
                                // falls back to the stored value, and null or false both fail.
                                if (childPerm == null || childPerm.equals(false)) {
                                    childCheck = false;
                                    errorChildNumber.append(child.getNumber()).append("、");
                                    continue;
                                }
                            } else {
                                // 文件中无该行,只看数据库中的信息
                                Boolean childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, refDetailRecordMap, DimMembPermType.GIVE);
                                // Children not in the file fail only when their stored give is
                                // explicitly false; no stored value is accepted.
                                if (childPerm != null && childPerm.equals(false)) {
                                    childCheck = false;
                                    errorChildNumber.append(child.getNumber()).append("、");
                                }
                            }
                        }
                        if (!childCheck) {
                            if (errorChildNumber.length() > 0) {
                                // 维度成员[数据]与下级维度成员[]的给权权限逻辑不一致
                                String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致",
                                    "DimMembPermImportPlugin_44", "epm-eb-formplugin",
                                    new Object[]{memberNumber, errorChildNumber.substring(0, errorChildNumber.length() - 1),
                                        DimMembPermType.GIVE.getName()});
                                putErrorMsg(row, errorMsg);
                            }
                        }
                        // A hierarchy conflict only stops give from being written; the row's read,
                        // write and include values can still be saved.
                        if (!childCheck || !parentCheck) {
                            needInsertGive = false;
                        }
                    }
                } else {
                    // 多维度的情况,判断给权权限是否有误
                    if (needInsertGive) {
                        // 先取子行或者父行,行存在就取行中的数据,否则取数据库中的数据
                        Map<String, Set<String>> refRowMap = dimPermImportUtil
                            .getCurrentRefRowMap(allFileDataMemberMap, fileLevelKeyMap, currentMemberMap, dataLevelKeyMap,
                                memberStr.substring(0, memberStr.length() - 1), groupLevel.substring(0, groupLevel.length() - 1),
                                dimensionSplit);
                        // 当前给权给true的时候,就判断子行是否有给权给false的数据
                        // 如果给false,就判断父级的给权是否给true
                        Boolean give = permMap.get("give");
                        if (BooleanUtils.isTrue(give)) {
                            Set<String> set = refRowMap.get("child");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    XSSFRow childRow = rowMap.get(key);
                                    // 如果有row就去判断,否则的话就去判断数据库
                                    if (childRow != null) {
                                        // Column 6+4n is the give column of the combination
                                        // layout, for example 14 for two dimensions.
                                        XSSFCell childPermCell = fileImportUtils.getCell(childRow, 6 + 4 * dimPermGroupSize);
                                        String childGiveStr = getStringCellValue(childPermCell);
                                        if (StringUtils.isNotEmpty(childGiveStr) && !StringUtils.equals(OTHER, childGiveStr)) {
                                            boolean childGive = Boolean.parseBoolean(childGiveStr);
                                            // 如果给权是false的,就代表着不行了
                                            if (!childGive) {
                                                // 当前维度组合与下级维度组合[child]的给权权限逻辑不一致
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                    "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                    new Object[]{key.replace("!1", "").replace("!2", ""), DimMembPermType.GIVE.getName()});
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        } else {
                                            // 如果文本中没有,就需要判断数据库中的赋权是不是false
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            // A child row whose give cell is blank or unreadable
                                            // fails when its stored give is false or missing.
                                            if (hasPerm == null || hasPerm.equals(false)) {
                                                // 无法从维度成员编码转成维度成员,就保持原样
                                                String errorNumber = "";
                                                // Ids are converted back to member numbers only when
                                                // the key is a stored detail; otherwise the category
                                                // suffixes are removed and the key is shown as it
                                                // is.
                                                if (refDetailRecordMap.containsKey(key)) {
                                                    errorNumber = transIdToNumber(key);
                                                } else {
                                                    errorNumber = key.replace("!1", "").replace("!2", "");
                                                }
                                                // 当前维度组合与下级维度组合[child]的给权权限逻辑不一致
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                    "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                    new Object[]{errorNumber, DimMembPermType.GIVE.getName()});
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        // 没有行,直接去数据库判断即可
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        // Without a file row, only an explicit stored false on a
                                        // child blocks the grant.
                                        if (hasPerm != null && hasPerm.equals(false)) {
                                            String errorNumber = transIdToNumber(key);
                                            // 当前维度组合与下级维度组合[child]的给权权限逻辑不一致
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致",
                                                "DimMembPermImportPlugin_65", "epm-eb-formplugin",
                                                new Object[]{errorNumber, DimMembPermType.GIVE.getName()});
                                            putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // 给权给false时,判断父级的给权是否是true,不用看下级
                            Set<String> set = refRowMap.get("parent");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    XSSFRow parentRow = rowMap.get(key);
                                    if (parentRow != null) {
                                        XSSFCell parentPermCell = fileImportUtils.getCell(parentRow, 6 + 4 * dimPermGroupSize);
                                        String parentGiveStr = getStringCellValue(parentPermCell);
                                        // 如果赋权有值,就判断是不是true,否则的话就要去查询数据库中的值
                                        if (StringUtils.isNotEmpty(parentGiveStr) && !StringUtils.equals(OTHER, parentGiveStr)) {
                                            boolean parentGive = Boolean.parseBoolean(parentGiveStr);
                                            // 如果给权是true就报错
                                            if (parentGive) {
                                                // 当前维度组合与上级维度组合[parent]的给权权限逻辑不一致
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                    "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                    new Object[]{key.replace("!1", "").replace("!2", ""), DimMembPermType.GIVE.getName()});
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        } else {
                                            // 数据库中父级的给权是true,就需要报错
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            if (hasPerm != null && hasPerm.equals(true)) {
                                                String errorNumber = transIdToNumber(key);
                                                // 当前维度组合与上级维度组合[parent]的给权权限逻辑不一致
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                    "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                    new Object[]{errorNumber, DimMembPermType.GIVE.getName()});
                                                putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        if (hasPerm != null && hasPerm.equals(true)) {
                                            String errorNumber = transIdToNumber(key);
                                            // 当前维度组合与上级维度组合[parent]的给权权限逻辑不一致
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致",
                                                "DimMembPermImportPlugin_66", "epm-eb-formplugin",
                                                new Object[]{errorNumber, DimMembPermType.GIVE.getName()});
                                            putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When give or include are not being written, their stored values, or false when none
            // exists, take part in the conflict check below.
            if (basePermValid) {
                if (!needInsertGive) {
                    permMap.put("give", databaseGive != null && databaseGive);
                }
                if (!needInsertInclude) {
                    permMap.put("include", databaseInclude != null && databaseInclude);
                }
                // 先校验基本数据和数据库是否存在冲突
                Set<String> repeatPermKeys = dimPermImportUtil
                    .validRepeatPerm(rowKey, permMap, currentMemberMap, allFileRowDataMap, dataPermMap, dataMemberOrPropMap,
                        allFilePermLevelMap, groupLevel.substring(0, groupLevel.length() - 1), containProp);
                if (CollectionUtils.isNotEmpty(repeatPermKeys)) {
                    // 切割组合然后弹出错误提示
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String repeatPermKey : repeatPermKeys) {
                        // 重复权限,解析成编码,返回信息
                        if (StringUtils.isNotEmpty(repeatPermKey)) {
                            stringBuilder.append(repeatPermKey.replace("!1", "").replace("!2", "")).append("、");
                        }
                    }
                    // 抛出错误信息
                    if (StringUtils.isNotEmpty(stringBuilder)) {
                        String msg = ResManager.loadResFormat("当前维度成员与" + "维度成员%1" + "权限设置一致且成员间存在上下级关系，请检查。",
                            "DimMembPermImportPlugin_71", "epm-eb-formplugin",
                            new Object[]{stringBuilder.substring(0, stringBuilder.length() - 1)});
                        putErrorMsg(row, msg);
                        basePermValid = false;
                    }
                }
            }
            if (basePermValid) {
                // 判断文本中有无 insert,如果有的话,就记录该条数据
                if (needInsertRead || needInsertWrite || needInsertGive) {
                    DimMembPermDetailRecord[] permDetailRecords;
                    List<String> dimNums = new ArrayList<>(dimPermGroupSize == 0 ? 1 : dimPermGroupSize);
                    if (dimPermGroupSize > 0) {
                        dimNums.addAll(Arrays.asList(dimensionSplit));
                    } else {
                        dimNums.add(getPageCache().get("currentDimension"));
                    }
                    // The record header stores the dimension short numbers of the group in group
                    // order, or of the single dimension being processed.
                    String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
                    // 将权限组成数据
                    if (mainPermRecord == null) {
                        long mainId = GlobalIdUtil.genGlobalLongId();
                        mainPermRecord = new DimMembPermRecord(mainId, getModelId(), dimShortNumsStr, userId, getBizModel(), PermGroupEnum.DATA,
                            modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                        // One detail per dimension of the key, all sharing seq and each carrying
                        // its position i. The category suffix of each part decides whether the
                        // detail refers to a member or a property.
                        String[] membOrPropIds = substring.split(DIMENSION_SPLIT);
                        permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];
                        for (int i = 0; i < permDetailRecords.length; i++) {
                            long entryId = GlobalIdUtil.genGlobalLongId();
                            String membOrPropId = membOrPropIds[i];
                            String[] split = membOrPropId.split("!");
                            boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                            permDetailRecords[i] =
                                new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(split[0]), (byte)0, seq, isMember, i);
                        }
                    } else {
                        // An existing detail for the same key is updated in place; setDetailRecord
                        // below only changes the permission types that are being inserted.
                        permDetailRecords = refDetailRecordMap.get(substring);
                        // 如果是一条新的数据就创建一个
                        if (permDetailRecords == null) {
                            permDetailRecords = new DimMembPermDetailRecord[dimPermGroupSize == 0 ? 1 : dimPermGroupSize];
                            String[] membOrPropIds = substring.split(DIMENSION_SPLIT);
                            for (int i = 0; i < permDetailRecords.length; i++) {
                                long entryId = GlobalIdUtil.genGlobalLongId();
                                String membOrPropId = membOrPropIds[i];
                                String[] split = membOrPropId.split("!");
                                boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                                permDetailRecords[i] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(split[0]),
                                    (byte)0, seq, isMember, i);
                            }
                        }
                    }
                    if (needInsertInclude) {
                        // insertFlag is what the click handler and addOpLog read to tell whether
                        // this import saved anything.
                        insertFlag = true;
                        dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.DATAPERMEXTENDS, permMap.get("include"));
                    }
                    if (needInsertRead) {
                        insertFlag = true;
                        dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.READ, permMap.get("read"));
                    }
                    if (needInsertWrite) {
                        insertFlag = true;
                        dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.WRITE, permMap.get("write"));
                    }
                    if (needInsertGive) {
                        insertFlag = true;
                        dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.GIVE, permMap.get("give"));
                    }
                    Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                    if (allDetailRecords == null) {
                        allDetailRecords = new HashMap<>(16);
                        mainPermRecord.setAllDetailRecords(allDetailRecords);
                    }
                    // Stored under the seq of the first detail; a reused detail keeps its own seq
                    // and so replaces its own entry.
                    allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                    seq++;
                }
            }
        }
        // 如果主表不为空的话,那就将主表存入保存的集合内
        if (mainPermRecord != null && insertFlag) {
            permList.add(mainPermRecord);
        }
    }

    private String transIdToNumber(String key) {
        // 先切割key,然后从上下文中获取成员,然后从成员中获取编码
        String[] dimensions = dimPermGroupNumber.split(DIMENSION_SPLIT);
        String[] split = key.split(DIMENSION_SPLIT);
        StringBuilder memberNumber = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            // Only the "!1" suffix is removed before parsing the id; a part with any other suffix
            // would not parse as a number.
            String replace = split[i].replace("!1", "");
            Member memberById = getMemberById(dimensions[i], Long.parseLong(replace));
            if (memberById != null) {
                memberNumber.append(memberById.getNumber()).append(DIMENSION_SPLIT);
            }
        }
        return memberNumber.substring(0, memberNumber.length() - 1);
    }

    private void initAccountMemberMap() {
        Set<Member> memberSet = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        String formType = getPageCache().get("formType");
        // For member imports on EB or BG models every account member counts. Other models only get
        // members of the business model's datasets, which limits the accounts the file may name.
        if (MEMBER.equals(formType)) {
            if (ModelUtil.isEbOrBgModel(getModelId())) {
                memberSet.addAll(dimension.getAllMembers());
            } else {
                List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
                for (Long datasetId : datasetIds) {
                    memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
                }
            }
        } else {
            memberSet.addAll(dimension.getAllMembers());
        }
        // Both maps keep their earlier entries, since they are never cleared; members of a later
        // call are added to the same maps.
        for (Member member : memberSet) {
            accountMemberMap.put(member.getNumber(), member);
            accountIdMemberMap.put(member.getId(), member);
        }
    }

    private boolean validReadWriteLogic(XSSFRow row, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, String memberStr) {
        // Read and write are in columns 8 and 9 for a single dimension, or 4+4n and 5+4n for n
        // combined dimensions.
        XSSFCell readCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 8 : 4 + dimPermGroupSize * 4);
        XSSFCell writeCell = fileImportUtils.getCell(row, dimPermGroupSize == 0 ? 9 : 5 + dimPermGroupSize * 4);
        String readStr = getStringCellValue(readCell);
        String writeStr = getStringCellValue(writeCell);
        Boolean read;
        // Values missing from the file are taken from the stored detail under memberStr, so a
        // write grant still fails when the stored read is not true.
        if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
            read = Boolean.parseBoolean(readStr);
        } else {
            // 如果为空就去取数据库中的值
            read = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.READ);
        }
        Boolean write;
        if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
            write = Boolean.parseBoolean(writeStr);
        } else {
            // 如果为空就去取数据库中的值
            write = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.WRITE);
        }
        // 写权限为true时读权限必须为true
        if (Boolean.TRUE.equals(write) && !Boolean.TRUE.equals(read)) {
            String errorMsg = ResManager.loadResFormat("设置数据写入权限必须设置数据读取权限，该条数据已跳过处理",
                "DimMembPermImportPlugin_18", "epm-eb-formplugin", new Object[]{});
            putErrorMsg(row, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 根据维度和成员编码,从各视图中获取成员
     */
    private Member getMember(String dimensionStr, String membOrPropNum, boolean canNull) {
        // The view map lists the base view first and then its analysis views. The search stops at
        // the first view containing the number.
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        Map<String, List<Long>> viewMap;
        if (isDimensionGroup) {
            viewMap = getOrCacheViewMap(dimPermGroupNumber);
        } else {
            viewMap = getOrCacheViewMap(dimensionStr);
        }
        Member member = null;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            List<Long> viewIds = viewMap.get(dimensionStr);
            for (int i = 0; i < viewIds.size(); i++) {
                Long viewId = viewIds.get(i);
                // 主名匹配
                member = dimension.getMember(viewId, membOrPropNum);
                if (member != null) {
                    // A member found only in an analysis view, meaning the second or a later view,
                    // is marked as an analysis member on the returned object. validMemberPerm and
                    // doValidMemberPerm use that flag to leave out include.
                    if (!member.isAnalyzeMember() && i != 0) {
                        member.setAnalyzeMember(true);
                    }
                    break;
                }
            }
        } else {
            // Account members come from the preloaded map; initAccountMemberMap must have run for
            // the import's dimensions, or none is found.
            member = accountMemberMap.get(membOrPropNum);
        }
        // 如果是虚拟成员,就当空处理
        if (membOrPropNum.endsWith("._inv")) {
            member = null;
        }
        // With canNull false a missing member throws instead of returning null, which aborts the
        // import through click's handler.
        if (member == null && !canNull) {
            // 维度%1成员%2为空或者不存在
            throw new KDBizException(ResManager.loadResFormat("维度%1成员%2为空或者不存在", "DimMembPermImportPlugin_35",
                "epm-eb-formplugin", new Object[]{dimensionStr, membOrPropNum}));
        }
        return member;
    }

    /**
     * 通过id,从缓存中获取成员
     */
    private Member getMemberById(String dimensionStr, Long memberId) {
        // Same view search as getMember, but by id and without the analysis flag or the "._inv"
        // rule; returns null when no view holds the id.
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        Map<String, List<Long>> viewMap;
        if (isDimensionGroup) {
            viewMap = getOrCacheViewMap(dimPermGroupNumber);
        } else {
            viewMap = getOrCacheViewMap(dimensionStr);
        }
        Member member = null;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            List<Long> viewIds = viewMap.get(dimensionStr);
            for (Long viewId : viewIds) {
                member = dimension.getMember(viewId, memberId);
                if (member != null) {
                    break;
                }
            }
        } else {
            member = accountIdMemberMap.get(memberId);
        }
        return member;
    }

    private Map<String, List<Long>> getOrCacheViewMap(String dimensionNumber) {
        IPageCache pageCache = getPageCache();
        // The key includes the business model and the dimension string, for example
        // "currentViewMap100#Entity#Account", so different business models or dimension keys never
        // share an entry.
        String viewCacheKey = "currentViewMap" + getBizModel() + DIMENSION_SPLIT + dimensionNumber;
        String currentView = pageCache.get(viewCacheKey);
        Map<String, List<Long>> viewMap;
        if (StringUtils.isNotEmpty(currentView)) {
            viewMap = (Map<String, List<Long>>)SerializationUtils.deSerializeFromBase64(currentView);
        } else {
            String[] split = dimensionNumber.split(DIMENSION_SPLIT);
            viewMap = new HashMap<>(split.length);
            for (String dimension : split) {
                List<Long> viewIds = new ArrayList<>(10);
                // 根据业务模型和维度获取基础视图及其分析视图
                Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(getBizModel(), dimension);
                viewIds.add(viewId);
                List<Long> analyzeViewIdByBaseViewIds = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
                viewIds.addAll(analyzeViewIdByBaseViewIds);
                viewMap.put(dimension, viewIds);
            }
            // Stored Base64-serialised in the page cache so later calls, including later requests
            // of the same form, reuse it.
            pageCache.put(viewCacheKey, SerializationUtils.serializeToBase64(viewMap));
        }
        return viewMap;
    }

    private String getStringCellValue(XSSFCell cell) {
        String stringCellValue = fileImportUtils.getCellStringValue(cell);
        // Y and N in any case become "true" and "false", blank becomes null, and anything else,
        // such as "Yes", becomes OTHER, which callers report as an unreadable permission.
        if ("Y".equalsIgnoreCase(stringCellValue)) {
            return "true";
        } else if ("N".equalsIgnoreCase(stringCellValue)) {
            return "false";
        }
        if (StringUtils.isEmpty(stringCellValue)) {
            return null;
        }
        // 解析错误
        return OTHER;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Set only when the import ended with errors after saving some rows. The full-success path
        // already returned its own message and closed the dialog without setting it.
        String insertFlag = getPageCache().get("insertFlag");
        if ("true".equals(insertFlag)) {
            this.getView().returnDataToParent(
                ResManager.loadKDString("部分导入成功", "DimMembPermImportPlugin_27", "epm-eb-formplugin"));
        }
    }

    /**
     * 获取当前选择的权限维度
     *
     * @return String
     */
    private String getDimPermNumber() {
        // Comma-separated dimension list stored by validDimension only when single-dimension
        // validation found no errors; validMustInput rejects member rows when it is missing.
        return getPageCache().get("dimPermNumber");
    }
}
