package kd.epm.eb.common.report.excel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;

/**
 * 报表引出任务的超时控制：登记引出任务（按引出日志 id）的时限，引出过程中检查，超时则中止引出
 */
public class ExportExceptionHelper {

    private static final Log log = LogFactory.getLog(ExportExceptionHelper.class);
    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    /** 引出日志 id -> 截止时间（毫秒） */
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>(16);

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }

    /** 登记引出任务的时限（秒） */
    public void setTimeout(String exportLogId, int timeoutSeconds) {
        if (exportLogId != null) {
            deadlines.put(exportLogId, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    /** 引出已超时时中止引出 */
    public void judgeExportCancel(Long exportLogId) {
        if (exportLogId == null) {
            return;
        }
        Long deadline = deadlines.get(String.valueOf(exportLogId));
        if (deadline != null && System.currentTimeMillis() > deadline) {
            deadlines.remove(String.valueOf(exportLogId));
            log.warn("export timeout, exportLogId=" + exportLogId);
            throw new KDEpmExportCancelException(ResManager.loadKDString("引出超时，已取消引出。", "ExportExceptionHelper_0", "epm-eb-formplugin"));
        }
    }
}
