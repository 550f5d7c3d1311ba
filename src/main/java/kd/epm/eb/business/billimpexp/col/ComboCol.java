package kd.epm.eb.business.billimpexp.col;

import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 下拉列表列：对应下拉字段，模板上该列以其选项的值作为下拉可选值
 */
public class ComboCol extends ExcelCol {

    private static final long serialVersionUID = 1L;

    private List<ComboItem> comboItem;

    public ComboCol(String key, String title) {
        super(key, title);
    }

    public List<ComboItem> getComboItem() {
        return comboItem;
    }

    public void setComboItem(List<ComboItem> comboItem) {
        this.comboItem = comboItem;
    }
}
