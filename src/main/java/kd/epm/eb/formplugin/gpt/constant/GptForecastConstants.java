package kd.epm.eb.formplugin.gpt.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * Maps each GPT action name sent by the page to the fully qualified name of its handler class, and
 * looks up an entry by name. Several names share one handler: rePredict1 and rePredict2 both go to
 * RePredictAction, and showEntry, showEntry1 and showEntry2 all go to ShowEntryAction. The handler
 * is kept as a class name string, not a Class reference.
 */
public interface GptForecastConstants {

    /**
     * GPT 活动定义
     */
    enum Action {
        /* 获得单元格数据 */
        GET_CELL_DATA("getCellData", "kd.epm.eb.formplugin.gpt.action.GptCellDataAction"),
        /* 提交方案覆盖 */
        REWRITE_BASE("rewriteBase", "kd.epm.eb.formplugin.gpt.action.RewriteBaseAction"),
        /* 清空预测 */
        CLEAR_PRED("clearPred", "kd.epm.eb.formplugin.gpt.action.ClearPredictAction"),
        /* 提交预测 */
        PREDICT("doPredict", "kd.epm.eb.formplugin.gpt.action.PredictAction"),
        /* 重新预测 */
        RE_PREDICT_1("rePredict1", "kd.epm.eb.formplugin.gpt.action.RePredictAction"),
        RE_PREDICT_2("rePredict2", "kd.epm.eb.formplugin.gpt.action.RePredictAction"),
        /* 预测信息 */
        PREDICT_INFO("predInfo", "kd.epm.eb.formplugin.gpt.action.PredictInfoAction"),
        /* 打开入口页面 */
        SHOW_ENTRY("showEntry", "kd.epm.eb.formplugin.gpt.action.ShowEntryAction"),
        SHOW_ENTRY_1("showEntry1", "kd.epm.eb.formplugin.gpt.action.ShowEntryAction"),
        SHOW_ENTRY_2("showEntry2", "kd.epm.eb.formplugin.gpt.action.ShowEntryAction");

        private final String actionName;
        private final String actionClass;

        public String getActionName() {
            return this.actionName;
        }

        public String getActionClass() {
            return this.actionClass;
        }

        Action(String name, String clazz) {
            this.actionName = name;
            this.actionClass = clazz;
        }

        /**
         * Matching ignores case, so "REPREDICT1" finds RE_PREDICT_1, and the first match in
         * declaration order wins; an unknown or null name returns null rather than throwing,
         * because equalsIgnoreCase(null) is false.
         */
        public static Action find(String actionName) {
            Optional<Action> optional = Arrays.stream(values())
                    .filter(k -> k.getActionName().equalsIgnoreCase(actionName))
                    .findFirst();
            return optional.orElse(null);
        }
    }
}
