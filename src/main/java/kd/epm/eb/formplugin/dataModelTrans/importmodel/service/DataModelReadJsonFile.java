package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

/**
 * 读出引入的体系数据：参数中的 JSON，没有时读引出的文件（按原顺序）
 */
public class DataModelReadJsonFile {

    private static final DataModelReadJsonFile INSTANCE = new DataModelReadJsonFile();

    private DataModelReadJsonFile() {
    }

    public static DataModelReadJsonFile getInstance() {
        return INSTANCE;
    }

    /** 全部表单的数据：表单编码 -> 表名 -> 行 */
    public JSONObject readAll(DataModelImportParam param) {
        if (param.getJsonAllObject() == null) {
            try (InputStream in = UploadUtil.getFileInputStream(param.getFileUrl())) {
                param.setJsonAllObject(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return param.getJsonAllObject();
    }

    /** 一个表单的数据：表名 -> 行，没有时为 null */
    public JSONObject readJsonFile(DataModelImportParam param, String formId) {
        return readAll(param).getJSONObject(formId);
    }
}
