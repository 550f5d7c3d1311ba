/*
 * Splits a report's data into two nested holders. ExcelReportBaseInfo is the context needed to
 * open a report: model, template and template type, process, organization and view, version, data
 * type, year and a few flags. ExcelReportOtherInfo records status and submission details that come
 * back after saving. ExcelOpenReportParams also carries an ExcelReportBaseInfo as its own
 * baseInfo. All three classes are plain mutable beans with no validation. Their ids are primitive
 * longs, so an id that was never set reads as 0 rather than null.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Date;

public class ExcelReportList {
	
	/**
	 * Null until setBaseInfo is called, and there is no default instance.
	 */
	private ExcelReportBaseInfo baseInfo;
	
	/**
	 * Null until set, for example on a report that has not been saved.
	 */
	private ExcelReportOtherInfo otherInfo;

	public ExcelReportBaseInfo getBaseInfo() {
		return baseInfo;
	}

	public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
		this.baseInfo = baseInfo;
	}

	public ExcelReportOtherInfo getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(ExcelReportOtherInfo otherInfo) {
		this.otherInfo = otherInfo;
	}

	/**
	 * 打开报表时必须的信息 （上下文信息）
	 */
	public static class ExcelReportBaseInfo {
		/**
		 * The id, number and name of the template type are set separately, and nothing keeps the
		 * three consistent with each other.
		 */
		private long templateType; // 模板类型标识ID
		private String templateTypeNumber; // 模板类型标识编码
		private String templateTypeName; // 模板类型名称
		private long parentId; // 上一级别标识ID

		/**
		 * Reference type with no default, so it is null unless a caller sets it.
		 */
		private String subTaskNumber;

		private long modelId; // 模型标识ID
		private long templateId; // 模板标识ID
		private String templateNumber;
		private String templateName;
		private long processId; // 当前流程ID

		/**
		 * Kept separate from processId, and each defaults to 0 on its own.
		 */
		private long taskProcessId;

		private long orgId; // 要呈现组织数据的组织ID
		private String orgNumber;
		/**
		 * The view id and orgViewNumber are independent fields, so a caller must set both to
		 * describe one view.
		 */
		private long orgViewId; // 视图ID
		private String orgViewNumber;
		private String processType;
		
		// 是否保存数据，默认为false
		private boolean isSave = false;
		
		private String reportType; // 报表类型 固定值 保留
		
		/**
		 * Primitive, so it defaults to 0. It is a separate value from ExcelOpenReportParams'
		 * Integer dataUnit, and nothing syncs the two.
		 */
		private int dataUnit; // 数据单位 保留
		private long versionId; // 版本
		private long dataTypeId; // 数据类型
		private long yearId; // 年

		// 维度数据与维度成员关系 计算 不生效
		private boolean enableDimRelation = false;

		public String getSubTaskNumber() {
			return subTaskNumber;
		}

		public void setSubTaskNumber(String subTaskNumber) {
			this.subTaskNumber = subTaskNumber;
		}

		public long getTemplateType() {
			return templateType;
		}

		public void setTemplateType(long templateType) {
			this.templateType = templateType;
		}

		public String getTemplateTypeNumber() {
			return templateTypeNumber;
		}

		public void setTemplateTypeNumber(String templateTypeNumber) {
			this.templateTypeNumber = templateTypeNumber;
		}

		public String getTemplateTypeName() {
			return templateTypeName;
		}

		public void setTemplateTypeName(String templateTypeName) {
			this.templateTypeName = templateTypeName;
		}

		public long getParentId() {
			return parentId;
		}

		public void setParentId(long parentId) {
			this.parentId = parentId;
		}

		public long getModelId() {
			return modelId;
		}

		public void setModelId(long modelId) {
			this.modelId = modelId;
		}

		public long getTemplateId() {
			return templateId;
		}

		public void setTemplateId(long templateId) {
			this.templateId = templateId;
		}

		public String getTemplateNumber() {
			return templateNumber;
		}

		public void setTemplateNumber(String templateNumber) {
			this.templateNumber = templateNumber;
		}

		public String getTemplateName() {
			return templateName;
		}

		public void setTemplateName(String templateName) {
			this.templateName = templateName;
		}

		public long getProcessId() {
			return processId;
		}

		public void setProcessId(long processId) {
			this.processId = processId;
		}

		public long getTaskProcessId() {
			return taskProcessId;
		}

		public void setTaskProcessId(long taskProcessId) {
			this.taskProcessId = taskProcessId;
		}

		public long getOrgId() {
			return orgId;
		}

		public void setOrgId(long orgId) {
			this.orgId = orgId;
		}

		public String getOrgNumber() {
			return orgNumber;
		}

		public void setOrgNumber(String orgNumber) {
			this.orgNumber = orgNumber;
		}

		public long getOrgViewId() {
			return orgViewId;
		}

		public void setOrgViewId(long orgViewId) {
			this.orgViewId = orgViewId;
		}

		public String getOrgViewNumber() {
			return orgViewNumber;
		}

		public void setOrgViewNumber(String orgViewNumber) {
			this.orgViewNumber = orgViewNumber;
		}

		public String getProcessType() {
			return processType;
		}

		public void setProcessType(String processType) {
			this.processType = processType;
		}

		public boolean isSave() {
			return isSave;
		}

		/**
		 * The accessors are isSave and setSave, so the bean property is named save.
		 */
		public void setSave(boolean save) {
			isSave = save;
		}

		public String getReportType() {
			return reportType;
		}

		public void setReportType(String reportType) {
			this.reportType = reportType;
		}

		public int getDataUnit() {
			return dataUnit;
		}

		public void setDataUnit(int dataUnit) {
			this.dataUnit = dataUnit;
		}

		public long getVersionId() {
			return versionId;
		}

		public void setVersionId(long versionId) {
			this.versionId = versionId;
		}

		public long getDataTypeId() {
			return dataTypeId;
		}

		public void setDataTypeId(long dataTypeId) {
			this.dataTypeId = dataTypeId;
		}

		public long getYearId() {
			return yearId;
		}

		public void setYearId(long yearId) {
			this.yearId = yearId;
		}

		public boolean isEnableDimRelation() {
			return enableDimRelation;
		}

		/**
		 * Defaults to false, so dimension relation stays off unless a caller turns it on.
		 */
		public void setEnableDimRelation(boolean enableDimRelation) {
			this.enableDimRelation = enableDimRelation;
		}
	}
	
	/**
	 * 其他信息，保存后返回
	 */
	public static class ExcelReportOtherInfo {
		/**
		 * Any string is accepted, since no set of allowed statuses is enforced here.
		 */
		private String reportStatus; // 报表状态
		/**
		 * Reads as 0 until filled, which callers may need to tell apart from a real organization
		 * id.
		 */
		private long submitOrgId; // 数据来源组织ID
		private String submitOrgNumber; // 数据来源组织编码
		private String submitOrgName; // 数据来源组织名称
		private String submitor; // 数据录入人
		private String billNo; // 业务单号
		/**
		 * java.util.Date is mutable, and the getter and setter pass the same instance through, so
		 * changes made by the caller show up here.
		 */
		private Date submitDate; // 提交日期

		public String getReportStatus() {
			return reportStatus;
		}

		public void setReportStatus(String reportStatus) {
			this.reportStatus = reportStatus;
		}

		public long getSubmitOrgId() {
			return submitOrgId;
		}

		public void setSubmitOrgId(long submitOrgId) {
			this.submitOrgId = submitOrgId;
		}

		public String getSubmitOrgNumber() {
			return submitOrgNumber;
		}

		public void setSubmitOrgNumber(String submitOrgNumber) {
			this.submitOrgNumber = submitOrgNumber;
		}

		public String getSubmitOrgName() {
			return submitOrgName;
		}

		public void setSubmitOrgName(String submitOrgName) {
			this.submitOrgName = submitOrgName;
		}

		public String getSubmitor() {
			return submitor;
		}

		public void setSubmitor(String submitor) {
			this.submitor = submitor;
		}

		public String getBillNo() {
			return billNo;
		}

		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}

		public Date getSubmitDate() {
			return submitDate;
		}

		/**
		 * Stores the given reference without copying it, and null is accepted.
		 */
		public void setSubmitDate(Date submitDate) {
			this.submitDate = submitDate;
		}
	}
}
