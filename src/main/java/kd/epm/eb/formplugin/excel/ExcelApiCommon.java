/*
 * Shared constants and helpers for the Excel control API: request and response keys, toolbar
 * button ids, page-cache keys and the message-box result codes used by callbacks. It also provides
 * a log helper and a builder for page-cache ids.
 */
package kd.epm.eb.formplugin.excel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 控件api处理类
 *
 */
public class ExcelApiCommon {

    /**
     * Every line written by doLog starts with this prefix, which makes the control's API log
     * entries easy to filter.
     */
    public static final String CON_LOG_REFIX = "epm_excelApi:";

    //入参key名
    public static String KEY_JSON = "exceldata";

    public static String KEY_OPERATE = "operate";

    public static String KEY_CELLVALUE = "updateCellValue";

    /**
     * ExcelApi stores business exception messages in the response map under this key.
     */
    public static String KEY_ERROR = "Error";

    public static String KEY_SUC = "Suc";

    public static String KEY_MESSAGE = "Msg";

    public static String KEY_SAVEDATAS = "saveDatas";

    public static String KEY_UPDATE = "isValueUpdate";

    public static String KEY_AREAINFOS = "areaInfos";

    public static String KEY_FLOATAREAINFOS = "floatAreaInfos";

    public static String KEY_PAGEDIMFILTERS = "pagedimFilters";

    public static String KEY_PAGEDIMDEFAULTS = "pageDefaults";

    public static String KEY_SETSELECTIONS = "setSelections";

    public static String KEY_ADDCONTEXTMENUITEMS = "addContextMenuItems";

    // 通过SpreadJS扩展 冻结行列

    public static String KEY_FROZENSHEET = "frozenSheet";

    // 设置单元格的显示内容 content为字符串的在最小单元格显示文本，为JSON[]的用于合并单元格情况处理
    public static String KEY_SETDISPLAYCONTENT = "setDisplayContent";

    public static String KEY_SETSTATUSBARCONTENT = "setStatusBarContent";

    //维度标识、视图id、等
    public static String KEY_DIMENSTIONVIEWINFOS = "dimenstionViewInfos";

    //组合维：标识、成员等
    public static String KEY_RELATION_DIM_MEM = "relationDimMem";


    //按钮名
    public static String BTN_SAVE = "btn_save";

    public static String BTN_CLOSE = "btn_close";

    public static String BTN_UNIT0 = "btn_unit0";

    public static String BTN_UNIT3 = "btn_unit3";

    public static String BTN_UNIT4 = "btn_unit4";

    public static String BTN_UNIT6 = "btn_unit6";

    public static String BTN_UNIT8 = "btn_unit8";

    public static String BTN_SHOW_DIMNAME = "show_dimname";

    public static String BTN_SHOW_DIMNUMBER = "show_dimnumber";

    public static String BTN_SHOW_DIMNAMENUMBER = "show_dimnamenumber";

    public static String BTN_SHOW_SIMDIMNAME= "btn_showsimname";

    public static String BTN_SHOW_SIMNAMENUM= "btn_showsimnamenum";

    /**
     * 隐藏/显示 空白行列按钮
     */
    public static String BTN_HIDEEMPTYROWS = "btn_hideemptyrows";

    public static String BTN_SHOWEMPTYROWS = "btn_showemptyrows";

    public static String BTN_HIDEEMPTYCOLS = "btn_hideemptycols";

    public static String BTN_SHOWEMPTYCOLS = "btn_showemptycols";

    public static String CACHE_CALLBACKMETHOD = "callbackmethod";

    public static String CACHE_CALLBACKBUTTON = "callbackbutton";

    public static String CACHE_CALLBACK_REPEAT_CONFIRM = "repeat_confirm";

    /**
     * These are the integer values of the message-box results, used to compare a callback's answer
     * with plain int checks.
     */
    public static int CACHE_CALLBACK_CANCEL = MessageBoxResult.Cancel.getValue();
    
    public static int CACHE_CALLBACK_OK = MessageBoxResult.OK.getValue();


    /**插件的日志*/
    public static void doLog(String info, Log log) {
        // Joins the prefix, the caller's text, the current request user's name and a timestamp
        // into one info line. A new SimpleDateFormat is made on each call because that class is
        // not thread-safe and must not be shared.
        log.info(StringUtils.join( new String[] { ExcelApiCommon.CON_LOG_REFIX,
                info, RequestContext.get().getUserName(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) }) );
    }

    public static String getPageCacheId(String formId) {
        // Joins the form id, the current user id and the current time in milliseconds. Two calls
        // by the same user on the same form therefore get different ids unless they fall in the
        // same millisecond.
        return StringUtils.join( new Serializable[] { formId, UserUtils.getUserId(), System.currentTimeMillis() } );
    }
}
