/*
 * Plain data holder for one row when choosing budget adjustment bills, pairing a summary
 * organization, an organization, and an adjustment bill with its number and status. Every field is
 * a boxed or String type with a plain getter and setter and no validation, so any field stays null
 * until it is set. pkID and parentId are two separate keys, each stored exactly as given.
 */
package kd.epm.eb.formplugin.centralapproval;

/**
 * @Description： 选择预算调整单
 */

public class ApproveSelAppBillEntity {
	
//	编码
    private String sourceBillno;
//	汇总组织ID
	private Long sumOrgId;
//	汇总组织编码
	private String sumOrgNumber;
//	汇总组织长编码
	private String sumOrgLongNumber;
//	汇总组织名称
	private String sumOrgName;
	
//	组织ID
	private Long orgId;
//	组织编码
	private String orgNumber;
//	组织名称
	private String orgName;
//	是否明细组织
	private Integer isLeaf;
	
	
//	调整单ID
	private Long appBillId;
//	调整单编码
	private String appBillNo;
//	调整单状态
	private String appBillStatus;
	
//	主键ID
	private Long pkID;
//	父主键ID
	private Long parentId;


	public Long getSumOrgId() {
		return sumOrgId;
	}

	public void setSumOrgId(Long sumOrgId) {
		this.sumOrgId = sumOrgId;
	}

	public String getSumOrgNumber() {
		return sumOrgNumber;
	}

	public void setSumOrgNumber(String sumOrgNumber) {
		this.sumOrgNumber = sumOrgNumber;
	}

	public String getSumOrgLongNumber() {
		return sumOrgLongNumber;
	}

	public void setSumOrgLongNumber(String sumOrgLongNumber) {
		this.sumOrgLongNumber = sumOrgLongNumber;
	}

	public String getSumOrgName() {
		return sumOrgName;
	}

	public void setSumOrgName(String sumOrgName) {
		this.sumOrgName = sumOrgName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Integer rather than boolean, so it can also be null when the leaf state was never set.
	 */
	public Integer getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(Integer isLeaf) {
		this.isLeaf = isLeaf;
	}

	public Long getAppBillId() {
		return appBillId;
	}

	public void setAppBillId(Long appBillId) {
		this.appBillId = appBillId;
	}

	public String getAppBillNo() {
		return appBillNo;
	}

	public void setAppBillNo(String appBillNo) {
		this.appBillNo = appBillNo;
	}

	public String getAppBillStatus() {
		return appBillStatus;
	}

	public void setAppBillStatus(String appBillStatus) {
		this.appBillStatus = appBillStatus;
	}

	public Long getPkID() {
		return pkID;
	}

	public void setPkID(Long pkID) {
		this.pkID = pkID;
	}

	/**
	 * Returned as stored; nothing here checks that it matches any pkID.
	 */
	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getSourceBillno() {
		return sourceBillno;
	}

	public void setSourceBillno(String sourceBillno) {
		this.sourceBillno = sourceBillno;
	}
}
