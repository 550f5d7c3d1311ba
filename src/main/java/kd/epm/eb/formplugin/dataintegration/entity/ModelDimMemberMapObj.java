package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * 体系间维度成员映射的一行：源成员、目标成员的编码与名称，及是否启用
 */
public class ModelDimMemberMapObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private String srcmembernumber;
    private String srcmembername;
    private String tarmembernumber;
    private String tarmembername;
    private boolean state;

    public String getSrcmembernumber() { return srcmembernumber; }
    public void setSrcmembernumber(String srcmembernumber) { this.srcmembernumber = srcmembernumber; }
    public String getSrcmembername() { return srcmembername; }
    public void setSrcmembername(String srcmembername) { this.srcmembername = srcmembername; }
    public String getTarmembernumber() { return tarmembernumber; }
    public void setTarmembernumber(String tarmembernumber) { this.tarmembernumber = tarmembernumber; }
    public String getTarmembername() { return tarmembername; }
    public void setTarmembername(String tarmembername) { this.tarmembername = tarmembername; }
    public boolean getState() { return state; }
    public void setState(boolean state) { this.state = state; }
}
