package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.applybill.Count;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单据引出的扩展插件：注册在单据表单上（或由参数 IMPORTHANDLERCLASSNAME 指定），在引出的各环节被调用
 */
public class AbstractBillExportHandler extends AbstractBasePlugIn {

    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
    }

    /** 列组创建后调用，可增删列、修改列属性 */
    public void addBillColsInfo(BillColGroup colConfig) {
    }

    /** 引出前过滤选中的单据 id（直接修改列表） */
    public void filterSelectedBillIds(List<Long> selectedBillIds) {
    }

    /** 读取单据数据后调用 */
    public void afterQueryBillData(DynamicObject[] billObjs) {
    }

    /** 单据头或一行分录写入 Excel 行后调用 */
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
    }

    /** 写自定义分录（不对应数据库的分录）：从 rowCount 行起写，写一行加一 */
    public void fillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
    }

    /** 一张单据写完后调用，beginRowIndex~endRowIndex 为它占的行 */
    public void afterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex, Sheet sheet) {
    }

    /** 全部数据写完后调用 */
    public void afterFillData(int rowCount, Workbook workbook, BillColGroup billColGroup) {
    }

    /** 引出的操作日志中添加内容 */
    public void addOpLog(String entityNumber, StringBuilder log, DynamicObject[] exportedBillObjs) {
    }
}
