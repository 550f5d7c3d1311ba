/*
 * Clears forecast data for a range of budget periods. It resolves the model and dataset from the
 * action parameters and deletes the canvas sandbox. It then expands the start and end period
 * numbers into the period members between them, and asks the OLAP service to delete data in that
 * range. On success the configured title is returned under the message key. Any exception is
 * caught, logged and turned into a localized failure message, so the caller still gets a map.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class ClearPredictAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(ClearPredictAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";


    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        // 返回值
        Map<String, String> ret = new HashMap<>(2);


        try {
            String modelNumber = paramObj.getString("model");
            String datasetNum = paramObj.getString("dataset");
            long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
            long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);
            // The sandbox is deleted before the period range is resolved, so it is already gone
            // even if the period lookup or the data deletion later throws.
            GptForecastService.getInstance().deleteCanvasSandbox();
            // 预测表时间
            String startNumber = paramObj.getString("timeStart");
            String endNumber = paramObj.getString("timeEnd");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // timeStart and timeEnd are period member numbers; the cache turns them into the list
            // of members between them, and their numbers become the period filter.
            List<Member> timeMemberList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), startNumber, endNumber, true);
            // 预测表时间维度
            Set<String> bpMemSet = timeMemberList.stream().map(Member::getNumber).collect(Collectors.toSet());
            // 删除范围
            Map<String, Set<String>> deleteRange = new HashMap<>(16);
            // The range map carries a single entry, for BudgetPeriod; no other dimension is
            // narrowed here.
            deleteRange.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemSet);
            // 执行删除
            ShrekOlapServiceHelper.deleteData(modelId, datasetId, deleteRange, SysDimensionEnum.Version.getNumber(), "vAapplication");
            // The success message is the configured title text, not something produced by the
            // deletion.
            ret.put(RET_MSG_KEY, paramObj.getString("title"));

        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("处理失败，原因：%s", "ForecastPlugin_50", "epm-eb-formplugin", new Object[0]), e.getMessage());
            ret.put(RET_MSG_KEY, msg);
            log.error(e.getMessage(), e);
        }


        return ret;
    }
}
