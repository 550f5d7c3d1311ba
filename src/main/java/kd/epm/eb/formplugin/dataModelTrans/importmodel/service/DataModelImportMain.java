/*
 * Runs a data model import from end to end: validation, writing the data, giving the importing
 * user access to a newly created model, saving tip messages as error-log rows, rebuilding caches,
 * then follow-up work such as cube creation, leaf status repair and permission preprocessing.
 * doSave runs these steps in that order. A failure while writing is rethrown, while most follow-up
 * steps log the error and carry on. The exist flag set during validation decides whether
 * permission setup runs, and toModelID is the model that every later step acts on.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class DataModelImportMain {
    private static Log log = LogFactory.getLog(DataModelImportMain.class);
    public DataModelImportMain(){}

    /**
     * Returns null for a null parameter or when validation returns false. When isBreakImport stops
     * the import, the write result is returned early, and tip logging, cache rebuild and follow-up
     * steps are skipped. Follow-up sync runs for every import type except MAINSUB.
     */
    public DataModelImportResult doSave(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }

        DataModelUtil.doLog("import_From_before_checkImportParams",log);
        if(!DataModelImportCheck.getInstance().checkImportParams(importParam)){
            return null;
        };

        DataModelUtil.doLog("import_From_before_saveJson",log);
        final DataModelImportResult result = saveJson(importParam);
        if (DataModelCommon.getInstance().isBreakImport(result,importParam))  return result;
        // Tips are saved before the cache rebuild, and the result's tip set is replaced by the
        // must-show tips.
        logErrInfo(result,importParam);
        
        DataModelUtil.doLog("import_From_before_save_updateModelCache",log);
        updateModelCache(importParam.getToModelID());

        DataModelUtil.doLog("import_From_before_save_SyncProcess",log);
        if (importParam.getImportModelTypeEnum()!= ImportModelTypeEnum.MAINSUB) {
            SyncProcess(result,importParam);
            SyncProcessOther(result,importParam);
        }

        DataModelUtil.doLog("import_From_after_save_OlapCheckService",log);
        return result;
    }

    private void modifyPerm(DataModelImportParam importParam){
        // A separate transaction keeps a failure here from rolling back the caller's work. Any
        // error marks only this transaction for rollback and is logged, not rethrown.
        try(TXHandle tx = TX.requiresNew("modifyPerm")) {
            try {
                DataModelUtil.doLog("import_From_prepare_changeModelPerm",log);
                // Only for new models, the current user's permissions on the target are deleted
                // and then added again through the EPMPermissionService biz service.
                if(!importParam.isExist()) {
                    List<Long> longs = Collections.singletonList(getUserId(importParam));
                    DataModelUtil.doLog("import_From_begin_delPermByUser",log);
                    FunPermissionHelper.delPermByUser(importParam.getToModelID(),longs);
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "EPMPermissionService", "addEPMPermByUsers", new Object[]{importParam.getToModelID(),longs});
                    DataModelUtil.doLog("import_From_after_delPermByUser",log);
                }
            } catch (Throwable e) {
                tx.markRollback();
                DataModelUtil.doLog(e.getMessage(),log);
            }
        }
    }

    /**
     *  数据写入
     * @param importParam
     * @return
     */
    protected DataModelImportResult save(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }
        // A new DataModelImportDetail is created on each call, so this object carries no state
        // from one import to the next.
        DataModelImportDetail DMImport = new DataModelImportDetail();
        final DataModelImportResult result = DMImport.importDataLoop(importParam);
        return result;
    }
    /**
     *  体系保存
     * @param importParam
     * @return
     */
    private DataModelImportResult saveJson(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }
        DataModelImportResult result = null;
        try {
            DataModelUtil.doLog("import_From_begin_DataModelImportParam",log);
            result = save(importParam);
            DataModelUtil.doLog("import_From_after_DataModelImportParam",log);
            // The model access record is written only for a new model, and only after the data
            // write has succeeded.
            if (!importParam.isExist()) {
                DataModelUtil.doLog("import_From_begin_changeModelPerm",log);
                changeModelPerm(importParam);
                DataModelUtil.doLog("import_From_after_changeModelPerm",log);
            }
        } catch (Throwable e1) {
            log.error("模型传输错误:",e1);
            DataModelUtil.doLog(e1.getMessage(),log);
            // The error is rethrown, so doSave stops and no cache or sync step runs.
            throw e1;
        } finally {
            // Clears this thread's cached model helper even on failure, so later work on the same
            // thread does not pick up the helper from this import.
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;
    }


    /**
     * Makes the current user the only entry in the model's access record. It loads the record for
     * the model, or creates one with a new global id. It then stamps the user name, creator,
     * modifier and both times with now, replaces all entries with one bos_user entry at seq 1, and
     * writes the record with BusinessDataWriter.
     */
    protected void changeModelPerm(DataModelImportParam importParam) {
        Long modelid = importParam.getToModelID();
        // 将模型上 “用户”的访问权限授权给操作用户
        QFilter filter = new QFilter("model", "=", modelid);

        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm",
                "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers",
                new QFilter[] { filter});

        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");

            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("model", modelid);

        }
        Date time = TimeServiceHelper.now();
        modelPerm.set("username",getUserName(importParam));
        modelPerm.set("createtime", time);
        modelPerm.set("modifytime", time);
        modelPerm.set("creator",getUserId(importParam));
        modelPerm.set("modifier", getUserId(importParam));
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");

        // Existing entries are dropped, so any users listed before lose their entry in this
        // record.
        permEntrys.clear();

        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        permEntry.set("seq", 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", getUserId(importParam));
        permEntrys.add(permEntry);
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[] { modelPerm });
    }

    private void updateModelCache(Long modelId) {
        // Runs after the write, so the later steps that call getOrCreate for this model work on
        // the imported members.
        ModelCacheContext.getOrCreate(modelId,true);
        // 重建成员属性缓存
        MemberPropCacheService.rebulid(modelId);
    }
    /**
     * Chooses the datasets. An EB model gets one dataset built from the model id and its
     * shownumber, a model that needs DML OLAP gets all of its datasets, and any other model gets
     * none, so no cube is touched. Each dataset's cube is created if it is missing and updated
     * otherwise.
     */
    private void syncOlapData(DataModelImportParam importParam) {
        final Long modelId = importParam.getToModelID();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = new ArrayList<>(10);
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        if (ModelServiceHelper.isEBModel(modelObj)) {
            datasets.add(new Dataset(modelId, modelObj.getString("shownumber")));
        } else if (ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
            datasets = DatasetServiceHelper.getAllDatasets(modelId);
        }
        olapLog(importParam,datasets,modelObj);
        Model model = Model.of(modelObj);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        try {
            for (Dataset dataset : datasets) {
                if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper,config);
                } else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper,config);
                }
            }
            return ;
        } catch (Exception e) {
            log.error(e);
            // Any failure becomes a KDBizException asking the user to check views and datasets for
            // detail members; SyncProcess catches and logs it.
            throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。","DataModelImportMain_0", "epm-eb-formplugin"));
        }
    }

    private void olapLog(DataModelImportParam importParam,List<Dataset> datasets,DynamicObject modelObj) {
        DataModelUtil.doLog("import_From_begin_olapLog.",log);
        // Falls back to placeholder text when the model or its datasource is missing, so the log
        // line can still be built.
        final String dataSource = modelObj == null ? " modelObj is null " : (modelObj.get("datasource") == null ? " modelObj.get(datasource) is null " : modelObj.get("datasource.id").toString());
        // The header holds the file name, target id, has or new, datasource and dataset count;
        // each dataset then adds its id and number.
        String logInfoHead = StringUtils.join("olapLog:", importParam.getFileName(), "_", importParam.getToModelID(), "_", importParam.isExist() == true ? "has" : "new", "_", dataSource, " _ dataset.size :", datasets.size(), " || ");
        StringBuilder str = new StringBuilder();
        str.append(logInfoHead);
        for (Dataset ds : datasets) {
            str.append(StringUtils.join(ds.getId(), " || ", ds.getNumber(),"\n"));
        }
        DataModelUtil.doLog(str.toString(),log);
    }

    /**
     * Both user lookups ignore the parameter and return UserUtils values; they are protected so a
     * subclass can supply another user.
     */
    protected Long getUserId(DataModelImportParam importParam) {
        return UserUtils.getUserId();
    }

    protected String getUserName(DataModelImportParam importParam) {
        return UserUtils.getUserName();
    }

    /**
     * Each step has its own try, so a failure is logged and the next step still runs. The order is
     * examine range upgrade, leaf status repair, cube sync, then cube version update, so the
     * version changes only after the cubes have been handled.
     */
    public void SyncProcess(DataModelImportResult result,DataModelImportParam importParam) {
        try {
            try {
                //Examine 审批范围权限导入
                DataModelUtil.doLog("import_From_before_save_upgradeExamineRangeData",log);
                ExamineServiceHelper.getInstance().upgradeExamineRangeData(importParam.getToModelID());
            } catch (Exception e) {
                log.error(e);
            }
            try {
                //检查更新是否有子级
                DataModelUtil.doLog("import_From_before_save_repairDimMemberLeafStatus",log);
                DataModelIsLeafUtil.repairDimMemberLeafStatus(importParam.getToModelID(), true);
            } catch (Exception e) {
                log.error(e);
            }

            try {
                //新建或更新cube
                DataModelUtil.doLog("import_From_before_save_syncOlapData",log);
                syncOlapData(importParam);
            } catch (Exception e) {
                log.error(e);
            }
            try {
                //更新cube版本
                DataModelUtil.doLog("import_From_before_save_OlapCheckService",log);
                CubeUtils.updateCubeVersion(importParam.getToModelID());
            } catch (Exception e) {
                log.error(e);
            }
            // Special field quoting and the language upgrade run on a pool thread, and SyncProcess
            // does not wait for them. Exceptions thrown inside the task stay in the returned
            // Future and do not reach the catch below.
            EpmThreadPools.CommPools.submit(() -> {
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result,importParam);
                DispatchServiceHelper.invokeBizService("epm", "eb",
                        "LanguageUpgradeService", "beforeExecuteSqlWithResult", new Object[]{null,null,null,null});
                DataModelUtil.doLog("LanguageUpgradeService executed",log);
                return "";
            });
        } catch (Exception e) {
            // Reached mainly when submitting the task fails; the message is saved as an error-log
            // row.
            doErrLog(importParam,e.getMessage());
        }
    }
    public void SyncProcessOther(DataModelImportResult result,DataModelImportParam importParam) {
        try {
            // Permission control dimension preprocessing runs only for import type "3", the same
            // value DataModelImportCheck requires for new-model imports.
            if ("3".equals(importParam.getImportType())) {
                DataModelUtil.doLog("import_From_before_prePermControlDim",log);
                PermControlDimUtil.prePermControlDim(importParam.getToModelID());//预处理权限相关数据
            }
            DataModelUtil.doLog("import_From_before_modifyPerm",log);
            modifyPerm(importParam);//修改体系权限，在新事务中执行
        } catch (Exception e) {
            doErrLog(importParam, e.getMessage());
        }
    }
    /**
     * Saves one error-log row for the message. If that save fails, the failure is only logged, so
     * the caller is not interrupted.
     */
    private void doErrLog(DataModelImportParam importParam,String ExceptionString){
        try {
            DynamicObject object = DataModelUtil.createErrLog(importParam, "Exception", "Exception",ExceptionString);
            SaveServiceHelper.save(new DynamicObject[]{object});
        } catch (Exception e1) {
            DataModelUtil.doLog("import_From_SyncProcessOther" + e1.getMessage(), log);
        }
    }
    /**
     * Example: three tips give three error-log rows saved in one batch; the tip set is then
     * cleared and replaced by getTipInfosMust. With no tips, nothing changes.
     */
    private void logErrInfo(DataModelImportResult result,DataModelImportParam importParam){
        Set<Object> tipInfos =  result.getTipInfos();
        if (tipInfos != null && tipInfos.size() > 0) {
            int i = 0;
            DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
            for (Object tipInfo : tipInfos) {
                DynamicObject object = DataModelUtil.createErrLog(importParam, "metename", "basedata",tipInfo.toString());
                needSaves[i] = object;
                i++;
            }
            SaveServiceHelper.save(needSaves);
            result.getTipInfos().clear();
            result.setTipInfos(result.getTipInfosMust());
        }
    }
}
