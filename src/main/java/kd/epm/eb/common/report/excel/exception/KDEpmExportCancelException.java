package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 报表引出被取消（或超时）
 */
public class KDEpmExportCancelException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportCancelException(String message) {
        super(message);
    }
}
