package kd.epm.eb.business.billimpexp;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.field.ComboItem;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 单据引入引出：由实体类型生成列组，列号编排，生成带表头的模板。
 * 模板表头：第 0 行标题，第 1 行填写说明；显示分录列组时其后一行为单据头/各分录的标题；再一行字段标识（“列组.字段”）、一行列标题（必录列前加 *）。
 */
public class BillImpExpUtils {

    /** 不引入引出的系统字段 */
    private static final String ID = "id";
    private static final String SEQ = "seq";

    public static BillColGroup getColConfig(String groupKey, IDataEntityType type, boolean withEntries) {
        return getColConfig(groupKey, type, withEntries, null, false, false, null);
    }

    /**
     * @param view         有界面时，onlyVisible 的依据
     * @param onlyVisible  界面上隐藏的字段不作为列
     * @param showEntryColGroup 模板显示单据头/分录的标题行
     * @param excludeCols  不作为列的字段
     */
    public static BillColGroup getColConfig(String groupKey, IDataEntityType type, boolean withEntries, IFormView view,
            boolean onlyVisible, boolean showEntryColGroup, Set<String> excludeCols) {
        if (type == null) {
            return null;
        }
        BillColGroup group = new BillColGroup(groupKey, type.getDisplayName().getLocaleValue(), false);
        group.setShowEntryColGroup(showEntryColGroup);
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prop.getName();
            if (ID.equals(key) || SEQ.equals(key) || excludeCols != null && excludeCols.contains(key)
                    || onlyVisible && view instanceof FormView && Boolean.FALSE.equals(((FormView) view).isVisible(key))) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (withEntries) {
                    BillColGroup entry = getColConfig(key, ((EntryProp) prop).getDynamicCollectionItemPropertyType(),
                            true, view, onlyVisible, showEntryColGroup, excludeCols);
                    entry.setTitle(prop.getDisplayName().getLocaleValue());
                    group.getChildEntrys().put(key, entry);
                }
                continue;
            }
            String title = prop.getDisplayName().getLocaleValue();
            ExcelCol col = prop instanceof BasedataProp
                    ? new BaseDataCol(key, title, ((BasedataProp) prop).getBaseEntityId())
                    : prop instanceof ComboProp ? new ComboCol(key, title) : new ExcelCol(key, title);
            col.setMustInput(prop instanceof IFieldHandle && ((IFieldHandle) prop).isMustInput());
            group.getBaseCols().put(col.getKey(), col);
        }
        return group;
    }

    /** 从 count 起依次编排列号（基础资料列占编码、名称两列），下级分录接在后面 */
    public static void updateColIndex(BillColGroup group, Count count) {
        for (ExcelCol col : group.getBaseCols().values()) {
            col.setColIndex(count.getCount());
            count.setCount(count.getCount() + (col instanceof BaseDataCol ? 2 : 1));
        }
        for (BillColGroup entry : group.getChildEntrys().values()) {
            updateColIndex(entry, count);
        }
    }

    /** 表头占的行数 */
    public static int headRowCount(BillColGroup group) {
        return group.isShowEntryColGroup() ? 5 : 4;
    }

    /** 按列组生成只有表头的工作簿（列号须已编排） */
    public static Workbook buildXFileWithHead(BillColGroup group) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(group.getTitle() == null ? group.getGroupKey() : group.getTitle());
        int keyRow = headRowCount(group) - 2;
        sheet.createRow(0).createCell(0).setCellValue(group.getTitle());
        sheet.createRow(1).createCell(0).setCellValue(ResManager.loadResFormat(
                "带*的列必须填写，请勿修改第%1行的字段标识", "BillImpExpUtils_2", "epm-eb-formplugin", keyRow + 1));
        writeHead(sheet, group, keyRow);
        return workbook;
    }

    private static void writeHead(Sheet sheet, BillColGroup group, int keyRow) {
        if (group.isShowEntryColGroup() && !group.getBaseCols().isEmpty()) {
            POIUtils.getCell(sheet, keyRow - 1, group.getBaseCols().values().iterator().next().getColIndex())
                    .setCellValue(group.getTitle());
        }
        for (ExcelCol col : group.getBaseCols().values()) {
            int c = col.getColIndex();
            POIUtils.getCell(sheet, keyRow, c).setCellValue(group.getGroupKey() + "." + col.getKey());
            Cell title = POIUtils.getCell(sheet, keyRow + 1, c);
            title.setCellValue((col.isMustInput() ? "*" : "") + col.getTitle());
            if (col instanceof ComboCol && ((ComboCol) col).getComboItem() != null && !((ComboCol) col).getComboItem().isEmpty()) {
                // 下拉列：其下各行只可填选项的值
                String[] values = ((ComboCol) col).getComboItem().stream().map(ComboItem::getValue).toArray(String[]::new);
                DataValidationHelper helper = sheet.getDataValidationHelper();
                sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(values),
                        new CellRangeAddressList(keyRow + 2, SpreadsheetVersion.EXCEL2007.getLastRowIndex(), c, c)));
            }
            if (col instanceof BaseDataCol) {
                POIUtils.getCell(sheet, keyRow, c + 1).setCellValue(group.getGroupKey() + "." + ((BaseDataCol) col).getField() + ".name");
                POIUtils.getCell(sheet, keyRow + 1, c + 1).setCellValue(col.getTitle()
                        + ResManager.loadKDString(".名称", "BillImpExpUtils_0", "epm-eb-formplugin"));
                title.setCellValue(title.getStringCellValue()
                        + ResManager.loadKDString(".编码", "BillImpExpUtils_1", "epm-eb-formplugin"));
            }
        }
        for (BillColGroup entry : group.getChildEntrys().values()) {
            writeHead(sheet, entry, keyRow);
        }
    }

}
