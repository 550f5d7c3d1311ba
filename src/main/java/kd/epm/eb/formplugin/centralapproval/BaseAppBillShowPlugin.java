/*
 * Base bill plugin that, once the bill loads, builds a CentralAppShowInfo from it and opens a
 * separate audit form with that info. afterLoadData runs a fixed order: fill base display info,
 * filter by approval type and then by permission, set up locking, then fill the remaining data and
 * show the audit form. Subclasses plug in through the empty protected hooks. The ApproveBill is
 * built once from the data entity and reused, and every step shares and fills the same showInfo.
 * When the audit form closes with action id "close", this view closes too.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.AppBillDataFilterService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description： 申请单审批表单基类
 */

public class BaseAppBillShowPlugin extends AbstractBillPlugIn{

	public static final Log log = LogFactory.getLog(CentralAppBillShowPlugin.class);

	protected final CentralAppShowInfo showInfo = new CentralAppShowInfo();
	/**
	 * Built lazily by getApproveBill on first use and kept for the plugin's lifetime.
	 */
	protected ApproveBill approveBill = null;

	@Override
	public void afterLoadData(EventObject e) {
		// Order matters: the filters and later steps work on showInfo, which initBaseShowInfo
		// seeds first.
		this.initBaseShowInfo();
		this.filterData();
		this.checkMutex(); // 初始化加锁状态
		this.showApprovePage();
	}

	/**
	 * 快速审批开锁，一般表单不需加锁
	 */
	protected void checkMutex(){
	}
	
	private void initBaseShowInfo() {
		ApproveBill  approveBill = getApproveBill();
		ShowInfoCreateUtil.getInstance().initBaseShowInfo(showInfo,approveBill,null);
	}

	// 过滤数据
	private void filterData(){
		this.filterDataByAproveType();
		this.filterDataByPerm();
	}

	/**
	 * 各自实现
	 */
	protected void filterDataByAproveType(){}
	/**
	 * Empty no-argument hook, separate from filterDataByPlan(String), which does the plan lookup.
	 */
	protected void filterDataByPlan() {}
	protected void filterDataByPerm(){}


	// 显示申请单审批页面
	private void showApprovePage(){
		this.beforeShowApprovePage();

		// This serializes showInfo into the page cache while building the form, so
		// beforeShowApprovePage must have filled it first.
		BaseShowParameter showParameter = this.getBaseShowParameter();
		String curNode = this.getCurNode();
		String currentNodeName = this.getCurrentName();
		showParameter.setCustomParam("approveNodeNumber", curNode );
		showParameter.setCustomParam("approveNodeName", currentNodeName );
		// Null when no lock info is stored in the page cache under "curMutex".
		showParameter.setCustomParam("mutexInfo", getPageCache().get("curMutex") );
		this.getView().showForm(showParameter);
	}

	/**
	 * 获取当前的节点名称
	 * @return
	 */
	protected String getCurrentName() {
		// Falls back to an empty string when there is no task id, no task, or no task data object.
		String name = "";
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
		if(taskId!=null){
			TaskEntityImpl task = (TaskEntityImpl) WorkflowServiceHelper.findTaskById(taskId);
			if(task!=null){
				DynamicObject taskDyn = task.getDynamicObject();
				if(taskDyn!=null){
					name = taskDyn.getString("name");
				}
			}
		}
		return name;
	}

	/**
	 * Returns null when nothing is cached; otherwise deserializes the JSON stored under
	 * "curMutex".
	 */
	protected MutexLockInfo getCurMutex() {
		String curMutex = this.getPageCache().get("curMutex");
		if(StringUtils.isEmpty(curMutex)){
			return null;
		}
		return SerializationUtils.fromJsonString(curMutex, MutexLockInfo.class);
	}

