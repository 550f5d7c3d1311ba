package kd.epm.eb.business.forecast.gpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * GPT 预测的体系数据与预测方案（沙盒）。每次发起预测，预测结果写入多维库，同时作为当前用户的一个方案
 * （eb_predsandbox：体系、数据集、预测参数、结果单元格）保存，供对比取数及选定方案覆盖多维库。
 */
public class GptForecastService {

    private static final String SANDBOX = "eb_predsandbox";
    private static final GptForecastService INSTANCE = new GptForecastService();

    private GptForecastService() {
    }

    public static GptForecastService getInstance() {
        return INSTANCE;
    }

    public long queryModelId(String modelNumber) {
        return idOf("epm_model", new QFilter("number", "=", modelNumber), "model " + modelNumber);
    }

    public long queryDatasetId(long modelId, String datasetNumber) {
        return idOf("eb_dataset", new QFilter("model", "=", modelId).and("number", "=", datasetNumber),
                "dataset " + datasetNumber);
    }

    private static long idOf(String entity, QFilter filter, String what) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        if (row == null) {
            throw new IllegalArgumentException(what + " not found");
        }
        return row.getLong("id");
    }

    /** 保存一个预测方案，返回其 id */
    public long saveBox(long modelId, long datasetId, String param, List<BGCell> cells) {
        DynamicObject box = BusinessDataServiceHelper.newDynamicObject(SANDBOX);
        box.set("model", modelId);
        box.set("dataset", datasetId);
        box.set("param", param);
        box.set("cells", JSON.toJSONString(cells));
        box.set("creator", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{box});
        return box.getLong("id");
    }

    /** 当前用户最近的 count 个方案，按先后排列（方案一、方案二……） */
    public List<Long> getLatestBox(int count) {
        DynamicObjectCollection boxes = QueryServiceHelper.query(SANDBOX, "id",
                new QFilter[]{new QFilter("creator", "=", UserUtils.getUserId())}, "id desc", count);
        List<Long> ids = new ArrayList<>(boxes.size());
        for (DynamicObject box : boxes) {
            ids.add(box.getLong("id"));
        }
        Collections.reverse(ids);
        return ids;
    }

    public List<BGCell> getBoxCells(long boxId) {
        DynamicObject box = QueryServiceHelper.queryOne(SANDBOX, "cells", new QFilter[]{new QFilter("id", "=", boxId)});
        return box == null ? new ArrayList<>(0) : JSON.parseArray(box.getString("cells"), BGCell.class);
    }

    /** 删除当前用户的全部预测方案 */
    public void deleteCanvasSandbox() {
        DeleteServiceHelper.delete(SANDBOX, new QFilter[]{new QFilter("creator", "=", UserUtils.getUserId())});
    }

    /** 以最近两个方案中的第 sandbox 个（1 或 2）覆盖多维库，预测结果页随之显示该方案的参数 */
    public void rewriteBaseUseBox(int sandbox, IFormView formView) {
        List<Long> boxes = getLatestBox(2);
        if (boxes.size() < sandbox) {
            throw new IllegalStateException("no forecast scheme " + sandbox);
        }
        DynamicObject box = QueryServiceHelper.queryOne(SANDBOX, "model,dataset,param",
                new QFilter[]{new QFilter("id", "=", boxes.get(sandbox - 1))});
        ShrekOlapServiceHelper.saveData(box.getLong("model"), box.getLong("dataset"), getBoxCells(boxes.get(sandbox - 1)));
        formView.getPageCache().put("req_param", box.getString("param"));
    }
}
