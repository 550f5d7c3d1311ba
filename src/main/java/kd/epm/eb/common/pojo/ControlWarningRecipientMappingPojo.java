package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 预警接收人映射的一行（引入预警接收人映射时由引入界面返回）：组织类型项、编报组织视图、组织，预警接收人（人员 id），状态
 */
public class ControlWarningRecipientMappingPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgTypeItem;
    private Long bgOrgView;
    private Long org;
    private List<Long> persons;
    private String status;

    public Long getOrgTypeItem() {
        return orgTypeItem;
    }

    public Long getBgOrgView() {
        return bgOrgView;
    }

    public Long getOrg() {
        return org;
    }

    public List<Long> getPersons() {
        return persons;
    }

    public String getStatus() {
        return status;
    }
}