	/**
	 * 获取当前节点
	 * @return
	 */
	protected String getCurNode() {
		// Read from the "CURNODE" custom parameter this form was opened with; null if absent.
		return (String) this.getView().getFormShowParameter().getCustomParam("CURNODE");
	}

	protected void beforeShowApprovePage() {
		ApproveBill approveBill = getApproveBill();
		/**
		 * showInfo 初始化数据
		 */
		ShowInfoCreateUtil.getInstance().initShowInfoBaseData(showInfo,approveBill);

		// Runs after the base data is filled, so subclasses can adjust it.
		setApproveInfo();
	}

	protected void setApproveInfo(){}

	protected BaseShowParameter getBaseShowParameter() {
		this.getPageCache().put("applyshowinfo", SerializationUtils.toJsonString(this.showInfo));
		BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().openAuditForm(showInfo,this.getBillShowType(),true);
		// The "close" action id makes closedCallBack close this view once the audit form closes.
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		return baseShowParameter;
	}

	/**
	 * Once cached, later edits to the data entity are not reflected in the returned bill.
	 */
	protected ApproveBill getApproveBill() {
		// 集中审批单
		if(approveBill == null){
			approveBill = getCurApproveBill();
		}
		return approveBill;
	}

	protected ApproveBill getCurApproveBill() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		return ApproveBillUtil.getInstance().createApproveBill(dataEntity);
	}

	/**
	 * 获取有权限的维度成员
	 * @param dimNum
	 * @param bizModels
	 * @param perm
	 * @return
	 */
	protected Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, DataPermTypeEnum perm){
		Long usrId = CentralAppBillService.getInstance().getUserId();
		return AppBillDataFilterService.getInstance().getDimMemInPerm(dimNum, bizModels,
				this.getModelId(),perm,usrId);
	}

	/**
	 * 查询当前人是否是体系管理员
	 * @return boolean
	 */
	protected boolean isModelAdmin(){
		return CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
	}

	/**
	 * 获取调整单明细信息
	 */
	protected void getEntryInfos(List<ApproveBillEntry> entity) {
		// The service fills the three sets from the entries; the bill number "0" is then removed
		// so it never reaches showInfo.
		Set<String> reportBillNos  = new HashSet<>(16);
    	// LinkedHashSet keeps templates in the order the service adds them.
    	Set<Long> templates  = new LinkedHashSet<>(16);
        Set<Long> orgSet = new HashSet<>(16);
        AppBillDataFilterService.getInstance().getEntryInfos(entity,reportBillNos,templates,orgSet,this.getModelId());
        reportBillNos.remove("0");
    	showInfo.setReportBillNos(reportBillNos);
    	showInfo.setTemplates(templates);
    	showInfo.setEntitySet(orgSet);
	}

	protected void filterDataByPlan(String centralAppPlan) {
		ApproveBill approveBill = getApproveBill();
		// Looks up the plans for the given plan key, then lets ShowInfoCreateUtil narrow showInfo
		// by them.
		List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(approveBill,centralAppPlan);
		ShowInfoCreateUtil.getInstance().filterDataByPlan(showInfo, approveBill,plans);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		if("close".equals(key)){
			this.getView().close();
		}
	}

	protected String getBillShowType() {
		return "";
	}

	protected Long getModelId(){
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
		// Returns 0 instead of null when no model is set.
		if(modelObj==null){return 0L;}
		return modelObj.getLong("id");
	}

	protected Long getUserId(){
		return UserUtils.getUserId();
	}

	protected boolean isFromApproveList(){
		IFormView parentView = this.getView().getParentView();
		if(parentView==null){return false;}
		String entityId = parentView.getEntityId();
		// A parent form whose entity id starts with "wf" counts as the approval list, which makes
		// getPermType ask for WRITE instead of READ.
		return entityId.startsWith("wf");
	}

	protected DataPermTypeEnum getPermType(){
		return this.isFromApproveList()?DataPermTypeEnum.WRITE:DataPermTypeEnum.READ;
	}
}
