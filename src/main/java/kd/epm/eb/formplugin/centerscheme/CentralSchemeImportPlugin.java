/*
 * Imports central schemes for the current model from an uploaded Excel workbook, and offers the
 * matching blank template for download. Upload and removal events keep the attachment URLs as a
 * JSON list in the page cache under "file_url". The OK button reads every attached workbook,
 * checks the header and resolves the business models, organizations, accounts and users named in
 * the rows, then validates each row. When any row fails, the rows with their error text are
 * written to an error workbook for download; otherwise they are folded into CentralScheme objects
 * and saved in one transaction. The call order matters: getExcelValidInfo runs while the header is
 * still present, validExcel then removes it and shifts every processed row one column right, and
 * toObj reads that shifted layout.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 归口方案引入
 */
public class CentralSchemeImportPlugin extends AbstractBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(CentralSchemeImportPlugin.class);

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

    /**
     * Shared helper behind the header check, title rows, dimension explanation sheet, status
     * values and the allowed range names used by validation.
     */
    CentralSchemeImportExportUtils instance = CentralSchemeImportExportUtils.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Limits the attachment panel to one file, although upload and importData both handle a
        // list of URLs.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap",dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // BTN_CANCEL is registered as well but has no case in click, so a click on it only reaches
        // super.click.
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downImportTemplate();
                break;
            default:
        }
    }

    private void importData() {
        // This is the JSON list that upload writes; a blank value means nothing has been uploaded
        // yet.
        String fileUrl = this.getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralSchemeImportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);

        List<List<String>> dataList = new ArrayList<>(10);
        try {
            // Rows from all attached workbooks are appended into one list, so only the first row
            // of the first workbook is checked as the header below.
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);

                List<List<String>> datas = excelReader.read(2, 0, 14);
                dataList.addAll(datas);
            }

        } catch (Exception e) {
            // Any failure while opening or reading a stream, not only a non-Excel file, ends in
            // the same upload-an-Excel message.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档", "CentralSchemeImportPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        //检测表头是否正确
        if (CollectionUtils.isEmpty(dataList) || dataList.get(0) == null || instance.checkTemplateFormat(dataList.get(0))) {
            // A true result from checkTemplateFormat is handled as a wrong header here, as are an
            // empty read or a null first row.
            getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "CentralSchemeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Built from the raw rows while the header is still at index 0; getExcelValidInfo starts
        // at index 1 to skip it.
        ValidDataInfo validDataInfo = getExcelValidInfo(dataList);

        // validExcel returns true when at least one row has an error, not when the data is valid;
        // it also removes the header and puts the error text, or null for a clean row, in front of
        // each non-blank row.
        boolean dataValid = validExcel(dataList, validDataInfo);

        if (dataValid) {

            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme_err.xlsx");
            instance.modifyTitleRow(excelWriter, true);
            // Every row is written with its error column first, so error-free rows appear with an
            // empty first cell next to the failed ones.
            excelWriter.setStarPosition(3, 0);
            for (List<String> list : dataList) {
                excelWriter.createRow(list);
            }
            instance.createDimExplain(excelWriter);

            String fileName = ResManager.loadKDString("导入错误详情.xlsx", "CentralSchemeImportPlugin_3", "epm-eb-formplugin", new Object[0]);
            String url = excelWriter.getDownloadUrl(fileName);
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
            getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin", new Object[0]));

            return;
        }

        // Blank rows that validExcel skipped were not shifted, but they hold only nulls and
        // produce no scheme.
        List<CentralScheme> mapObjList = toObj(dataList, validDataInfo);

        // Reached when every row lacked a scheme number, for example a workbook holding only the
        // header.
        if (mapObjList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有检测到任何有效数据，请填写数据。", "CentralSchemeImportPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        saveData(mapObjList);

        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DataUploadAccountImportPlugin_1", "epm-eb-formplugin", new Object[0]));
    }

    private void saveData(List<CentralScheme> mapObjList) {
        if (CollectionUtils.isEmpty(mapObjList)) {
            return;
        }
        List<String> numbers = mapObjList.stream().map(CentralScheme::getNumber).collect(Collectors.toList());
        Map<String, DynamicObject> objectsMap = new HashMap<>(16);

        // Only schemes of the current model are matched, so a number used in another model is
        // treated as new.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralscheme", "id,creater,createdate,number", new QFilter[]{new QFilter("number", QCP.in, numbers).and(new QFilter("model", QCP.equals, getModelId()))});

        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // Collectors.toMap throws IllegalStateException if two stored schemes of the model
            // share a number.
            objectsMap = dynamicObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        }

        List<Long> needDelData = new ArrayList<>(10);

        List<DynamicObject> centralSchemeObjects = new ArrayList<>(10);
        List<Object[]> entityObjs = new ArrayList<>(16);
        List<Object[]> accountObjs = new ArrayList<>(16);
        List<Object[]> approverObjs = new ArrayList<>(16);
        Long modelId = getModelId();
        Date now = TimeServiceHelper.now();

        Long userId = UserUtils.getUserId();
        for (CentralScheme scheme : mapObjList) {
            // One id for the scheme plus one per org and account entry: ids[0] is the scheme,
            // ids[1..e] the org entries and ids[e+1..e+a] the account entries, where e and a are
            // the list sizes. With 2 orgs and 3 accounts six ids are drawn: ids[1] and ids[2] for
            // orgs, ids[3] to ids[5] for accounts.
            long[] ids = GlobalIdUtil.genGlobalLongIds(scheme.getAccountMembers().size() + scheme.getEntityMembers().size() + 1);

            DynamicObject object = objectsMap.get(scheme.getNumber());
            if (object != null) {
                // Reusing the stored id makes the import replace the existing scheme under the
                // same id, which is why executeSave deletes that id before saving.
                ids[0] = object.getLong("id");
            }

            DynamicObject centralSchemeObject = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
            List<Object[]> curEntityObjs = new ArrayList<>(16);
            List<Object[]> curAccountObjs = new ArrayList<>(16);
            List<Object[]> curApproverObjs = new ArrayList<>(16);
            packageSchemeObject(ids, scheme, centralSchemeObject, curEntityObjs, curAccountObjs, curApproverObjs, modelId, now, userId);

            if (object != null) {
                // Creator and creation date carry over from the stored record; packageSchemeObject
                // had set them to the importing user and now.
                centralSchemeObject.set("creater", object.getLong("creater.id"));
                centralSchemeObject.set("createdate", object.getDate("createdate"));
            }

            // A scheme left without any org, account or approver row after range filtering is
            // dropped entirely, and its stored record is neither deleted nor updated.
            if (CollectionUtils.isEmpty(curAccountObjs) || CollectionUtils.isEmpty(curEntityObjs) || CollectionUtils.isEmpty(curApproverObjs)) {
                continue;
            }
            if (object != null) {
                // The old id is queued for deletion only for schemes that will be saved again.
                needDelData.add(object.getLong("id"));
            }
            entityObjs.addAll(curEntityObjs);
            accountObjs.addAll(curAccountObjs);
            approverObjs.addAll(curApproverObjs);
            centralSchemeObjects.add(centralSchemeObject);
        }

        executeSave(needDelData, entityObjs, accountObjs, approverObjs, centralSchemeObjects);
    }

    private void executeSave(List<Long> needDelData, List<Object[]> entityObjs, List<Object[]> accountObjs, List<Object[]> approverObjs, List<DynamicObject> centralSchemeObjects) {
        // Entry rows are written with plain SQL: FId is the scheme id, FEntryId the entry id drawn
        // in saveData, and checker rows point at an org entry through their FEntryId.
        String centralSchemeOrgSql = "insert into t_eb_centralschemeorg(FId,forgid,fcollectorgid,forgscope,FSeq,FEntryId) VALUES (?,?,?,?,?,?)";
        String centralSchemeAccountSql = "insert into t_eb_centralschemeaccount(FId,faccountid,faccountscope,FSeq,FEntryId) VALUES (?,?,?,?,?)";
        String centralSchemeCheckerSql = "insert into t_eb_centralschemechecker(FEntryId,FBasedataId,Fpkid) VALUES (?,?,?)";
        // TX.required gives one transaction for the delete, the header save and the three batch
        // inserts, so they commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                if (needDelData.size() > 0) {
                    // Deletion has to come first because the rebuilt objects carry the same ids as
                    // the records being removed.
                    DeleteServiceHelper.delete("eb_centralscheme", new QFilter[]{new QFilter("id", QCP.in, needDelData)});
                }
                // Only reached with nothing to save when needDelData is empty as well, since ids
                // are queued only for schemes that are saved.
                if (centralSchemeObjects.size() < 1) {
                    return;
                }
                DBRoute epm = DBRoute.of("epm");
                // Headers are saved before the entry inserts that reference their ids.
                SaveServiceHelper.save(centralSchemeObjects.toArray(new DynamicObject[0]));
                executeOrBatch(epm, centralSchemeAccountSql, accountObjs, true);
                executeOrBatch(epm, centralSchemeOrgSql, entityObjs, true);
                executeOrBatch(epm, centralSchemeCheckerSql, approverObjs, true);
            } catch (Throwable e) {
                // Any Throwable, errors included, marks the transaction for rollback and is
                // rethrown as KDBizException carrying only its message, without the original cause
                // attached.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * With isBatch true each Object[] in paramsList is bound to the statement's placeholders in
     * one batch; the false branch runs the SQL once without parameters. Every call in this class
     * passes true.
     */
    private void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList, boolean isBatch) {
        if (isBatch) {
            DB.executeBatch(route, sql, paramsList);
        } else {
            DB.execute(route, sql);
        }
    }

    /**
     * Fills the header object and appends entry rows to the three lists; ids must hold 1 + org
     * count + account count values laid out as in saveData.
     */
    private void packageSchemeObject(long[] ids, CentralScheme scheme, DynamicObject centralSchemeObject, List<Object[]> entityObjs, List<Object[]> accountObjs, List<Object[]> approverObjs, Long modelId, Date now, Long userId) {
        centralSchemeObject.set("id", ids[0]);
        centralSchemeObject.set("number", scheme.getNumber());
        centralSchemeObject.set("name", scheme.getName());
        centralSchemeObject.set("bizrange", scheme.getBizRangeId());
        centralSchemeObject.set("model", modelId);
        centralSchemeObject.set("entitynumber", scheme.getCentralEntity());
        centralSchemeObject.set("status", scheme.getStatus());
        centralSchemeObject.set("creater", userId);
        centralSchemeObject.set("createdate", now);
        centralSchemeObject.set("modifier", userId);
        centralSchemeObject.set("modifydate", now);

        List<Member> entities = scheme.getEntityMembers();
        List<Object[]> curEntities = new ArrayList<>(10);
        Set<Long> entityIds = new HashSet<>(16);
        // A member's longNumber holds the range text from the workbook, set by toObj, not a tree
        // long number; repeated org ids after the first kept one are skipped.
        for (int i = 0; i < entities.size(); i++) {
            if (entityIds.contains(entities.get(i).getId())) {
                continue;
            }
            Object[] obj = new Object[6];
            obj[0] = ids[0];
            obj[1] = entities.get(i).getId();
            // The common parent is computed from the whole org list on every pass, so every org
            // row of a scheme gets the same fcollectorgid.
            obj[2] = getCollectEntity(scheme.getEntityMembers());

            RangeEnum rangeByName = RangeEnum.getRangeByName(entities.get(i).getLongNumber());

            // Rows whose range text does not resolve to a RangeEnum are dropped without an error.
            // FSeq keeps the list index + 1, so dropped or repeated rows leave gaps, for example
            // seq 1 and 3.
            if (rangeByName != null) {
                obj[3] = rangeByName.getIndex();
                obj[4] = i + 1;
                obj[5] = ids[i + 1];
                entityObjs.add(obj);
                curEntities.add(obj);
                entityIds.add(entities.get(i).getId());
            }
        }

        List<Member> accounts = scheme.getAccountMembers();
        Set<Long> accountIds = new HashSet<>(16);
        for (int i = 0; i < accounts.size(); i++) {
            if (accountIds.contains(accounts.get(i).getId())) {
                continue;
            }
            Object[] obj = new Object[5];
            obj[0] = ids[0];
            obj[1] = accounts.get(i).getId();

            RangeEnum rangeByName = RangeEnum.getRangeByName(accounts.get(i).getLongNumber());
            if (rangeByName != null) {
                obj[2] = rangeByName.getIndex();
                obj[3] = i + 1;
                // Skips past the org ids: with 2 orgs, account index 0 takes ids[3].
                obj[4] = ids[i + entities.size() + 1];
                accountObjs.add(obj);
                accountIds.add(accounts.get(i).getId());
            }
        }

        Set<Long> approvers = scheme.getApprovers();

        // Approvers are linked to each kept org entry, not to accounts or the scheme: 2 org rows
        // and 3 approvers give 6 checker rows, each with a fresh pkid.
        curEntities.forEach(e -> {
            for (Long id : approvers) {
                Object[] obj1 = new Object[3];
                obj1[0] = e[5];
                obj1[1] = id;
                //明细标识字段
                obj1[2] = GlobalIdUtil.genGlobalLongId();
                approverObjs.add(obj1);
            }
        });
    }

    /**
     * 查找多个组织共同父节点
     */
    private Object getCollectEntity(List<Member> entityMembers) {
        List<String> entityMemberNumbers = new ArrayList<>(10);

        // For each org whose range resolves, the model cache expands the org number with that
        // range index into members, and their long numbers are pooled.
        for (int i = 0; i < entityMembers.size(); i++) {

            RangeEnum rangeByName = RangeEnum.getRangeByName(entityMembers.get(i).getLongNumber());
            if (rangeByName != null) {

                int orgScope = rangeByName.getIndex();
                String orgNumber = entityMembers.get(i).getNumber();

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber, orgScope);

                if (members != null && members.size() > 0) {
                    members.forEach(h -> entityMemberNumbers.add(h.getLongNumber()));
                }
            }
        }

        // The last shared segment is the number of the deepest common node, which is looked up
        // among Entity members; for "E!A!B" and "E!A!C" the prefix is [E, A] and the id of A is
        // returned. Null comes back when nothing is shared or the member is not found.
        List<String> sameParent = getSameParent(entityMemberNumbers);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        if (sameParent.size() > 0) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), sameParent.get(sameParent.size() - 1));
            if (member != null) {
                return member.getId();
            }
        }
        return null;
    }

    /**
     * 查找长编码中的共同父节点（截取长编码）
     */
    private List<String> getSameParent(List<String> memberList) {
        // The first long number seeds the prefix and each further one cuts it at the first
        // differing segment: "E!A!B" then "E!A!C" gives [E, A], and a longer "E!A!B!X" leaves [E,
        // A] unchanged. When matching reaches the last segment of the new long number the cut is
        // one shorter: [E, A, B] then "E!A" gives [E].
        List<String> longNumberList = new ArrayList<>(16);
        for (String longNumber : memberList) {
            String[] longNUmberStrArray = longNumber.split("!");
            // An empty prefix, on the first pass or after a cut to nothing, is replaced by the
            // next long number's segments.
            if (longNumberList.size() == 0) {
                longNumberList = Arrays.asList(longNUmberStrArray);
            } else {
                int n = longNumberList.size();

                for (int m = 0; m < longNumberList.size(); m++) {
                    if (!longNumberList.get(m).equals(longNUmberStrArray[m])) {
                        n = m;
                        break;
                    } else if (m == longNUmberStrArray.length - 1) {
                        n = longNUmberStrArray.length - 1;
                        break;
                    }
                }
                if (n < longNumberList.size()) {
                    longNumberList = longNumberList.subList(0, n);
                }
            }
        }
        return longNumberList;
    }

    /**
     * 校验导入的excel的正确性
     */
    private boolean validExcel(List<List<String>> dataList, ValidDataInfo validDataInfo) {

        // Removes the header from the caller's list, so the error workbook and toObj work on data
        // rows only.
        dataList.remove(0);
        boolean hasErr = false;

        String bizNumber = null;
        String schemeNumber = null;
        Map<String, String> schemeEntityNumberMap = new HashMap<>(16);
        Map<String, Integer> schemeNumberRowMap = new HashMap<>(16);
        CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData = instance.getCentralSchemeDataOfModel(getModelId());
        Map<String, Set<String>> quotedCentralSchemeNumberInfo = CentralApprovePlanService.getInstance().getQuotedCentralSchemeNumbers(getModelId());
        boolean isAddAndUpdate = isAddAndUpdate();

        for (int i = 0; i < dataList.size(); i++) {
            // Skips rows equal to 15 null cells; isEqualCollection compares element counts, so
            // order does not matter. Skipped rows get no prefix cell.
            List<String> emptyCollection = new ArrayList<>(Collections.nCopies(15, null));
            if (CollectionUtils.isEqualCollection(dataList.get(i), emptyCollection)) {
                continue;
            }
            List<String> row = dataList.get(i);
            // 错误信息备注列
            List<String> errMsgList = new ArrayList<>(4);
            Boolean isSchemeRow = Boolean.FALSE;
            // A filled number cell starts a new scheme; the first data row always counts as one so
            // that bizNumber is set before continuation rows use it. Continuation rows inherit
            // schemeNumber and bizNumber.
            if ((row.get(0) != null && !"".equals(row.get(0))) || i == 0){

                schemeNumber = row.get(0);
                bizNumber = row.get(2);
                isSchemeRow = Boolean.TRUE;
            }
            checkoutDataValid(row, errMsgList, bizNumber, isSchemeRow, schemeEntityNumberMap, schemeNumberRowMap, centralSchemeData, validDataInfo, isAddAndUpdate, quotedCentralSchemeNumberInfo);

            if (!errMsgList.isEmpty()) {
                hasErr = Boolean.TRUE;
                // Error messages are joined with commas into the new first cell; valid rows get
                // null there, so both shift by one column.
                row.add(0, StringUtils.join(errMsgList, ","));
            } else {
                // Only the first error-free row per scheme number is recorded, with i + 4 as the
                // worksheet row quoted in later messages, so index 0 is reported as row 4.
                if (isSchemeRow && schemeEntityNumberMap.get(schemeNumber) == null) {
                    schemeEntityNumberMap.put(schemeNumber, row.get(4));
                    schemeNumberRowMap.put(schemeNumber, i + 4);
                }
                row.add(0, null);
            }
        }
        return hasErr;
    }

    /**
     * 整行数据有效验证
     */
    private void checkoutDataValid(List<String> row, List<String> errMsgList, String bizNumber, Boolean isSchemeRow, Map<String, String> schemeEntityNumberMap, Map<String, Integer> schemeNumberRowMap, CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData, ValidDataInfo validDataInfo, boolean isAddAndUpdate, Map<String, Set<String>> quotedCentralSchemeNumberInfo) {

        // The org and account maps are scoped to the row's business model and are null when that
        // model was not resolved or had no such members.
        Map<String, Long> validBizModelInfo = validDataInfo.getValidBizModelInfo();
        Map<String, Long> validEntityInfo = validDataInfo.getValidEntityInfo().get(bizNumber);
        Map<String, Long> validAccountInfo = validDataInfo.getValidAccountInfo().get(bizNumber);
        Map<String, Long> validUserInfo = validDataInfo.getValidUserInfo();

        List<String> status = instance.getStatus();

        Set<String> rangeApproveEntityList = instance.getRangeApproveEntityList();
        Set<String> rangeApproveAccountList = instance.getRangeApproveAccountList();
        Set<String> allNames = centralSchemeData.getAllNames();
        Set<String> allNumbers = centralSchemeData.getAllNumberToSchemeMap().keySet();
        Map<String, CentralSchemeImportExportUtils.SimpleCentralScheme> allNumberToObjectMap = centralSchemeData.getAllNumberToSchemeMap();

        // Scheme-row columns: 0 number, 1 name, 2 business model, 4 central org, 6 approval org, 8
        // org range, 9 account, 11 account range, 12 approver, 14 status.
        if (isSchemeRow) {
            // isAnyBlank treats null, empty and whitespace-only cells alike; a missing required
            // cell skips all other checks on the row.
            if (StringUtils.isAnyBlank(row.get(0), row.get(1), row.get(2), row.get(4), row.get(6), row.get(8), row.get(9), row.get(11), row.get(12), row.get(14))) {
                errMsgList.add(ResManager.loadKDString("必录项未填", "CentralSchemeImportPlugin_7", "epm-eb-formplugin", new Object[0]));
            } else {
                if (!CheckStringsUtil.checkAllowNumStart(row.get(0))) {
                    errMsgList.add(ResManager.loadKDString("编码只可包含半角数字和半角字母", "CentralSchemeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                } else if (row.get(0).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("编码最多支持75个字符", "CentralSchemeImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                } else {
                    boolean existRepeatNumber = allNumbers.contains(row.get(0));
                    // A stored number is an error only in add-only mode; in add-and-update mode it
                    // means the stored scheme will be replaced.
                    if (!isAddAndUpdate && existRepeatNumber) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该编码的方案", "CentralSchemeImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
                CentralSchemeImportExportUtils.SimpleCentralScheme centralSchemeDto = allNumberToObjectMap.get(row.get(0));
                if (!checkAllowNameStart(row.get(1))) {
                    errMsgList.add(ResManager.loadKDString("名称格式只可包含中英文,数字或英文括号、横杠、下划线。", "CentralSchemeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                } else if (row.get(1).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("名称最多支持75个字符", "CentralSchemeImportPlugin_12", "epm-eb-formplugin", new Object[0]));
                } else {
                    boolean existRepeatName = allNames.contains(row.get(1));
                    // When updating, a name already in use passes only if it is the stored name of
                    // the scheme with this number; another scheme's name, or an existing name
                    // under a new number, fails.
                    if (isAddAndUpdate && existRepeatName && (centralSchemeDto == null || !row.get(1).equals(centralSchemeDto.getName()))) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该名称的方案", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    } else if (!isAddAndUpdate && existRepeatName) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该名称的方案", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // A stored scheme may not move to another business model on update; otherwise the
                // model number must be among those found in this model.
                if(isAddAndUpdate && centralSchemeDto != null && centralSchemeDto.getBizRangeNumber() != null && !centralSchemeDto.getBizRangeNumber().equals(row.get(2))){
                    errMsgList.add(ResManager.loadResFormat("更新数据时不能修改业务模型,原业务模型为(%1)", "CentralSchemeImportPlugin_14",
                            "epm-eb-formplugin", new Object[]{centralSchemeDto.getBizRangeNumber()}));
                }else if (validBizModelInfo.size() < 1 || !validBizModelInfo.containsKey(row.get(2))) {
                    errMsgList.add(ResManager.loadKDString("该体系下不存在该业务模型", "CentralSchemeImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
                // Org, account and range checks run only when the business model resolved, because
                // their lookups are keyed by it.
                if (validBizModelInfo.containsKey(bizNumber)) {
                    // Compares with the central org of an earlier error-free row that has the same
                    // scheme number.
                    if (schemeEntityNumberMap.get(row.get(0)) != null && !row.get(4).equals(schemeEntityNumberMap.get(row.get(0)))) {
                        errMsgList.add(ResManager.loadResFormat("与第%1行归口方案编码相同，归口组织不同", "CentralSchemeImportPlugin_16", "epm-eb-formplugin", new Object[]{schemeNumberRowMap.get(row.get(0))}));
                    }
                    if (validEntityInfo == null || !validEntityInfo.containsKey(row.get(4))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该归口组织", "CentralSchemeImportPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                    if (validEntityInfo == null || !validEntityInfo.containsKey(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批编制组织", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                    }
                    // "Entity" and "Account" are compared literally as the root member numbers.
                    if ("Entity".equals(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织不能选取根节点", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!rangeApproveEntityList.contains(row.get(8))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                    }
                    if (validAccountInfo == null || !validAccountInfo.containsKey(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批科目", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                    }
                    if ("Account".equals(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("审批科目不能选取根节点", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!rangeApproveAccountList.contains(row.get(11))) {
                        errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                }
                if (!validUserInfo.containsKey(row.get(12))) {
                    errMsgList.add(ResManager.loadKDString("不存在该审批人", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                }
                // status.get(1) is the value refused, in add-and-update mode, for schemes still
                // referenced by approval plans; the plan numbers are listed in the message.
                if (isAddAndUpdate && status.get(1).equals(row.get(14)) && quotedCentralSchemeNumberInfo.containsKey(row.get(0))) {
                    errMsgList.add(ResManager.loadResFormat("该归口方案被审批方案(%1)引用，不能关闭。", "CentralSchemeImportPlugin_25", "epm-eb-formplugin",
                            new Object[]{kd.bos.dataentity.utils.StringUtils.join(quotedCentralSchemeNumberInfo.get(row.get(0)).toArray(), ",")}));
                }
                if (!status.contains(row.get(14))) {
                    errMsgList.add(ResManager.loadKDString("状态只可以为[启用]或[关闭]", "CentralSchemeImportPlugin_31", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else {
            // Continuation rows check only the cells they fill, and a filled org or account also
            // needs its range.
            if (validBizModelInfo.size() > 0 && validBizModelInfo.containsKey(bizNumber)) {
                if (row.get(6) != null && !"".equals(row.get(6)) && (validEntityInfo == null || !validEntityInfo.containsKey(row.get(6)))) {
                    errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批编制组织", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                if ("Entity".equals(row.get(6))) {
                    errMsgList.add(ResManager.loadKDString("审批编制组织不能选取根节点", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(8) != null && !"".equals(row.get(8)) && !rangeApproveEntityList.contains(row.get(8))) {
                    errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
                if (!StringUtil.isEmptyString(row.get(6)) && StringUtil.isEmptyString(row.get(8))){
                    errMsgList.add(ResManager.loadKDString("请填写审批组织范围", "CentralSchemeImportPlugin_27", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(9) != null && !"".equals(row.get(9)) && (validAccountInfo == null || !validAccountInfo.containsKey(row.get(9)))) {
                    errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批科目", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                }
                if ("Account".equals(row.get(9))) {
                    errMsgList.add(ResManager.loadKDString("审批科目不能选取根节点", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(11) != null && !"".equals(row.get(11)) && !rangeApproveAccountList.contains(row.get(11))) {
                    errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                }
                if (!StringUtil.isEmptyString(row.get(9)) && StringUtil.isEmptyString(row.get(11))){
                    errMsgList.add(ResManager.loadKDString("请填写审批科目范围", "CentralSchemeImportPlugin_28", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(12) != null && !"".equals(row.get(12)) && !validUserInfo.containsKey(row.get(12))) {
                    errMsgList.add(ResManager.loadKDString("不存在该审批人", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Columns sit one to the right of those in checkoutDataValid because of the error cell: 1
     * number, 2 name, 3 business model, 5 central org, 7 approval org, 9 org range, 10 account, 12
     * account range, 13 approver, 15 status.
     */
    private List<CentralScheme> toObj(List<List<String>> dataList, ValidDataInfo validDataInfo) {
        List<CentralScheme> centralSchemes = new ArrayList<>();

        Map<String, CentralScheme> centralSchemeMap = new HashMap<>(16);

        Map<String, Long> validBizModelInfo = validDataInfo.getValidBizModelInfo();
        Map<String, Map<String, Long>> validEntityInfo = validDataInfo.getValidEntityInfo();
        Map<String, Map<String, Long>> validAccountInfo = validDataInfo.getValidAccountInfo();
        Map<String, Long> validUserInfo = validDataInfo.getValidUserInfo();
        String bizModelNumber = "";

        for (List<String> list : dataList) {
            if (list == null || list.size() <= 0) {
                continue;
            }

            if (!"".equals(list.get(1)) && list.get(1) != null) {
                // A repeated scheme number reuses the same object, so its later rows merge into it
                // and the header fields take the latest scheme row's values.
                CentralScheme centralScheme = centralSchemeMap.get(list.get(1));
                if (centralScheme == null) {
                    centralScheme = new CentralScheme();
                }
                centralScheme.setNumber(list.get(1));
                centralScheme.setName(list.get(2));

                // Carries over to continuation rows, which have no business model cell.
                bizModelNumber = list.get(3);
                centralScheme.setBizRangeId(validBizModelInfo.get(bizModelNumber));
                if (validEntityInfo.get(bizModelNumber) != null) {
                    centralScheme.setCentralEntity(validEntityInfo.get(bizModelNumber).get(list.get(5)));
                }

                // True only when the cell equals the localized enable text; any other value,
                // including the closed text, gives false.
                centralScheme.setStatus(ResManager.loadKDString("启用", "CentralSchemeImportPlugin_29", "epm-eb-formplugin", new Object[0]).equals(list.get(15)) ? Boolean.TRUE : Boolean.FALSE);

                // A repeated number adds the same object to the list again; the list only tracks
                // the current scheme and is replaced by the map values at the end.
                centralSchemes.add(centralScheme);
                centralSchemeMap.put(centralScheme.getNumber(), centralScheme);
            }
            // Continuation rows attach to the most recently started scheme.
            CentralScheme centralScheme = centralSchemes.get(centralSchemes.size() - 1);
            if (!StringUtil.isEmptyString(list.get(7)) && !StringUtil.isEmptyString(list.get(9)) && validEntityInfo.get(bizModelNumber) != null) {
                Member entityMember = new Member();
                entityMember.setId(validEntityInfo.get(bizModelNumber).get(list.get(7)));
                entityMember.setNumber(list.get(7));
                // The range text is stored in longNumber for packageSchemeObject to resolve
                // through RangeEnum.
                entityMember.setLongNumber(list.get(9));
                if (centralScheme.getEntityMembers().size() > 0) {
                    // The same member with the same range replaces its earlier entry; the same
                    // member with another range is kept until packageSchemeObject skips the
                    // repeated id.
                    centralScheme.getEntityMembers().removeIf(k -> k.getId().equals(entityMember.getId()) && k.getLongNumber().equals(entityMember.getLongNumber()));
                }
                centralScheme.getEntityMembers().add(entityMember);

            }
            if (!StringUtil.isEmptyString(list.get(10)) && !StringUtil.isEmptyString(list.get(12)) && validAccountInfo.get(bizModelNumber) != null) {
                Member accountMember = new Member();
                accountMember.setId(validAccountInfo.get(bizModelNumber).get(list.get(10)));
                accountMember.setNumber(list.get(10));
                accountMember.setLongNumber(list.get(12));
                if (centralScheme.getAccountMembers().size() > 0) {
                    centralScheme.getAccountMembers().removeIf(k -> k.getId().equals(accountMember.getId()) && k.getLongNumber().equals(accountMember.getLongNumber()));
                }
                centralScheme.getAccountMembers().add(accountMember);

            }
            if (!StringUtil.isEmptyString(list.get(13))) {
                // The approver id is looked up by user number; getApprovers is a set, so repeated
                // approvers collapse.
                centralScheme.getApprovers().add(validUserInfo.get(list.get(13)));
            }
        }
        if (centralSchemeMap.size() > 0) {
            // One object per number; HashMap order, so the result does not follow workbook order.
            centralSchemes = new ArrayList<>(centralSchemeMap.values());
        }
        return centralSchemes;
    }

    private void downImportTemplate() {

        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme.xlsx");
        // Passes false where the error path passes true, giving the title row without the error
        // column.
        instance.modifyTitleRow(excelWriter, false);
        instance.createDimExplain(excelWriter);

        // The file name carries today's date in yyyyMMdd form.
        String fileName = ResManager.loadResFormat("归口方案引入模板%1.xlsx", "CentralSchemeImportPlugin_30", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);

        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    @Override
    public Long getModelId() {
        // The model id is cached as a string; the first call reads the "model" custom parameter,
        // and toString throws if that parameter is absent.
        String modelId = this.getPageCache().get("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // URLs are appended to the cached list, so it grows with each upload until afterRemove
        // takes entries out.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        for (Object url : evt.getUrls()) {
            // Each URL entry in the event is a map whose "url" value is kept.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // 从缓存中删除
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            // Nothing was cached, so there is nothing to remove.
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) (((Map) object).get("url"));
            // List.remove drops only the first equal entry for each removed URL.
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    private boolean isAddAndUpdate() {
        // The radio group picks the import mode; any other value is add-only, where stored numbers
        // and names are errors.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    /**
     * 返回引用该方案的审批计划名称，未被引用时返回null
     */
    private String checkIsUsed(String number) {
        // Loads the scheme id by number within the current model; returns the name of the first
        // approval plan found for it, or null when the scheme or any plan is missing.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_centralscheme", "id", new QFilter[]{new QFilter("number", QCP.equals, number).and(new QFilter("model", QCP.equals, getModelId()))});
        if (object != null) {
            List<ApprovePlanDto> approvePlan = CentralApprovePlanService.getInstance()
                    .getApprovePlanByCentralPlanIds(object.getLong("id"), getModelId());
            if (approvePlan.size() > 0) {
                return approvePlan.get(0).getName();
            }
        }
        return null;
    }

    private boolean checkAllowNameStart(String name) {
        //名称只可包含汉字、字母、数字、英文括号、下划线和横杠
        String pattern = "[\\u4E00-\\u9FA5A-Za-z0-9()_\\-]+$";
        Pattern pattern1 = Pattern.compile(pattern);
        Matcher matcher = pattern1.matcher(name);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 获取Excel中业务模型、组织、科目、审批人的有效数据
     */
    private ValidDataInfo getExcelValidInfo(List<List<String>> dataList) {

        Long modelId = getModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();

        Set<String> bizModelNumberInExcel = new HashSet<>(16);
        Set<String> userNumberInExcel = new HashSet<>(16);
        Map<String, Set<String>> accountNumberInExcel = new HashMap<>(16);
        Map<String, Set<String>> entityNumberInExcel = new HashMap<>(16);
        String bizNumber = "";
        // Starts at 1 to skip the header, which is still present at this point.
        for (int i = 1; i < dataList.size(); i++) {

            List<String> row = dataList.get(i);
            List<String> emptyCollection = new ArrayList<>(Collections.nCopies(15, null));

            if (CollectionUtils.isEqualCollection(row, emptyCollection)) {
                continue;
            }
            // The business model carries over to later rows; rows before the first filled one
            // collect under the "" key.
            if (StringUtils.isNotBlank(row.get(2))) {
                bizModelNumberInExcel.add(row.get(2));
                bizNumber = row.get(2);
            }

            // Central org (column 4) and approval org (column 6) share one number set per business
            // model.
            Set<String> entityNumbers = entityNumberInExcel.computeIfAbsent(bizNumber, e -> new HashSet<>());
            if (StringUtils.isNotBlank(row.get(4))) {
                entityNumbers.add(row.get(4));
            }
            if (StringUtils.isNotBlank(row.get(6))) {
                entityNumbers.add(row.get(6));
            }
            if (StringUtils.isNotBlank(row.get(9))) {
                Set<String> numbers = accountNumberInExcel.computeIfAbsent(bizNumber, e -> new HashSet<>());
                numbers.add(row.get(9));
            }
            if (StringUtils.isNotBlank(row.get(12))) {
                userNumberInExcel.add(row.get(12));
            }
        }

        ValidDataInfo validDataInfo = new ValidDataInfo();
        Map<String, Long> validBizModelInfo = new HashMap<>(16);
        // Only business models of the current model are accepted; the result maps number to id.
        DynamicObjectCollection bizModelObjects = QueryServiceHelper.query("eb_businessmodel", "id,number", new QFilter("number", QCP.in, bizModelNumberInExcel)
                .and(new QFilter("model", QCP.equals,modelId)).toArray());

        if(bizModelObjects != null){
            for (DynamicObject object: bizModelObjects) {
                validBizModelInfo.put(object.getString("number"),object.getLong("id"));
            }
            validDataInfo.setValidBizModelInfo(validBizModelInfo);
        }

        for (Map.Entry<String, Set<String>> entry : entityNumberInExcel.entrySet()) {
            String bizModelNumber = entry.getKey();
            Set<String> entityNumbers = entry.getValue();
            Long bizModelId = validBizModelInfo.get(bizModelNumber);
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                // If the business model has an Entity view, org numbers are resolved through that
                // view's members; otherwise through the entity member tree.
                Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, "Entity");
                Map<String, Long> validEntityInfo = getCurBizModelValidEntity(modelId, bizModelId, viewId, entityNumbers);
                validDataInfo.getValidEntityInfo().put(bizModelNumber, validEntityInfo);
            }
        }

        for (Map.Entry<String, Set<String>> entry : accountNumberInExcel.entrySet()) {
            String bizModelNumber = entry.getKey();
            Set<String> accountNumbers = entry.getValue();
            Long bizModelId = validBizModelInfo.get(bizModelNumber);
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                Map<String, Long> validAccountInfo = getCurBizModelValidAccount(modelId, bizModelId, accountNumbers);
                validDataInfo.getValidAccountInfo().put(bizModelNumber, validAccountInfo);
            }
        }

        // Users are matched by number across the whole system, not per model; toMap throws if two
        // users share a number.
        DynamicObjectCollection userObjects = QueryServiceHelper.query("bos_user", "id,number,name", new QFilter("number", QCP.in, userNumberInExcel).toArray());
        if (userObjects != null ) {
            Map<String, Long> validUserInfo =  userObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
            validDataInfo.setValidUserInfo(validUserInfo);
        }

        return validDataInfo;
    }

    private Map<String, Long> getCurBizModelValidAccount(Long modelId, Long bizModelId, Set<String> accountNumbers) {
        // Accounts must belong to one of the business model's datasets; a non-null permission set
        // further limits them to readable members, while null adds no filter.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers("Account", modelId, bizModelId, DimMembPermType.READ, true);

        QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("dataset", QCP.in, datasetIds)
                .and("number", QCP.in, accountNumbers);
        if (permMembNumbers != null) {
            qFilter.and("number", QCP.in, permMembNumbers);
        }
        DynamicObjectCollection accountObjects = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id,number", qFilter.toArray());
        if (accountObjects != null){
            return accountObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        }

        return new HashMap<>(0);
    }

    private Map<String, Long> getCurBizModelValidEntity(Long modelId, Long bizModelId, Long viewId, Set<String> entityNumbers) {
        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers("Entity", modelId, bizModelId, DimMembPermType.READ, true);
        QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("number", QCP.in, entityNumbers);

        if (permMembNumbers != null) {
            qFilter.and("number", QCP.in, permMembNumbers);
        }

        // Without a view, ids come from the member tree; with one, eb_viewmember supplies
        // memberid, the id of the underlying member, so both branches return member ids keyed by
        // number.
        if (IDUtils.isEmptyLong(viewId)) {
            DynamicObjectCollection entityObjects = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number",
                    qFilter.toArray());
            if (entityObjects != null){
                return entityObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
            }
        } else {
            qFilter.and("view", QCP.equals, viewId);
            DynamicObjectCollection entityObjects = QueryServiceHelper.query("eb_viewmember", "number,memberid", qFilter.toArray());
            if (entityObjects != null){
                return entityObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("memberid")));
            }
        }
        return new HashMap<>(0);
    }
}
