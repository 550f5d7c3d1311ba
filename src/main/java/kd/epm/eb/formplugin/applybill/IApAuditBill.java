/*
 * Default methods for a budget application bill shown in a central-approval view: they decide
 * which buttons, entries, columns and rows are hidden or locked, colour adjusted cells, and save
 * adjustment records. Approval parameters come as JSON from the form parameter or page cache
 * "applyAuditParam" and are read back through getCentralAppShowInfo. selectRowDimEnableMemb builds
 * per-dimension lock rules and caches them under "RowDimEnableMemb". dealDisableDimMemb and
 * getLockRowIndex read those rules back, so it has to run before them. initAdjustRecord caches
 * past adjusted columns under "AdjustedColumn", which setAdjustedColumnSign merges with the
 * current edits to style cells.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.ControlDimMembInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.CentralAppBillApproveInfo;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields of its own: all shared state lives in the page cache and the form show
 * parameter, so every method reads it from there again.
 */
public interface IApAuditBill extends IApplyBill {

    /**
     * 控制预算审批单据按钮状态
     *
     * @param fieldStatus 按钮状态对象
     */
    default void setAuditTypeBillBtnStatus(BillFieldStatus fieldStatus){
        //申报日期、申请人
        fieldStatus.addDisableKeys("applydate","proposer");
        // Submit is hidden here for every status; near the end of this method it is added to the
        // show keys again, but only for the audit-fail status.
        fieldStatus.addHideKeys("submit","unsubmit","btn_c_view","btn_viewappbill","btn_selappbill","statistics");
        //不显示删除行
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        // getCentralAppShowInfo falls back to an empty object rather than null, so only the status
        // values decide which branch runs.
        CentralAppShowInfo showInfo = getCentralAppShowInfo();
        // Status "D", status "F" or the notApprove display status each make the bill read-only:
        // saving is hidden, adding rows is disabled and the detail entry is disabled.
        if (showInfo.getStatus().equals("D") ||showInfo.getStatus().equals("F") || "notApprove".equals(showInfo.getBillShowStatus())){
            //已提交，已审核，未审批  不能保存(暂存)和所有操作
            fieldStatus.addDisableKeys(ApplyBillConstant.btns_saveentity);
            fieldStatus.addHideKeys("save");
            fieldStatus.addDisableKeys(ApplyBillConstant.btns_newentry);
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
            //下方的附件和审批依据
            fieldStatus.addDisableKeys("flexpanelap");
        }

        //未审批时只可查看单据
        if ("notApprove".equals(showInfo.getBillShowStatus())){
            //不显示驳回
            fieldStatus.addHideKeys(ApplyBillConstant.btns_rejectrow);
            //查看驳回流水
            fieldStatus.addHideKeys("btn_viewreject");
            //查看驳回流水和参考数据 的部分
            fieldStatus.addHideKeys("viewrejectlogpanel","sourcebill");
            //附件的上传部分
            fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment);
            //附件部分
            fieldStatus.addDisableKeys("attachmentpanelap");
        }else {
            //附件部分
            fieldStatus.addEnableKeys("attachmentpanelap");
            // The reject log, the reference source bill and attachment upload are shown in every
            // state except notApprove.
            fieldStatus.addShowKeys("btn_viewreject");
            fieldStatus.addShowKeys("viewrejectlogpanel","sourcebill");
            fieldStatus.addShowKeys(ApplyBillConstant.btns_viewattachment);
        }

