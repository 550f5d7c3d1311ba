package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 归口管控方案的引出
 */
public interface CentralizedFileService {

    /** 选中的方案引出为 Excel，由页面下载 */
    void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, Long modelId);
}
