package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 集中审批方案（eb_approveplan）：编码、所引用的归口方案，及审批调整维度的成员范围
 */
public class ApprovePlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Set<Long> centralSchemes = new HashSet<>(4);
    private List<ApproveAdjustDimEntry> appDimMemLevel = new ArrayList<>(4);


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Long> getCentralSchemes() {
        return centralSchemes;
    }

    public void setCentralSchemes(Set<Long> centralSchemes) {
        this.centralSchemes = centralSchemes;
    }

    public List<ApproveAdjustDimEntry> getAppDimMemLevel() {
        return appDimMemLevel;
    }

    public void setAppDimMemLevel(List<ApproveAdjustDimEntry> appDimMemLevel) {
        this.appDimMemLevel = appDimMemLevel;
    }

}
