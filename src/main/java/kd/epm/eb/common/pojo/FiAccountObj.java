package kd.epm.eb.common.pojo;

/**
 * 总账科目（bd_accountview）的一条：同一编码的科目按创建组织区分
 */
public class FiAccountObj {

    private final Long id;
    private final String name;
    private final String createOrgName;
    private final String createOrgNumber;

    public FiAccountObj(Long id, String name, String createOrgName, String createOrgNumber) {
        this.id = id;
        this.name = name;
        this.createOrgName = createOrgName;
        this.createOrgNumber = createOrgNumber;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getCreateOrgName() { return createOrgName; }
    public String getCreateOrgNumber() { return createOrgNumber; }
}
