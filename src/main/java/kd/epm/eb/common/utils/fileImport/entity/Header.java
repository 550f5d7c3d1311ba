package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * 引入模板的一列表头：字段标识、表头文字、填写说明（表头单元格的批注）
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String header;
    private String notes;

    public Header(String header, String notes) {
        this(null, header, notes);
    }

    public Header(String key, String header, String notes) {
        this.key = key;
        this.header = header;
        this.notes = notes;
    }

    public String getHeader() {
        return header;
    }

    public String getNotes() {
        return notes;
    }
}
