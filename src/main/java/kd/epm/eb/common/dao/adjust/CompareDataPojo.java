package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 调整单一行一个期间的比较数据：维度成员及本单已提交的调整数，用来与预算余额对应
 */
public class CompareDataPojo {

    private int row;
    private String preiod;
    private String yearNumber;
    private String versionNumber;
    private String currencyNumber;
    private String orgnumber;
    private String accountNumber;
    private BigDecimal submitValue;
    private long model;
    private String datatypeNumber;
    private Map<String, String> customdimMap;
    private Map<String, String> customdimMemberMap;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }
}
