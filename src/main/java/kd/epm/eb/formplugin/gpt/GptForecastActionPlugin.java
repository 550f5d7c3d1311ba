/*
 * Routes toolbar clicks to GPT forecast action classes that are loaded by name. itemClick reads
 * the JSON in the "param" field into a string map, checks the toolbar item key against
 * GptForecastConstants.Action, and hands off to invokeAction. The map that comes back is written
 * as text into the "result" field. invokeAction looks the action up again, creates its class
 * through reflection as an IGPTEbAction and returns that object's map. Unknown actions and thrown
 * exceptions are reported under the "msginfo" key instead.
 */
package kd.epm.eb.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.gpt.action.IGPTEbAction;
import kd.epm.eb.formplugin.gpt.constant.GptForecastConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * GPT测算，所有action统一插件处理
 *
 */
public class GptForecastActionPlugin extends AbstractBasePlugIn implements IGPTFormAction, Serializable {
    private static final Log log = LogFactory.getLog(GptForecastActionPlugin.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";
    private static final String SUC_MSG_KEY = "title";
    private static final String RET_MSG_KEY = "msginfo";


    /**
     * 注册表单插件交互控件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String action = evt.getItemKey();
        String paramStr = this.getModel().getValue("param").toString();
        Map<String, String> paramMap = Collections.emptyMap();
        if (StringUtils.isNotBlank(paramStr)) {
            JSONObject jsonObject = JSON.parseObject(paramStr);
            // Each value is turned into text with toString, so a nested object or array arrives as
            // its JSON text. The merge function keeps the later value if keys ever collide.
            paramMap = jsonObject.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v ->
                    v.getValue().toString(), (o1, o2) -> o2));
        }

        // An unknown item key fails the click with a business exception, while invokeAction
        // reports the same case inside its returned map.
        GptForecastConstants.Action actionObj = GptForecastConstants.Action.find(action);
        if (actionObj == null) {
            throw new KDBizException("Not Support Action, Check It.");
        }

        // The enum's action name is passed on, and invokeAction resolves it again with find.
        Map<String, String> resultMap = this.invokeAction(this.getView().getPageId(), actionObj.getActionName(), paramMap);
        this.getModel().setValue("result", resultMap.toString());
    }


    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        log.info("{} invokeAction action:{} params:{}", LOG_PREFIX, action, params.toString());
        // Holds at most the single message entry on the error paths; on success it is replaced by
        // the action's own map.
        Map<String, String> ret = new HashMap<>(2);

        GptForecastConstants.Action actionObj = GptForecastConstants.Action.find(action);
        if (actionObj == null) {
            ret.put(RET_MSG_KEY, "Not Support Action, Check It.");
            return ret;
        }

        try {
            // 实例化action对应的class
            Class<IGPTEbAction> actionClazz = (Class<IGPTEbAction>) Class.forName(actionObj.getActionClass());
            IGPTEbAction ebAction = actionClazz.newInstance();
            ret = ebAction.invokeAction(pageId, action, params);
        } catch (Exception e) {
            // Any failure, such as a class that cannot be found or an exception from the action
            // itself, is logged and then returned as "500:" plus the message under msginfo,
            // instead of being thrown to the caller.
            log.error(e.getMessage(), e);
            ret.put(RET_MSG_KEY, "500:" + e.getMessage());
        }
        log.info("{} invokeAction action:{} return:{}", LOG_PREFIX, action, ret);
        return ret;
    }
}
