package kd.epm.eb.common.centralapproval.entity;

/**
 * 集中审批方案（eb_approveplan）：编码、名称
 */
public class ApprovePlanDto {

    private final String number;
    private final String name;

    public ApprovePlanDto(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
