package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * 数据集成的一条成员映射：源（s）、本系统（a）、目标（t）成员的编码与名称，及是否启用
 */
public class DataIntegrationMemberMapObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sNum;
    private String sName;
    private String aNum;
    private String aName;
    private String tNum;
    private String tName;
    private Boolean state;

    public String getsNum() { return sNum; }
    public void setsNum(String sNum) { this.sNum = sNum; }
    public String getsName() { return sName; }
    public void setsName(String sName) { this.sName = sName; }
    public String getaNum() { return aNum; }
    public void setaNum(String aNum) { this.aNum = aNum; }
    public String getaName() { return aName; }
    public void setaName(String aName) { this.aName = aName; }
    public String gettNum() { return tNum; }
    public void settNum(String tNum) { this.tNum = tNum; }
    public String gettName() { return tName; }
    public void settName(String tName) { this.tName = tName; }
    public Boolean getState() { return state; }
    public void setState(Boolean state) { this.state = state; }
}
