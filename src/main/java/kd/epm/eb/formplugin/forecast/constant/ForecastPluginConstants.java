/*
 * Collects the string keys the forecast form plugins share: control and button ids, entry and
 * field keys, panel names, page parameter names, cache key prefixes, close and confirm callback
 * ids and icon CSS classes. The constants sit in an interface, so they are implicitly public,
 * static and final, and a class can implement it or qualify each name. The nested Event enum turns
 * an incoming event name string into a constant through find. validMetricSet holds the metric data
 * type indexes accepted as valid.
 */
package kd.epm.eb.formplugin.forecast.constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public interface ForecastPluginConstants {
    
    /**
     * Each value is the key string itself, and keys are compared case-sensitively, so changing a
     * value here detaches it from whatever control or parameter uses that exact key.
     */
    String BTN_OK                           = "btn_ok";
    String BTN_CANCEL                       = "btn_cancel";
    String BTN_CLOSE                        = "btn_close";
    String BTN_ADD                          = "btn_add";
    String BTN_DEL                          = "btn_del";
    String BTN_LOOK                         = "btn_look";
    String BTN_SAVE                         = "btn_save";
    String TARGET                           = "target";
    String FACTOR                           = "factor";
    String FACTORS                          = "factors";
    String BTN_REWRITE                      = "btn_rewrite";
    /**
     * The value drops the underscore before "all" ("btn_rewriteall"), so it cannot be derived from
     * BTN_REWRITE by a naming pattern and must be used as written.
     */
    String BTN_REWRITE_ALL                  = "btn_rewriteall";
    String BTN_FLOAT                        = "btn_float";
    String BTN_PREDICTION                   = "btn_prediction";
    String BTN_OTHER_SET                    = "btn_otherset";
    String BTN_DEL_TARGET                   = "btn_del_target";
    String BTN_DEL_FACTOR                   = "btn_del_factor";
    String CONFIG_DIM_INFO                  = "config_dim_info";
    String TARGET_ID                        = "targetid";
    String FACTOR_ID                        = "factorid";
    String MODEL                            = "model";
    String BIZ_MODEL                        = "bizmodel";
    String DATASET                          = "dataset";
    String CANVAS_ID                        = "canvasid";
    String SANDBOX_ID                       = "sandboxid";
    String SCHEME_ID                        = "schemeid";
    String PROCESS_ID                       = "processid";
    String TASK_PROCESS_ID                  = "taskprocessid";
    /**
     * Unlike its neighbours this value is camel case ("templateId"), so a lowercase lookup such as
     * "templateid" would not match it.
     */
    String TEMPLATE_ID                      = "templateId";
    String PROCESS_TYPE                     = "processtype";
    String WRITABLE                         = "writable";
    String REQ_PARAM                        = "req_param";
    String EVENT_PARAM                      = "event_param";
    /**
     * These cache key prefixes each end in a colon, so an identifier appended to them follows the
     * separator directly; building a key without the prefix yields a different cache entry.
     */
    String GPT_PARAM_CACHE                  = "gptParamCache:";
    String GPT_PAGE_COMP                    = "gptPageComp";
    String GPT_DYNAMIC_CACHE_HEAD           = "gptDynamicCache:head:";
    String GPT_DYNAMIC_CACHE_DATA           = "gptDynamicCache:data:";
    String CTRL_CUSTOM_AP                   = "customcontrolap";
    String DATA_UNIT                        = "dataunit";
    String UNIT_SETTING                     = "unitSetting";
    String ACCOUNT                          = "account";
    String UNUSUAL_PERIOD                   = "unusual_period";
    String UNUSUAL_PERIOD_NUMBER            = "unusual_period_number";
    String BP_START                         = "bpstart";
    String BP_END                           = "bpend";
    String SAMPLE_LEN                       = "samplelen";
    String CALC_CONFIDENCE                  = "calcconfid";
    String AUTO_WRITE                       = "auto_write";
    String SEASONAL                         = "seasonal";
    String HOLIDAY                          = "holiday";
    String FORECAST_ENTRY                   = "forecastentry";
    String ENTRY_ENTITY                     = "entryentity";
    String TARGET_ENTRY                     = "targetentry";
    String F_MODEL                          = "fmodel";
    String T_DATASET                        = "tdataset";
    String F_DATASET                        = "fdataset";
    String F_NAME                           = "fname";
    String FACTOR_ENTRY                     = "factorentry";
    String LINE_CHART                       = "linechart";
    String METRIC_ENTRY                     = "metricentry";
    String EMPTY_ENTRY                      = "emptyentry";
    String EMPTY_CHART                      = "emptychart";
    String RESULT_ENTRY_PANEL               = "resultentrypanel";
    String RESULT_CHART_PANEL               = "resultchartpanel";
    String EMPTY_RESULT_PANEL               = "emptyresultpanel";
    String METRIC                           = "metric";
    String METRIC_VAL                       = "metricval";
    String METRIC_DESC                      = "metricdesc";
    String PRED_MODEL                       = "pred_model";
    String DEFAULT_DIM_MEM                  = "default_dim_mem";
    String DIM_MEMBER                       = "dim_member";
    String DIM_VIEW                         = "dim_view";
    String DIMNUMBER                        = "dimnumber";
    String DIMNAME                          = "dimname";
    String DIMMEMBER                        = "dimmember";
    String VIEW_ID                          = "viewid";
    String MEMBERS                          = "members";
    String TOOLBAR                          = "toolbarap";
    String NAME                             = "name";
    String DATA                             = "data";
    String FORECAST_NAME                    = "forecast_name";
    String SAMPLE_NAME                      = "sample_name";
    String SAMPLE_NUMBER                    = "sample_number";
    String CELL_NUMBER                      = "cell_number";
    String CELL_HASH                        = "cell_hash";
    String UNUSUAL_DATA_FILL                = "unusual_data_fill";
    String UNUSUAL_PANEL                    = "panelunusual";
    String PREDICT_MODEL                    = "predict_model";
    String PREDICT_REQ_TYPE                 = "predict_req_type";
    String SETTING_PANEL                    = "settingpanel";
    String ACCURACY_PANEL                   = "accuracypanel";
    String RESULT_PANEL                     = "result_panel";
    String TITLE_PANEL                      = "title_panel";
    String PARAM_PANEL                      = "param_panel";
    String FOOT_PANEL                       = "foot_panel";
    String ACCURACY_LABEL_H                 = "accuracy_h";
    String ACCURACY_LABEL_M                 = "accuracy_m";
    String ACCURACY_LABEL_L                 = "accuracy_l";
    String ACCURACY_BTN                     = "btn_accuracy";
    String ACCURACY_COL                     = "col_accuracy";
    String ACCURACY_RATE                    = "accuracy_rate";
    String ACCURACY_DESC                    = "accuracy_desc";
    String ACCURACY_BTN_CLOSE               = "btn_accuracy_close";
    String PRED_TARGET                      = "pred_target";
    String PRED_REG                         = "pred_regressor";
    String PRED_ADD_REG                     = "pred_add_regressor";
    String PRED_REG_FACTOR                  = "pred_regressor_factor";
    String PRED_TARGET_DIM                  = "pred_target_dim";
    String PRED_TARGET_MEM                  = "pred_target_mem";
    String PRED_TARGET_LEN                  = "pred_target_len";

    /**
     * This group of parameter keys uses camel case values, unlike the lowercase control keys
     * above.
     */
    String COMM_QUERY_MODEL                 = "commQueryModel";
    String QUERY_MODEL                      = "queryModel";
    String MEMORY_FACTOR                    = "memoryFactor";
    String IS_WRITE                         = "isWrite";
    String SHOW_FULL_SCREEN                 = "showFullScreen";
    String SHOW_FLOATING                    = "showFloating";

    String IS_CLOSE                         = "isClose";

    /**
     * Each value holds two space-separated CSS class names, a base font class and a specific icon
     * class, and is applied as one string.
     */
    String LOCK_FONT_CLASS       = "kdfont kdfont-suoding5";
    String UNLOCK_FONT_CLASS     = "kdfont kdfont-jiesuo3";
    String FORECAST_PANEL        = "forecastpanel";
    String FORECAST_RESULT_PANEL = "forecastresultpanel";
    
    /**
     * Identifiers for close callbacks; whichever code handles a closed child page tells them apart
     * by comparing the callback id with these exact strings.
     */
    String CLOSE_CALLBACK_CONFIG = "configCloseCallback";
    String CLOSE_CALLBACK_MEMBER = "memberCloseCallback";
    String CLOSE_CALLBACK_PERIOD = "periodCloseCallback";
    String CLOSE_PARAM_TARGET    = "paramTargetCloseCallback";
    String CLOSE_PARAM_FACTOR    = "paramFactorCloseCallback";
    String CLOSE_CALLBACK_TASK   = "taskcloseback";
    String CMD_OPEN_RESULT_PAGE  = "openResultPage";

    /**
     * Callback ids for the confirmation dialogs of writing back one result and writing back all
     * results; the two values differ only by "All".
     */
    String WRITE_ALL_CONFIRM_CALLBACK                = "writeAllConfirmCallBack";
    String WRITE_CONFIRM_CALLBACK                = "writeConfirmCallBack";



    /**
     * Maps the event name strings carried by client events to constants; getName returns that
     * string and find goes the other way.
     */
    enum Event {
        /**
         * 关闭
         */
        EVENT_CLOSE("close"),
        /**
         * 全屏显示
         */
        EVENT_FULL_SCREEN("fullScreen"),
        /**
         * 开始预测
         */
        EVENT_START_PREDICT("startPredict"),
        /**
         * 取消预测
         */
        EVENT_CANCEL_PREDICT("cancelPredict"),
        /**
         * 设置采样维度
         */
        EVENT_SET_CELL_SAMPLE("setCellSample"),
        /**
         * 设置预测周期
         */
        EVENT_SET_CELL_PERIOD("setCellPeriod"),
        /**
         * 设置开始期间
         */
        EVENT_SET_BP_START("setBpStart"),
        /**
         * 设置结束期间
         */
        EVENT_SET_BP_END("setBpEnd"),
        /**
         * 打开影响因子
         */
        EVENT_OPEN_FACTOR("openFactor"),
        /**
         * 添加影响因子
         */
        EVENT_ADD_FACTOR("addFactor"),
        /**
         * 不再提示向导
         */
        EVENT_NOT_NEED_GUIDE("notNeedGuide"),
        /**
         * 获取预测记录
         */
        EVENT_GET_PREDICT_RECORD("getPredictRecord"),
        /**
        *查询预测结果
        */
        EVENT_QUERY_PREDICT_RESULT("queryPredictResult"),
        /**
        *查询上次预测结果
        */
        EVENT_QUERY_PREV_RESULT("queryPrevResult"),
        /**
        *查询差异数据
        */
        EVENT_QUERY_DIFF_DATA("queryDiffData"),
        /**
        *后台执行
        */
        EVENT_BACKGROUND_RUN("backgroundRun"),
        /**
        *替换预测目标行
        */
        EVENT_ADD_OR_REPLACE_TARGET("addOrReplaceTarget"),
        /**
        *批量添加预测目标
        */
        EVENT_BATCH_ADD_TARGET("batchAddTarget"),
        /**
        *删除预测目标行
        */
        EVENT_DEL_ROW_TARGET("delRowTarget"),

        /**
         * EVENT_REWRITE and EVENT_REWRITE_ALL are separate constants, and since find matches whole
         * strings, "rewriteAll" never resolves to EVENT_REWRITE.
         */
        EVENT_REWRITE("rewrite"),

        EVENT_REWRITE_ALL("rewriteAll"),

        EVENT_SWITCH_FLOATING("switchFloating");





        ;

        /**
         * The wire name given in each constant's declaration; no two constants share one, so find
         * has at most one match.
         */
        private final String name;

        public String getName() {
            return name;
        }

        Event(String name) {
            this.name = name;
        }

        /**
         * Scans the constants in declaration order and returns the one whose name equals eventName
         * exactly, case included. For an unknown or null eventName it returns null rather than
         * throwing, so a caller must check the result before switching on it, because a switch on
         * a null enum throws NullPointerException. Example: find("startPredict") gives
         * EVENT_START_PREDICT, while find("StartPredict") gives null.
         */
        public static Event find(String eventName) {

            Optional<Event> optional = Arrays.stream(Event.values())
                    .filter(k -> k.getName().equals(eventName))
                    .findFirst();
            return optional.orElse(null);
        }
    }


    /**
     * Holds the index strings of three metric data types (currency, non-monetary and rate), so a
     * contains check on a metric's type index tells whether it is one of them; any other type
     * index is absent.
     */
    Set<String> validMetricSet =
            Sets.newHashSet(new String[]{
                    MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(),
                    MetricDataTypeEnum.RATE.getIndex()});
    /**
     * Short component names for the result view and the predicting view; the second value is just
     * "ing".
     */
    String COMPONENT_RESULT="result";
    String COMPONENT_PREDICTING="ing";

}
