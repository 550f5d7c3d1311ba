/*
 * Validates an import request before the model import runs, and for JSON input fills in the source
 * model id, the exist flag and a file name. checkImportParams is the entry point: it rejects a
 * request with no source, and only for JSON input reads the model rows and takes one of two paths,
 * depending on whether a target model id was given. Every rejection is a KDBizException with a
 * localized message.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

public class DataModelImportCheck {

    /**
     * Holder class: the JVM initializes it, and with it the single instance, on the first
     * getInstance call, which gives lazy, thread-safe creation without locking.
     */
    private static class InnerClass {
        private static DataModelImportCheck instance = new DataModelImportCheck();
    }

    public static DataModelImportCheck getInstance() {
        return InnerClass.instance;
    }

    private DataModelImportCheck() {
    }

    /**
     * Returns false only for a null parameter; otherwise it returns true or throws. A request with
     * a file URL and no JSON passes without further checks.
     */
    public boolean checkImportParams(DataModelImportParam importParam) {
        if (importParam == null) {
            return false;
        }
        if (StringUtils.isEmpty(importParam.getFileUrl()) && importParam.getJsonAllObject() == null) {
            throw new KDBizException(ResManager.loadKDString("fileUrl和jsonObject不能全为空。", "DataModelImportCheck_0", "epm-eb-formplugin"));
        }
        if (importParam.getJsonAllObject() != null) {//api check and set model number exist or not。
            // API imports have no file, so they get a name built from api_ and the current time,
            // which later log lines such as olapLog print.
            importParam.setFileName("api_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            apiCheckAndSetImportParam(importParam);
        }
        return true;
    }

    private void apiCheckAndSetImportParam(DataModelImportParam importParam) {
        JSONObject modelJsons = DataModelReadJsonFile.getInstance().readJsonFile(importParam, "epm_model");
        if (modelJsons == null) {
            throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据。", "DataModelImportCheck_1", "epm-eb-formplugin"));
        }
        // The row at index 1 is read as the model row, so at least two rows are needed; with one
        // row or none the import is rejected in the else branch.
        int count = modelJsons.getJSONArray("t_eb_model").size();
        if (count > 1) {
            JSONObject modelSingleLineData = (JSONObject) modelJsons.getJSONArray("t_eb_model").get(1);
            final String modelIdJson = modelSingleLineData.getString("FID");
            final String modelNumberJson = modelSingleLineData.getString("FSHOWNUMBER");
            if (StringUtils.isEmpty(modelIdJson) || StringUtils.isEmpty(modelNumberJson)) {
                throw new KDBizException(ResManager.loadKDString("json中的体系id或者number为空。", "DataModelImportCheck_2", "epm-eb-formplugin"));
            }
            importParam.setFromModelID(StringUtils.isEmpty(modelIdJson) ? null : Long.valueOf(modelIdJson));
            // A null or zero target id means a new model is to be created; any other value means
            // importing into an existing model.
            if (importParam.getToModelID() == null || importParam.getToModelID().compareTo(0L) == 0) {
                apiCheckAndSetImportParamNoExist(importParam, modelSingleLineData);
            } else {
                apiCheckAndSetImportParamExist(importParam, modelSingleLineData);
            }
			modelJsons =null;
        } else {
            throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据或者体系表的数据没有fathertable行。", "DataModelImportCheck_3", "epm-eb-formplugin"));
        }
    }

    private void apiCheckAndSetImportParamExist(DataModelImportParam importParam, JSONObject modelSingleLineData) {
        importParam.setExist(true);
        // Only the target's existence is checked; the JSON row is not compared against it.
        if (!DataModelCommon.getInstance().isModelExist(importParam.getToModelID())) {
            throw new KDBizException(ResManager.loadKDString("传入的目标体系toModelID在系统中不存在。", "DataModelImportCheck_4", "epm-eb-formplugin"));
        }
    }

    private void apiCheckAndSetImportParamNoExist(DataModelImportParam importParam, JSONObject modelSingleLineData) {
        importParam.setExist(false);
        //还有一种是判断是否存在编号重复的 ：在选择模型之后判断对应类型的模型是否存在相同编号，如果存在，也要提示用户更改模型类型或者编号。
        final Long modelIdDB = DataModelCommon.getInstance()
                .isExistAndModelID(modelSingleLineData.getString("FSHOWNUMBER"), null, modelSingleLineData.getString("MODELTYPE"));
        // A result of 0 means no model with this show number and model type exists; any other id
        // means the number is taken, so a new-model import is refused.
        if (!(modelIdDB.toString().equalsIgnoreCase("0"))) {
            throw new KDBizException(ResManager.loadKDString("json中的体系number已经存在，却没有传入toModelId，不能进行新增导入。", "DataModelImportCheck_5", "epm-eb-formplugin"));
        }
        if (importParam.getDatasourceId() == null || importParam.getDatasourceId() == 0) {
            throw new KDBizException(ResManager.loadKDString("新增体系导入，但没有传入数据源信息。", "DataModelImportCheck_6", "epm-eb-formplugin"));
        }
        // New-model imports must use import type "3", compared ignoring case.
        if (!importParam.getImportType().equalsIgnoreCase("3")) {
            throw new KDBizException(ResManager.loadKDString("新增体系导入，但却不是新增导入方式。", "DataModelImportCheck_7", "epm-eb-formplugin"));
        }
    }
}
