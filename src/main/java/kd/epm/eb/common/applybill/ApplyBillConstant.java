package kd.epm.eb.common.applybill;

/**
 * 预算申报单（eb_bgapplybill）页面的控件标识
 */
public interface ApplyBillConstant {

    /** 明细分录 */
    String entry_entryentity = "entryentity";
    /** 保存、暂存 */
    String[] btns_saveentity = {"btn_save", "btn_tempsave"};
    /** 新增行、插入行 */
    String[] btns_newentry = {"btn_newentry", "btn_insertentry"};
    /** 删除行 */
    String[] btns_deleteentry = {"btn_deleteentry"};
    /** 驳回行 */
    String[] btns_rejectrow = {"btn_rejectrow"};
    /** 上传附件 */
    String[] btns_viewattachment = {"btn_uploadattachment"};
}
