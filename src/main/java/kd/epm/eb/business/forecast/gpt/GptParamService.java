package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * GPT 动作参数：每个动作（编码为动作名）在 eb_gptparam 中配置一段 JSON 参数（param）。
 */
public class GptParamService {

    private static final GptParamService INSTANCE = new GptParamService();

    private GptParamService() {
    }

    public static GptParamService getInstance() {
        return INSTANCE;
    }

    /** 动作的参数；没有配置时为空对象 */
    public JSONObject load(String action) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_gptparam", "param",
                new QFilter[]{new QFilter("number", "=", action)});
        String param = row == null ? null : row.getString("param");
        return StringUtils.isBlank(param) ? new JSONObject() : JSON.parseObject(param);
    }
}
