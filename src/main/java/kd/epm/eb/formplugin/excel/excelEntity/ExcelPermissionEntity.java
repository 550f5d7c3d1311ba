package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件：用户在一个维度成员上的数据权限（read/write）
 */
public class ExcelPermissionEntity {

    private String dimensionNumber;
    private String memberNumber;
    private String permission;

    public String getDimensionNumber() { return dimensionNumber; }
    public void setDimensionNumber(String dimensionNumber) { this.dimensionNumber = dimensionNumber; }
    public String getMemberNumber() { return memberNumber; }
    public void setMemberNumber(String memberNumber) { this.memberNumber = memberNumber; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
