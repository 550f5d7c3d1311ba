package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式中的一个成员（如 科目.度量.其他维度成员 的组合）：主维度成员及其引用的各维度成员
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    private Long mainDimMemberId;
    private List<DimMemberPojo> refDimMembers = new ArrayList<>(4);

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey, Long mainDimMemberId, List<DimMemberPojo> refDimMembers) {
        this.memberKey = memberKey;
        this.mainDimMemberId = mainDimMemberId;
        if (refDimMembers != null) {
            this.refDimMembers = refDimMembers;
        }
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    public void addRefDimMember(Long id, String number, String longNumber, String name, String dimNumber,
            String dimShortNumber, String datasetNumber) {
        DimMemberPojo pojo = new DimMemberPojo();
        pojo.setId(id);
        pojo.setNumber(number);
        pojo.setLongNumber(longNumber);
        pojo.setName(name);
        pojo.setDimNumber(dimNumber);
        pojo.setDimShortNumber(dimShortNumber);
        pojo.setDatasetNumber(datasetNumber);
        refDimMembers.add(pojo);
    }

    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        for (DimMemberPojo pojo : refDimMembers) {
            if (dimNumber.equalsIgnoreCase(pojo.getDimNumber())) {
                return pojo;
            }
        }
        return null;
    }
}
