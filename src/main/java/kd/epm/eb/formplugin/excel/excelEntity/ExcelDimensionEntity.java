package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * excel插件：维度
 */
public class ExcelDimensionEntity {

    private long id;
    private String number;
    private String name;
    private String shortNumber;
    private int dseq;
    private Date modifyTime;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortNumber() { return shortNumber; }
    public void setShortNumber(String shortNumber) { this.shortNumber = shortNumber; }
    public int getDseq() { return dseq; }
    public void setDseq(int dseq) { this.dseq = dseq; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
}