        //重新提交单据
        CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
        if (centralAppShowInfo != null){
            //当状态为审核驳回状态的时候可以重新提交单据
            String status = centralAppShowInfo.getStatus();
            // Only the audit-fail status brings back the submit button hidden above, so a rejected
            // bill can be sent again.
            if (AppBillStatusEnum.AUDITFAIL.getNumber().equals(status)){
                fieldStatus.addShowKeys("submit");
            }
        }

    }



    /**
     * Recolours just the one edited cell, given by entity, row and column, instead of restyling
     * the whole entry as setAdjustedColumnSign does.
     */
    @Override
    default void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex){
        //设置颜色
        BgApplyBillUtils.getInstance().setOneAdjustedColumnColor(this.getView(),entityKey,rowIndex,columnKey);

    }
    /**
     * 其他维度存在锁定成员时,过滤模板数据
     * @param fieldStatus 单据字段状态对象
     * @param entryInfo   事件参数
     */
    default void dealDisableDimMemb(BillFieldStatus fieldStatus,BgApplyENtryInfo entryInfo){
        // Reads the lock rules cached by selectRowDimEnableMemb; the call returns null when
        // nothing has been cached yet.
        Map<String,ControlDimMembInfo> controlMembInfo = getOrCacheRowDimContrlMemb(null);
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        entryInfo.getEntryTemplateConfig().forEach((entryKey,tempConfig)->{
            // Business entries are skipped, so only detail entries are checked for locks.
            if(!applyBillUtils.isBizEntry(entryKey)){
                //1.判断隐藏维度成员是否锁定
                Map<String, Long> hiddenDimMemMap = tempConfig.getHiddenDimMemMap();
                // The return inside this loop leaves only the lambda for the current entry: one
                // locked hidden member disables the whole entry and skips steps 2 and 3 for it,
                // while the remaining entries are still checked.
                for (Map.Entry<String, Long> dimMembEntry : hiddenDimMemMap.entrySet()) {
                    //维度编码
                    String dimNum = dimMembEntry.getKey();
                    //成员
                    Long membId = dimMembEntry.getValue();
                    //配置的锁定的成员信息
                    ControlDimMembInfo controlDimMembInfo = controlMembInfo.get(dimNum);
                    // A dimension with no rule gives a null list, which isLock treats as not
                    // locked.
                    List<Pair<Boolean, Set<Long>>> controlMembIds = controlDimMembInfo == null ? null :controlDimMembInfo.getCtrlDimMembers();
                    if(isLock(membId, controlMembIds)){
                        fieldStatus.addDisableKeys(entryKey);
                        return;
                    }
                }
                //2.判断动态维度成员是否锁定
                for (BaseColumn column : tempConfig.getEntryColumns()) {
                    // Gives the dimension members bound to this column, or null when the column is
                    // not mapped to members.
                    List<DataMapDimension> colDimColumnMembInfo = ApplyTemplateUtils.getColDimColumnMembInfo(column);
                    if(colDimColumnMembInfo!=null){
                        for (DataMapDimension dimMembInfo : colDimColumnMembInfo) {
                            long dimId = dimMembInfo.getDimensionId();
                            long membId = dimMembInfo.getDimensionRememberId();
                            String dimNum =  dimMembInfo.getDimNum();
                            // The lock map is keyed by dimension number, so the id is first turned
                            // into its dimension; ids that are not found in the model cache are
                            // skipped.
                            Dimension dimension = modelCacheHelper.getDimension(dimId);
                            if(dimension!=null){
                                ControlDimMembInfo controlDimMembInfo = controlMembInfo.get(dimension.getNumber());
                                List<Pair<Boolean, Set<Long>>> controlMembIds = controlDimMembInfo == null ? null :controlDimMembInfo.getCtrlDimMembers();
                                if(isLock(membId, controlMembIds)){
                                    fieldStatus.addColumnDisableKeys(column.getKey());
                                    // Leaves only the loop over this column's members, since one
                                    // locked member is enough; the next column is still checked.
                                    break;
                                }
                            }
                        }
                    }
                }
                //3.动态维度配置成员过滤
                List<Integer> toLockRow = getLockRowIndex(null,tempConfig,entryKey,controlMembInfo);
                if(toLockRow.size()>0){
                    // computeIfAbsent adds to any rows already disabled for this entry instead of
                    // replacing them, and the set drops duplicates.
                    Set<Integer> rowIndex = fieldStatus.getDisableRowIndex()
                            .computeIfAbsent(entryKey, key -> new HashSet<>(16));
                    rowIndex.addAll(toLockRow);
                }
            }
        });
    }


    /**
     * 初始化调整记录
     * @param centralAppShowInfo 授权数据
     * @param bgApplyENtryInfo 当前预算申报单模板信息
     */
    default void initAdjustRecord(CentralAppShowInfo centralAppShowInfo,BgApplyENtryInfo bgApplyENtryInfo) {

        //口径
        Set<String> refBillNumbs = new HashSet<>(16);
        // Both number lists may be null, so each one is added only when present.
        if(centralAppShowInfo.getRefedBillNos()!=null){
            refBillNumbs.addAll(centralAppShowInfo.getRefedBillNos());
        }
        if(centralAppShowInfo.getReportBillNos()!=null){
            refBillNumbs.addAll(centralAppShowInfo.getReportBillNos());
        }
        //审批链上的单据也查询出来
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(centralAppShowInfo.getCentralAppChain());
        refBillNumbs.addAll(centralAppChainsBillSet);
        // Blank numbers are dropped before the filter is built from this set.
        refBillNumbs.remove("");
        // Matches a bill number exactly or any number that starts with it; for the number AB01,
        // both AB01 and AB01-2 match. With an empty set, only the empty in-clause is left.
        QFilter qFilter = new QFilter("approvebillno","in",refBillNumbs);
        if(refBillNumbs.size()>0){
            for (String refBillNumb : refBillNumbs) {
                qFilter.or("approvebillno","like",refBillNumb+"%");
            }
        }
        //1.查询所有的调整纪录
        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(qFilter);

        //2.查询当前预算申报单模板配置信息
        Map<Long, EntryTemplateConfig> allTempConfig = new HashMap<>(16);
        // Maps template id to entry key so that records, which carry template ids, can be grouped
        // under the entry keys the grid uses.
        Map<Long, String> tempIdMapEntryKey = new HashMap<>(16);
        bgApplyENtryInfo.getEntryTemplateConfig().forEach((entityKey,tempConfig)->{
            //明细的
            if(!BgApplyBillUtils.getInstance().isBizEntry(entityKey)){
                // Only detail entries are indexed, so records for business entries find no
                // template here.
                allTempConfig.put(tempConfig.getTemplateID(),tempConfig);
                tempIdMapEntryKey.put(tempConfig.getTemplateID(),entityKey);
            }
        });

        //3.提取调整纪录中调整的列  全局变量 维度成员组合 - 列  - 是否已调整
        Map<String, Map<String, Set<String>>> adjustedColumn = ApplyBillPluginUitl.selectAdjustColumn(appAdjustRecords,allTempConfig,tempIdMapEntryKey);

        //4.页面缓存
        getOrCacheAdjustedColumn(adjustedColumn);
    }

    /**
     * 获取或缓存已调整列记录
     * @param adjustedColumn 调整的列信息
     * @return 调整的列信息
     */
    default Map<String, Map<String, Set<String>>> getOrCacheAdjustedColumn(Map<String, Map<String, Set<String>>> adjustedColumn){
        //为空时读取页面缓存，否则写入页面缓存
        if(adjustedColumn==null){
            // With a null argument this reads the cache and returns an empty map when nothing is
            // stored, so callers can call get on the result without a null check.
            String cacheStr = this.getCacheOfPage().get("AdjustedColumn");
            if(StringUtils.isNotEmpty(cacheStr)){
                adjustedColumn = SerializationUtils.deSerializeFromBase64(cacheStr);
            }else{
                adjustedColumn = new HashMap<>(16);
            }
        }else{
            // A non-null argument overwrites the whole cached value, an empty map included, and
            // that same argument is returned.
            this.getCacheOfPage().put("AdjustedColumn", SerializationUtils.serializeToBase64(adjustedColumn));
        }
        return adjustedColumn;
    }

    /**
     * 更新 调整的列 信息
     * @param bgApplyENtryInfo 模板实体参数信息
     */
    default void setAdjustedColumnSign(BgApplyENtryInfo bgApplyENtryInfo){
        bgApplyENtryInfo.getEntryTemplateConfig().forEach((entryKey,tempInfo)->{
            // Business entries never get adjusted-column styling.
            if(BgApplyBillUtils.getInstance().isBizEntry(entryKey)){
                return;
            }
            // Builds a list of row indexes for all current rows of the entry, so every row is
            // restyled.
            int rowCount = this.getDataModel().getEntryRowCount(entryKey);
            List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
            setAdjustedColumnSign(entryKey,tempInfo,rowsIndex);
        });
    }



    /**
     * 更新 调整的列 信息 一部分
     * @param entityKey 入口标识
     * @param tempConfig 模板配置信息
     * @param rowIndex 那些行需要更新
     */
    default void setAdjustedColumnSign(String entityKey,EntryTemplateConfig tempConfig,List<Integer> rowIndex){
        // Both lookups are per entry key: past adjustments keyed by member combination, and
        // current edits from getOrCacheColumnInitData keyed by row id.
        Map<String,Set<String>> adjustedColumn = getOrCacheAdjustedColumn(null).get(entityKey);
        Map<Long, Map<String, Object>> currentChangedColumns = getOrCacheColumnInitData(null).get(entityKey);
        // When neither past nor current changes exist for this entry, the grid is left untouched.
        if(adjustedColumn!=null || currentChangedColumns!=null){
            DynamicObjectCollection entityDatas = this.getDataModel().getEntryEntity(entityKey);
            EntryGrid entryGrid  = this.getView().getControl(entityKey);
            setAdjustedColumnSign(entryGrid,entityDatas,adjustedColumn,currentChangedColumns,tempConfig,rowIndex);
        }
    }


    /**
     * 给已调整的列设置单元格样式
     * @param entryGrid 入口控件
     * @param allEntityDatas 入口数据
     * @param adjustedColumn 过去调整的列
     * @param currentChangedColumns 当前修改的列
     * @param tempConfig 模板配置信息
     * @param rowIndex 需要设置的行
     */
    default void setAdjustedColumnSign(EntryGrid entryGrid,DynamicObjectCollection allEntityDatas,Map<String,Set<String>> adjustedColumn,
                                       Map<Long,Map<String, Object>> currentChangedColumns,EntryTemplateConfig tempConfig,
                                          List<Integer> rowIndex){
        // An empty entry or a missing grid control makes this a no-op.
        if(allEntityDatas.size()>0 && entryGrid!=null){
            StringBuilder sb = new StringBuilder(16);
           List<CellStyle> cellStyleList = new ArrayList<>(16);
            Set<String> columnKeys = new HashSet<>(16);
            BgApplyBillUtils bgApplyBillUtils = BgApplyBillUtils.getInstance();
            for (Integer index : rowIndex) {
                // The set is reused across rows and cleared here so one row's columns do not carry
                // over to the next.
                columnKeys.clear();
                // Each index must be a valid row of allEntityDatas, or get fails.
                DynamicObject row = allEntityDatas.get(index);
                //过去的修改
                if(adjustedColumn!=null){
                    // Builds the row's member combination string from the template's dimension
                    // columns in order; it has to match the keys selectAdjustColumn produced, or
                    // past adjustments are not found.
                    String membStr = ApplyBillPluginUitl.selectDimMembIdStr(sb,row, tempConfig.getDimKeysList());
                    Set<String> keys = adjustedColumn.get(membStr);
                    if(keys!=null){
                        columnKeys.addAll(keys);
                    }
                }
                //当前修改
                if(currentChangedColumns!=null){
                    // Current edits are keyed by the row's id, not by its position.
                    Long rowId = row.getLong("id");
                    Map<String,Object>  kvs = currentChangedColumns.get(rowId);
                    if(kvs!=null){
                        columnKeys.addAll(kvs.keySet());
                    }
                }
                if(columnKeys.size()>0){
                    // The set union gives a column changed both earlier and now a single style
                    // entry.
                    for (String field : columnKeys) {
                        CellStyle cellStyle = bgApplyBillUtils.createCellStype(field, index);
                        cellStyleList.add(cellStyle);
                    }
                }
            }
            if(!cellStyleList.isEmpty()) {
                // All styles for all requested rows are sent to the grid in one call.
                entryGrid.setCellStyle(cellStyleList);
            }
        }
    }


    /**
     * 获取锁定的行
     *
     * @param rowNums 行序号
     * @param tempConfig 当前入口的模板信息
     * @param entryKey 入口标识
     * @return 锁定的行号集合
     */
    default List<Integer> getLockRowIndex(List<Integer> rowNums, EntryTemplateConfig tempConfig, String entryKey, Map<String, ControlDimMembInfo> rowDimContrlMembs) {
        //入口数据
        DynamicObjectCollection entityDatas = this.getDataModel().getEntryEntity(entryKey);
        // Row indexes are added in the order of rowNums, each at most once.
        List<Integer> toLockRow = new ArrayList<>(16);
        if(!entityDatas.isEmpty()){
            //列对应的维度编码
            Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
            // A null rowNums means every row of the entry is checked.
            if(rowNums==null){
                rowNums = CommonServiceHelper.buildIntArrays(entityDatas.size());
            }
            for (Integer integer : rowNums) {
                int rowIndex = integer;
                DynamicObject rowObj = entityDatas.get(rowIndex);
                //判断当前行对应的维度是否被锁定
                for (String dimColumnKey : tempConfig.getDimKeysList()) {
                    // A column with no mapped dimension gives a null number, and the map lookup
                    // then yields no rule.
                    String dimNum = columnMapDimNum.get(dimColumnKey);
                    ControlDimMembInfo controlDimMembInfo = rowDimContrlMembs.get(dimNum);
                    List<Pair<Boolean, Set<Long>>> controlMembIds = controlDimMembInfo == null ? null :controlDimMembInfo.getCtrlDimMembers();
                    DynamicObject membObj = rowObj.getDynamicObject(dimColumnKey);
                    boolean isLock = false;
                    // The non-detail check runs only when the dimension has no approval-level
                    // setting; the flag is set by selectRowDimEnableMemb for dimensions from the
                    // approval member levels.
                    if(controlDimMembInfo==null || !controlDimMembInfo.isHasAuditDimSeting()){
                        //非明细成员的判断
                        isLock = isLockNotDetail(tempConfig,entryKey,dimNum,dimColumnKey,rowObj);
                    }
                    if(!isLock){
                        //明细成员
                        isLock = isLock(controlMembIds,membObj);
                    }

                    //特殊操作 业务科目下的 合计行
                    if(!BgApplyBillUtils.getInstance().isBizEntry(entryKey)){
                        // In detail entries, a row whose subtotal flag is set is never locked by a
                        // member rule, because its members may lie outside the allowed range.
                        String subtotalKey = tempConfig.getSubtotalKey();
                        boolean subtotal = rowObj.getBoolean(subtotalKey);
                        //如果是合计行，成员锁定是特殊处理，有可能不在授权范围内  不能用锁定成员过滤要用所有成员
                        if(subtotal && isLock){
                            isLock = false;
                        }
                    }



                    // The first locking dimension adds the row, and break keeps it from being
                    // added twice.
                    if(isLock){
                        toLockRow.add(rowIndex);
                        break;
                    }
                }
            }
        }
        return toLockRow;
    }

    /**
     * 模板配置锁定成员不包含全部成员时 判断模板配置明细成员，业务科目合计行例外
     * @param templateConfig 当前入口的模板配置信息
     * @param dimNum 判断的维度
     * @param dimKey 模板的列标识
     * @param rowObj 行对象
     * @return 是否锁定
     */
    default boolean isLockNotDetail(EntryTemplateConfig templateConfig,String entryKey,String dimNum,String dimKey,DynamicObject rowObj){
        // Always returns false here, so unless an implementation overrides it, only the
        // detail-member check in getLockRowIndex decides.
        return false;
    }



    /**
     * 判断是否锁定
     * @param controlMembIds 维度配置的锁定成员
     * @param rowObj 成员对象
     * @return 是否锁定
     */
    default boolean isLock(List<Pair<Boolean, Set<Long>>> controlMembIds, DynamicObject rowObj){
        boolean result = false;
        // A missing member object counts as locked; with a member but a null rule list the result
        // is not locked.
        if(rowObj == null){
            result = true;
        }else if(controlMembIds != null){
            Long membId = rowObj.getLong("id");
            result = isLock(membId,controlMembIds);
        }
        return  result;
    }


    /**
     * 成员是否被锁定
     * @param membId 成员Id
     * @param controlMembIds  锁定控制成员列表
     * @return 是否锁定
     */
    default boolean isLock(Long membId,List<Pair<Boolean, Set<Long>>> controlMembIds){
        // Every pair must hold: true means the id must be in the set, false means it must not be.
        // With rules [(true,{1,2}), (false,{2})], member 1 is unlocked, member 2 breaks the second
        // pair and member 3 breaks the first, so both are locked. A null or empty list locks
        // nothing.
        boolean result = false;
        if(controlMembIds!=null){
            for (Pair<Boolean, Set<Long>> controlInfo : controlMembIds) {
                //为true时成员须在集合内，为false时成员不能在集合内
                if(controlInfo.p1){
                    if(!controlInfo.p2.contains(membId)){
                        result = true;
                        break;
                    }
                }else{
                    if(controlInfo.p2.contains(membId)){
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 保存开启调整记录的维度数据
     * @param allAuditRecord 所有维度的调整记录
     * @param modelCacheHelper 模型缓存对象
     */
    default void saveAuditRecord(BgApplyENtryInfo eNtryInfo,Map<String,List<AuditRecordObj>> allAuditRecord,IModelCacheHelper modelCacheHelper,FormShowParameter parameter){
        // An empty record map saves nothing.
        if(allAuditRecord.size() >0 ){
            //隐藏的成员
            Map<Long, Map<String, Long>> hideDimMap = new HashMap<>(16);
            //列对应的隐藏
            Map<String, Map<String, Long>> colDimMap = new HashMap<>(16);
            // Fills both maps in place with the hidden-dimension members per template and the
            // members bound to columns.
            ApplyTemplateUtils.selectDimMembInfoOnTemp(eNtryInfo,hideDimMap,colDimMap,modelCacheHelper);
            List<AuditRecordObj> recordObjs = new ArrayList<>(16);
            CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
            // Records of all dimensions are flattened into one list for a single save call.
            allAuditRecord.values().forEach(recordObjs::addAll);
            String curNodeNumber = "";
            String curNodeName = "";
            // Without a show parameter the node number and name stay empty strings.
            if(parameter!=null){
                curNodeNumber = (String)parameter.getCustomParam("approveNodeNumber");
                curNodeName = (String)parameter.getCustomParam("approveNodeName");
            }
            ApproveRecordUtil.getInstance().saveAdjustRecord(recordObjs,hideDimMap,colDimMap,centralAppShowInfo.getCurPlans(),
                    centralAppShowInfo.getCurCentralScheme(),this.getModelId(),this.getBillNumber(),"1",null,curNodeNumber,curNodeName);
        }
    }

    /**
     * 获取集中审批单据信息
     * @return  集中审批单据信息
     */
    @Override
    default CentralAppShowInfo getCentralAppShowInfo(){
        // The form parameter wins over the page cache; the cache is read only when the parameter
        // is empty.
        String cacheStr = (String)this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        if(StringUtils.isEmpty(cacheStr)){
            cacheStr = this.getCacheOfPage().get("applyAuditParam");
        }
        CentralAppShowInfo centralAppShowInfo;
        if(StringUtils.isNotEmpty(cacheStr)){
            centralAppShowInfo = SerializationUtils.fromJsonString(cacheStr,CentralAppShowInfo.class);
        }else{
            // Returns an empty object instead of null, so callers can read it without a null
            // check.
            centralAppShowInfo = new CentralAppShowInfo();
        }
        return  centralAppShowInfo;
    }

    /**
     * 存储授权参数
     * @param appShowInfo 授权信息
     */
    default void cacheCentralAppShowInfo(CentralAppShowInfo appShowInfo){
        // Stored as JSON under the key getCentralAppShowInfo falls back to when the form parameter
        // is empty.
        this.getCacheOfPage().put("applyAuditParam",SerializationUtils.toJsonString(appShowInfo));
    }

    /**
     * 添加页面审批新增列
     * @param columnsContext 模板列上下文
     */
    default void addAuditCustomColumn(ColumnsContext columnsContext){
        List<BaseColumn> mainColumns = columnsContext.getMainColumns();
        //驳回状态
        TextColumn rejectStatus = new TextColumn();

        // The entity sequence is part of the key, so each entry gets its own reject-status column
        // key.
        String rejectKey = ApplyTemplateUtils.FIELD_REJECT_STATUS+columnsContext.getEntitySeq()+ "_text";
        rejectStatus.setKey(rejectKey);
        //新增项在最后一列
        rejectStatus.setCategory("h");
        // Read-only and not stored in the database; it only shows reject status in the grid.
        rejectStatus.setEnable(false);
        rejectStatus.setTitle(ResManager.loadKDString("驳回状态", "BgApplyBillPlugin_48", "epm-eb-formplugin",
                new Object[0]));
        rejectStatus.setType(ColumnEnum.Text);
        rejectStatus.setFieldtype(FieldTypeEnum.TextField);
        rejectStatus.setIgnoreDB(true);
        // Appended to the end of the main columns list.
        mainColumns.add(rejectStatus);


    }

    /**
     * 获取行维度可用成员 并封装返回数据
     * @param showInfo 授权参数
     */
    default void selectRowDimEnableMemb(CentralAppShowInfo showInfo){
        Map<String, Set<Long>> appDimMemLevel = showInfo.getAppDimMemLevel();
        Map<String, ControlDimMembInfo> membInfo = new HashMap<>(16);
        // Each dimension from the approval member levels gets one must-contain rule and the flag
        // that makes getLockRowIndex skip the non-detail check.
        appDimMemLevel.forEach((dimNum,membIds)->{
            ControlDimMembInfo controlDimMembInfo1 = new ControlDimMembInfo();
            List<Pair<Boolean, Set<Long>>> membControlInfo = new ArrayList<>(2);
            membControlInfo.add(new Pair<>(Boolean.TRUE,membIds));
            controlDimMembInfo1.setCtrlDimMembers(membControlInfo);
            controlDimMembInfo1.setHasAuditDimSeting(true);
            membInfo.put(dimNum,controlDimMembInfo1);
        });
        // The logging below happens only when the form carries the matching sign.
        Set<String> logSignsFromForm = getLogSignsFromForm();
        if(logSignsFromForm != null && logSignsFromForm.contains("logappDimMemLevel")) {
            CommonServiceHelper.handleLog(this.getLog(), "logappDimMemLevel",SerializationUtils.toJsonString(membInfo));
        }
        //模型缓存
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //业务模型
        Long bizModel = showInfo.getBizModel();
        //成员的视图管理
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(bizModel);
        //维度的根成员 - 科目
        Member acountRootMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                viewsByBusModel.get(SysDimensionEnum.Account.getNumber()), SysDimensionEnum.Account.getNumber());
        //组织
        Member entityRootMemb = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                viewsByBusModel.get(SysDimensionEnum.Entity.getNumber()), SysDimensionEnum.Entity.getNumber());
        //科目控制成员
        Pair<Boolean, Set<Long>> accountContrlMembs = BgApplyBillUtils.getInstance().getControlMembIds(acountRootMemb, showInfo.getAccountSet());
        //组织控制成员
        Pair<Boolean, Set<Long>> entityContrlMembs = BgApplyBillUtils.getInstance().getControlMembIds(entityRootMemb, showInfo.getEntitySet());
        if(logSignsFromForm != null && logSignsFromForm.contains("logaccountContrlMembs")) {
            CommonServiceHelper.handleLog(this.getLog(), "logaccountContrlMembs", SerializationUtils.toJsonString(accountContrlMembs));
        }
        if(logSignsFromForm != null && logSignsFromForm.contains("logentityContrlMembs")) {
            CommonServiceHelper.handleLog(this.getLog(), "entityContrlMembs", SerializationUtils.toJsonString(entityContrlMembs));
        }

        // getControlMembIds may return null, in which case no extra account rule is added.
        if(accountContrlMembs!=null){
            // computeIfAbsent appends to an existing account rule list, so an approval-level rule
            // and this one must both hold.
            ControlDimMembInfo controlDimMembInfo = membInfo.computeIfAbsent(SysDimensionEnum.Account.getNumber(), key -> new ControlDimMembInfo());
            List<Pair<Boolean, Set<Long>>> membControlInfo = controlDimMembInfo.getCtrlDimMembers();
            membControlInfo.add(accountContrlMembs);
        }
        if(entityContrlMembs!=null){
            ControlDimMembInfo controlDimMembInfo = membInfo.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), key -> new ControlDimMembInfo());
            List<Pair<Boolean, Set<Long>>> membControlInfo = controlDimMembInfo.getCtrlDimMembers();
            membControlInfo.add(entityContrlMembs);
        }

        //互斥的科目
        Set<Long> mutexAccount = showInfo.getMutexAccount();
        if(mutexAccount.size()>0){
            // The set getMembsAncestor returns for the mutex accounts becomes a must-not-contain
            // rule, so rows on those members lock.
            Set<Long> membsAncestor = BgApplyBillUtils.getInstance().getMembsAncestor(mutexAccount, SysDimensionEnum.Account.getNumber(), modelCacheHelper, viewsByBusModel.get(SysDimensionEnum.Account.getNumber()));
            ControlDimMembInfo controlDimMembInfo = membInfo.computeIfAbsent(SysDimensionEnum.Account.getNumber(), key -> new ControlDimMembInfo());
            controlDimMembInfo.getCtrlDimMembers().add(new Pair<>(Boolean.FALSE,membsAncestor));
        }
        Set<Long> mutexEntity = showInfo.getMutexEntity();
        if(mutexEntity.size()>0){
            Set<Long> membsAncestor = BgApplyBillUtils.getInstance().getMembsAncestor(mutexEntity, SysDimensionEnum.Entity.getNumber(), modelCacheHelper, viewsByBusModel.get(SysDimensionEnum.Entity.getNumber()));
            ControlDimMembInfo controlDimMembInfo = membInfo.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), key -> new ControlDimMembInfo());
            controlDimMembInfo.getCtrlDimMembers().add(new Pair<>(Boolean.FALSE,membsAncestor));
        }
        // Replaces any rule map cached earlier for this page.
        getOrCacheRowDimContrlMemb(membInfo);
    }

    /**
     * 获取或缓存行维度控制成员
     * @param membInfo 行维度控制成员
     */
    default Map<String,ControlDimMembInfo> getOrCacheRowDimContrlMemb(Map<String,ControlDimMembInfo> membInfo){
        //为空时读取页面缓存，否则写入页面缓存
        if(membInfo==null){
            // Unlike getOrCacheAdjustedColumn, this returns null, not an empty map, when nothing
            // is cached.
            String cache = this.getCacheOfPage().get("RowDimEnableMemb");
            if(StringUtils.isNotEmpty(cache)){
                membInfo = SerializationUtils.deSerializeFromBase64(cache);
            }
        }else{
            this.getCacheOfPage().put("RowDimEnableMemb",SerializationUtils.serializeToBase64(membInfo));
        }
        return membInfo;
    }

    /**
     * 给单据的基础字段赋值
     */
    default void setAuditTypeBillBaseInfo(){
        //审批相关信息
        CentralAppShowInfo config = getCentralAppShowInfo();
        // The audit info supplies the creator, modifier and approver fields and their dates.
        CentralAppBillApproveInfo approveInfo = config.getApproveInfo();
        //给创建人等字段赋值
        IDataModel dataModel = getDataModel();
        dataModel.setValue("modifier",approveInfo.getModifier());
        dataModel.setValue("modifydate",approveInfo.getModifyDate());
        dataModel.setValue("auditor",approveInfo.getApprover());
        dataModel.setValue("auditdate",approveInfo.getApproveDate());
        dataModel.setValue("creater",approveInfo.getCreator());
        dataModel.setValue("createdate",approveInfo.getCreateDate());
        //刚打开单据年组织日期申请人赋值
        if(!config.getReportBillNos().isEmpty()) {
            DynamicObject query = QueryServiceHelper.queryOne("eb_bgapplybill", "id, org,year,applydate,proposer", new QFilter[]{new QFilter("billnumber", "=", config.getReportBillNos().toArray()[0])});
            // With no matching bill, year, org, apply date and proposer are left as they were.
            if (query!=null){
                dataModel.setValue("year", query.getLong("year"));
                dataModel.setValue("org", query.getLong("org"));
                dataModel.setValue("applydate", query.getDate("applydate"));
                dataModel.setValue("proposer", query.getLong("proposer"));
            }
        }
    }

    default Long getCenBillId(){
        // Finds the central approval bill by model and bill number, and returns 0 when there is
        // none.
        Object billno = this.getView().getModel().getValue("billnumber");
        QFilter filter = new QFilter("model","=",this.getModelId());
        filter.and("billno","=",billno);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("eb_centralappbill", "id", filter.toArray());
        return obj==null?0L:obj.getLong("id");
    }

    @Override
    default void deleteAttachment(){
        // Each map must carry entityNum, billPkId and uid; entityNum is turned into text with
        // toString.
        List<Map<String, Object>> removeAttachUidList = getRemoveAttachmentList();
        for (Map<String, Object> map : removeAttachUidList) {
            AttachmentServiceHelper.remove(map.get("entityNum").toString(), map.get("billPkId"), map.get("uid"));
        }
    }

    /**
     * 设置单据主键
     */
    @Override
    default void setBillId(){
        // Copies the bill id from getBillId into the model's id field.
        getView().getModel().setValue("id",this.getBillId());
    }



}
