package kd.epm.eb.formplugin.applybill;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * 预算申报单（eb_bgapplybill）编辑插件的能力：页面、数据、缓存、单据，及各类申报单（申报、审批...）各自实现的处理
 */
public interface IApplyBill {

    IFormView getView();

    IDataModel getDataModel();

    IPageCache getCacheOfPage();

    Log getLog();

    Long getModelId();

    IModelCacheHelper getModelCacheHelper();

    Long getBillId();

    String getBillNumber();

    /** 页面参数中开启的日志标记 */
    Set<String> getLogSignsFromForm();

    /** 分录标识 -> (行 id -> 列标识 -> 打开时的值)：为 null 时读页面缓存，否则写入缓存 */
    Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> data);

    /** 待删除的附件：entityNum、billPkId、uid */
    List<Map<String, Object>> getRemoveAttachmentList();

    CentralAppShowInfo getCentralAppShowInfo();

    /** 单元格改值后 */
    void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey,
                                    int rowIndex);

    void deleteAttachment();

    void setBillId();
}
