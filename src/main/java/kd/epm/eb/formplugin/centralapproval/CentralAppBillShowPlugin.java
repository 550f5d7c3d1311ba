/*
 * Runs the group approval bill page: it narrows the data the page shows, guards approval with a
 * per-bill lock, and checks conditions before an approval is passed. When the page is opened from
 * the approval list, checkMutex registers the current user as the bill's holder, or drops the page
 * to view-only and sets the curNodeMutex flag. The filter hooks shrink the shared showInfo using
 * approval plans from launch parameters, workflow definition variables, or the plan map stored on
 * the bill. beforeDoOperation relies on that lock entry, the cached bill page id and the cached
 * show info. The lock is released when a child page closes, before approval, and when the page is
 * released.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Variable;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.applybill.util.BgApplyLockUtils;
import kd.epm.eb.formplugin.applybill.util.BgApplyMutexPojo;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 集团审批单修改单据
 */
public class CentralAppBillShowPlugin extends BaseAppBillShowPlugin {

	/**
	 * Logger for the examine-check parameter and the adjust-dimension plan numbers traced below.
	 */
	private static final Log log = LogFactory.getLog(AbstractListPlugin.class);

	@Override
	public void initialize() {
		// When opened from the approval list, the parent view's panel is hidden, and
		// sendFormAction pushes that change to the parent, because it is a different view from
		// this one.
		super.initialize();
		IFormView parentView = this.getView().getParentView();
		if (isFromApproveList()) {
			parentView.setVisible(false, "flexpanelap6");
			this.getView().sendFormAction(parentView);
		}
		// Registers the chain button; its click is handled in click().
		this.addClickListeners("selectchain");
	}
	
    public void loadData(LoadDataEventArgs e) {
        // Hides this panel on every data load, whatever the entry point.
        this.getView().setVisible(false, new String[] { "flexpanelap" });
    }

	@Override
	protected BaseShowParameter getBaseShowParameter() {
		// Caches the page id of the embedded bill view so that beforeDoOperation can later fetch
		// that view with getOrCacheBillPageId(null).
		BaseShowParameter baseShowParameter = super.getBaseShowParameter();
		String pageId = baseShowParameter.getPageId();
		this.getOrCacheBillPageId(pageId);
		return baseShowParameter;
	}
	/**
	 * 子页面关闭后，解锁单据
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Each child page that closes releases this bill's lock entry, if the current session
		// holds it.
		super.closedCallBack(evt);
		//释放互斥锁
		ReleaseLock();
	}
	/**
	 * 释放锁
	 */
	private void ReleaseLock(){
		// Removes the bill's lock entry only if an entry matches this session's user id, login IP,
		// bill id and user name. An entry left by another user is kept. The removal is keyed by
		// bill id alone, so one match clears the whole entry for the bill.
		ArrayList<String> stringArrayList = new ArrayList<>();
		stringArrayList.add(getApproveBill().getId().toString());
		String userId = getUserId().toString();
		String loginIP = RequestContext.getOrCreate().getLoginIP();
		String billId = getApproveBill().getId().toString();
		String name = UserServiceHelper.getCurrentUser("name").getString("name");
		List<BgApplyMutexPojo> mutuallyExclusiveObject = BgApplyLockUtils.getMutuallyExclusiveObject(stringArrayList);
		// No registered entry means there is nothing to release.
		if (mutuallyExclusiveObject.isEmpty()){
			return;
		}
		for (BgApplyMutexPojo bgApplyMutexPojo : mutuallyExclusiveObject) {
			if (bgApplyMutexPojo.getUserId().equals(userId) && bgApplyMutexPojo.getUserIP().equals(loginIP
			) && bgApplyMutexPojo.getApprovalId().equals(billId) && bgApplyMutexPojo.getUserName().equals(name)
			){
				BgApplyLockUtils.removeMutuallyExclusiveObject(stringArrayList);
			}
		}
	}

	/**
	 * Acts as a setter when given a non-null id and as a getter when given null. The getter
	 * returns null if nothing was cached yet.
	 */
	private String getOrCacheBillPageId(String billPageId) {
		String result;
		if (billPageId == null) {
			result = this.getPageCache().get("billPageId");
		} else {
			this.getPageCache().put("billPageId", billPageId);
			result = billPageId;
		}
		return result;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Donothing-type operations are checked; every other operation passes straight
		// through.
		Object source = args.getSource();

		if (source instanceof Donothing) {
			// 检查是否有没处理完的驳回单据，如果有，则不允许提交
			String billNo = (String) this.getModel().getValue("billno");
			// Any reject log still in reject status for this bill number blocks every Donothing
			// operation, not only auditpass. An empty log list passes.
			List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(billNo);
			boolean anyMatch = rejectLogs.stream().anyMatch(e -> e.getRejectStatus().equals(RejectStatusEnum.reject.getCode()));
			if (anyMatch) {
				throw new KDBizException(ResManager.loadKDString("有尚未处理的驳回单据。", "CentralAppBillShowPlugin_4", "epm-eb-formplugin"));
			}

			String operateKey = ((Donothing) source).getOperateKey();
			if (operateKey.equals("auditpass")) {
				// The list page passes "true" when examine-check validation must run before
				// approval.
				String examineCheckstatus = (String) this.getView().getFormShowParameter().getCustomParam("examineCheck");
				log.info("审批同意节点勾稽检查页面参数：" + examineCheckstatus);
				// The embedded bill view is located by the page id cached in getBaseShowParameter.
				// It is null until that view has loaded.
				IFormView formView = this.getView().getView(getOrCacheBillPageId(null));
				if (formView != null) {
					ArrayList<String> stringArrayList = new ArrayList<>();
					stringArrayList.add(getApproveBill().getId().toString());
					// A missing lock entry means this page never registered as the bill's holder
					// in checkMutex, so it is view-only.
					List<BgApplyMutexPojo> mutuallyExclusiveObject = BgApplyLockUtils.getMutuallyExclusiveObject(stringArrayList);

					if (mutuallyExclusiveObject == null || mutuallyExclusiveObject.size() == 0) {
						throw new KDBizException(ResManager.loadKDString("提交失败：该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin"));
					}else {
						// Only the first entry is examined. The check passes when its user id
						// equals the current user id or the current login IP.
						if (!mutuallyExclusiveObject.get(0).getUserId().equals("" + UserServiceHelper.getCurrentUserId()) && !mutuallyExclusiveObject.get(0).getUserId().equals(RequestContext.getOrCreate().getLoginIP())) {
							throw new KDBizException(ResManager.loadKDString("提交失败：该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin"));
						}
					}

					// Set in checkMutex when the bill was already held by someone else when this
					// page opened.
					if (isCurNodeMutex()) {
						throw new KDBizException(ResManager.loadKDString("提交失败：该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin"));
					}

					// The embedded bill is saved first so that the approval acts on the latest
					// edits. A failed save without a message does not cancel the operation.
					OperationResult operationResult = formView.invokeOperation("save");
					if (!operationResult.isSuccess() && StringUtils.isNotEmpty(operationResult.getMessage())) {
						args.setCancel(true);
						args.setCancelMessage(ResManager.loadResFormat("提交失败：%1", "CentralAppBillShowPlugin_6", "epm-eb-formplugin", operationResult.getMessage()));
						return;
					}

					// 如果是从我的审批过来的提交则需要验证是否通过勾稽检查
					if (StringUtils.isNotEmpty(examineCheckstatus) && "true".equals(examineCheckstatus)) {
						// 从列表进入同意，需要进行勾稽检查
						DynamicObject dynamicObject_sp = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "eb_centralappbill");
						String applyshowinfo = this.getView().getPageCache().get("applyshowinfo");
						CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(applyshowinfo, CentralAppShowInfo.class);
						boolean examineCheckB = new CommitExaminCheck().examineCheck2(Lists.newArrayList(dynamicObject_sp), this.getView(), this.getBillShowType(), showInfo);
						if (!examineCheckB) {
							throw new KDBizException(ResManager.loadKDString("勾稽校验不通过，请勿提交。", "CentralAppBillShowPlugin_9", "epm-eb-formplugin"));
						}
					}

					// The lock is released before the approval proceeds. The current node is then
					// persisted so that the bill records which node approved it.
					ReleaseLock();
					// 点审批前，要保存单据的当前节点到单据实体
					this.saveCurNodeToApproveBill();
				} else {
					// Cancelling rather than throwing leaves the page usable, so the user can
					// retry once the bill view exists.
					args.setCancel(true);
					args.setCancelMessage(ResManager.loadKDString("页面还未加载完毕，请稍后提交。", "CentralAppBillShowPlugin_3", "epm-eb-formplugin"));
				}

			}

		}
	}

	protected String getBillTypeWithShowParam(FormShowParameter formShowParameter) {
		// A null parameter falls back to this view's own show parameter. A missing "bill_type"
		// yields the APPLY number.
		String billType = null;
		if (formShowParameter == null) {
			formShowParameter = this.getView().getFormShowParameter();
		}
		billType = (String) formShowParameter.getCustomParam("bill_type");
		if (billType == null) {
			billType = ApplyBillType.APPLY.getNumber();
		}
		return billType;
	}

	/**
	 * 点审批前，要保存单据的当前节点到单据实体
	 */
	private void saveCurNodeToApproveBill() {
		// Writes the node both to the form field and to the bill object, then persists the bill
		// through ApproveBillUtil as a one-element list.
		ApproveBill approveBill = this.getCurApproveBill();
		String curNode = this.getCurNode();
		getModel().setValue("curnode", curNode); // 保存单据的curnode字段
		approveBill.setCurNode(curNode);
		ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill)); // 保存到审批单
	}

	@Override
	protected String getBillShowType() {
		DynamicObjectCollection entities = getModel().getEntryEntity("centralapprptentity");
		// A positive parentid marks a group-collected bill and forces COLLECYAUDIT. A null or zero
		// parentid derives the type from the entry rows through CentralAppBillService.
		List<ApproveBillEntry> approveBillEntries = ApproveBillUtil.getInstance().createApproveBillEntries(entities);
		Long parentid = (Long) getModel().getValue("parentid"); // 是否集团归集审批
		String auditBillType;
		if (parentid != null && parentid > 0) {
			auditBillType = ApplyBillType.COLLECYAUDIT.getNumber();
		} else {
			auditBillType = CentralAppBillService.getInstance().getAuditBillType(approveBillEntries);
		}
		return auditBillType;
	}

	/**
	 * <h1>按照列表取的数据权限和审批方案过滤单据显示</h1>
	 * <p>
	 * 列表：根据列表带过来的审批方案过滤数据权限和审批数据
	 * </p>
	 * <p>
	 * 单据：根据审批人在审批方案是否存在取(交集)数据权限，以及审批方案的审批数据
	 * </p>
	 */
	@Override
	protected void filterDataByPlan() {

		// The plan string may hold several plan numbers joined by commas. It stays null when no
		// source provides one, and then no plan filtering happens.
		String centralAppPlan = null; // 所属集团审批方案
		String billShowStatus = "notApprove"; // 非审批状态
		Long usrId = UserUtils.getUserId();
		boolean updatePlan = true;
		ApproveBill approveBill = this.getApproveBill();
		ApprovePlanUtil instance = ApprovePlanUtil.getInstance();

		// From the approval list, a non-empty centralAppPlan parameter means in-approval. With no
		// such parameter, an onlyView value other than "true" takes the plan from AdjdimPlan. A
		// null or "true" onlyView reads the plan from the workflow definition and stays view-only.
		if (this.isFromApproveList()) { // 从审批类跳转而来

			centralAppPlan = (String) this.getView().getFormShowParameter().getCustomParam("centralAppPlan");
			Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
			if (StringUtils.isEmpty(centralAppPlan)) {
				if (onlyView != null && !"true".equals(onlyView.toString())) {
					this.getCurNode(); // 当前流程节点
					centralAppPlan = (String) this.getView().getFormShowParameter().getCustomParam("AdjdimPlan");
					billShowStatus = "inApprove"; // 审批状态
				} else {
					centralAppPlan = this.getPlanFromHistoryProcess();
				}
			} else {
				billShowStatus = "inApprove"; // 审批状态
			}
		} else {
			// The stored per-user plan map is only refreshed when the page comes from the approval
			// list.
			updatePlan = false;
			List<Long> centralPlans = this.getCentralPlansFromList();
			// The list passed plan ids: scope is narrowed only if the user is an approver in at
			// least one scheme. Otherwise showInfo is left unchanged.
			if (centralPlans.size() != 0) { // 如果是从列表界面过来
				boolean isApprover = false;
				Set<Long> preEntitySet = new HashSet<>(16);
				Set<Long> accounts = new HashSet<>(16);
				List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
				for (CentralScheme centralScheme : centralSchemes) {
					Set<Long> approvers = centralScheme.getApprovers();
					if (approvers.contains(usrId)) {
						preEntitySet.addAll(centralScheme.getEntities());
						accounts.addAll(centralScheme.getAccounts());
						isApprover = true;
					}
				}
				if (isApprover) {
					Set<Long> orgSet = this.showInfo.getEntitySet();
					// retainAll changes the set in place. For example, entities {1,2,3} kept
					// against approver entities {2,3,4} leave {2,3}.
					orgSet.retainAll(preEntitySet);
					this.showInfo.setEntitySet(orgSet);
					Set<Long> templates = this.showInfo.getTemplates();
					// If the list passed no templates, getTemplatesFromList returns an empty set
					// and this clears every template.
					templates.retainAll(this.getTemplatesFromList());
					this.showInfo.setTemplates(templates);
					// Accounts are replaced by the union from the user's schemes, not intersected.
					this.showInfo.setAccountSet(accounts);
				}
			} else {
				// 单据中获取
				String centralShowPlan = this.getModel().getValue("centralshowplan").toString();
				if (StringUtils.isNotEmpty(centralShowPlan)) {
					@SuppressWarnings("unchecked")
					Map<Long, Set<String>> plans = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(centralShowPlan);
					Long userId = this.getUserId();
					if (plans == null || plans.get(userId) == null || plans.get(userId).size() == 0) {
						// 获取不到则查看是否是管理员，或者是创建人
						if (!this.isModelAdmin() && !userId.equals(approveBill.getCreator())) {
							throw new KDBizException(ResManager.loadKDString("审批单据中不含审批方案信息。",
									"CentralAppBillShowPlugin_0", "epm-eb-formplugin"));
						}
					} else {
						Set<String> planSet = plans.get(userId);
						// For example, plans {P1,P2} become "P1,P2". Element order follows the
						// set's iteration order.
						centralAppPlan = String.join(",", planSet);
					}
				}
			}
		}
		this.showInfo.setBillShowStatus(billShowStatus);
		if (StringUtils.isNotEmpty(centralAppPlan)) {
			this.filterDataByPlan(centralAppPlan);
		}
		// Adds the plans now in showInfo to the bill's per-user map.
		if (updatePlan) {
			this.updateProcessPlan();
		}
	}

	/**
	 * 构造为获取审批方案动态滤设置所含维度信息依据
	 *
	 */
	@Override
	protected void filterDataByAproveType() {
		// Runs the inherited filtering first, then overlays the adjust-dimension state on
		// showInfo.
		super.filterDataByAproveType();
		String centralAppPlan = null; // 所属集团审批方案
		String billShowStatus = "notApprove"; // 非审批状态
		ApproveBill approveBill = this.getApproveBill();
		List<ApproveBillConfig> approveBillConfigs = getApproveBillConfigs(approveBill);
		if (this.isFromApproveList()) {
			Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
			// In-approval needs both the approval-list entry point and an onlyView value present
			// and not "true".
			if (onlyView != null && !"true".equals(onlyView.toString())) {
				// 审批状态
				billShowStatus = "inApprove";
			}
			// Outside the approval list the plan number stays null, and getAjdimPlanNumber then
			// uses the model's default plans.
			centralAppPlan = (String) this.getView().getFormShowParameter().getCustomParam("AdjdimPlan");
		}
		this.showInfo.setBillShowStatus(billShowStatus);
		this.showInfo.setApproveBillConfigs(approveBillConfigs);
		this.showInfo.setAdjustDimensionNumber(centralAppPlan);//审批调整维度编码
		// The return value is ignored. The call matters because it sets the dimension member
		// levels on showInfo.
		this.getAjdimPlanNumber(centralAppPlan);
		if (!approveBillConfigs.isEmpty()) {
			// For an appended bill, the configured template ids replace the template set. A main
			// bill yields no configs and keeps its templates.
			this.showInfo.setTemplates(approveBillConfigs.stream().map(s -> s.getTemplateId()).collect(Collectors.toSet()));
		}
		String curNode = this.getCurNode();//当前审批节点
		String currentNodeName = this.getCurrentName();//当前审批节点名称
		// The current node and its name are recorded as the reject target.
		this.showInfo.setRejectNode(curNode);
		this.showInfo.setRejectNodeName(currentNodeName);
	}
	//动态方案信息
	private String getAjdimPlanNumber(String centralAppPlan) {
		// Builds one ApprovePlan per adjust-dimension record. ShowInfoCreateUtil then folds them
		// into the member-level map on showInfo. The method always returns null.
		List<ApprovePlan> result = new ArrayList<>(16);
		Long modelId = this.approveBill.getModel();
		this.approveBill.getParentId();
		QFilter modelfilter = new QFilter("model", "=", modelId);
		log.info("fananNumber:" + centralAppPlan);
		Boolean isjsutView = false;
		Map<Object, DynamicObject> approvePlanObjs = null;
		//静态方案信息来源于动态界面
		if (centralAppPlan == null) {
			DefaultAdjustingdimensionsTool.returnDefault(modelId);
			QFilter isdefaultefilter = new QFilter("isdefaulte", "=", true);
			approvePlanObjs = queryAdjust(modelfilter.and(isdefaultefilter));
		} else {//静态方案信息来源于审批单据
			// A comma list such as "A,B" becomes the number set {A,B}. Duplicates collapse.
			Set<String> plans = new HashSet<>(Arrays.asList(centralAppPlan.trim().split(",")));
			QFilter numberfilter = new QFilter("number", "in", plans);
			approvePlanObjs = queryAdjust(modelfilter.and(numberfilter));
		}
		for (Map.Entry<Object, DynamicObject> entry : approvePlanObjs.entrySet()) {
			ApprovePlan approvePlan = new ApprovePlan();
			DynamicObject value = entry.getValue();
			List<ApproveAdjustDimEntry> appDimMemLevel = new ArrayList<>(16);
			DynamicObjectCollection adjdimentryentity = value.getDynamicObjectCollection("eb_adjustdimensionentity");
			if (CollectionUtils.isNotEmpty(adjdimentryentity)) {
				for (DynamicObject dynamicObject : adjdimentryentity) {
					ApproveAdjustDimEntry approveAdjustDimEntry = new ApproveAdjustDimEntry();
					DynamicObject dimensionid = dynamicObject.getDynamicObject("dimension");
					if (dimensionid != null) {
						String dimNum = dimensionid.getString("number");
						approveAdjustDimEntry.setDimNumber(dimNum);//维度编码
					}
					String dimmemlevel = dynamicObject.getString("dimmemlevel");
					String type = dynamicObject.getString("type");
					String orgreferencefield = dynamicObject.getString("orgreferencefield");
					//获取设置范围枚举
					ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(type);
					approveAdjustDimEntry.setLevel(dimmemlevel);
					approveAdjustDimEntry.setEntityField(orgreferencefield);
					approveAdjustDimEntry.setType(typeByValue);
					Object dimsidw = dynamicObject.get("dimsid");
					//内容映射
					if (dimsidw != null && !dimsidw.equals("") && !isjsutView) {
						JSONObject jsonObject = JSONObject.parseObject(dimsidw.toString());//接收json值
						Set<Long> members = new HashSet<>(16);
						// Member ids are the keys of the JSON object. For example,
						// {"101":...,"205":...} gives members {101,205}; the values are ignored.
						long[] membersa = jsonObject.entrySet().stream().mapToLong(tmp -> Long.parseLong(tmp.getKey())).toArray();
						for (Long membersid : membersa) {
							members.add(membersid);
						}
						approveAdjustDimEntry.setMembers(members);
					}
					appDimMemLevel.add(approveAdjustDimEntry);
				}
			}
			approvePlan.setAppDimMemLevel(appDimMemLevel);
			result.add(approvePlan);
		}
		Map<String, Set<Long>> appDimMemLevel = ShowInfoCreateUtil.getInstance().getAppDimMemLevel(this.showInfo, this.approveBill, result);
		this.showInfo.setAppDimMemLevel(appDimMemLevel);
		return null;
	}
	private Map<Object, DynamicObject> queryAdjust(QFilter filter) {
		// Loads eb_adjustdimension records through the cache, keyed by primary key.
		Map<Object, DynamicObject> approvePlanObjs = BusinessDataServiceHelper.loadFromCache(
				"eb_adjustdimension",
				filter.toArray());
		return approvePlanObjs;
	}
	/**
	 * 获取单据配置的审批模板信息
	 *
	 * @param approveBill
	 * @return
	 */
	private List<ApproveBillConfig> getApproveBillConfigs(ApproveBill approveBill) {
		// A null or zero parent id marks a main bill, which gets an empty config list. An appended
		// bill copies the approve configs stored on it.
		Long parentId = approveBill.getParentId();
		List<ApproveBillConfig> configs = new ArrayList<>(16);
		this.showInfo.setHasSubChildren(approveBill.isHasSubitems()); // 设置单据是否含追加
		if (parentId == null || parentId == 0) {
			// 主单据
			this.showInfo.setMainBill(true);

		} else {
			// 追加单据
			configs.addAll(approveBill.getApproveconfig());
			this.showInfo.setMainBill(false);
		}
		return configs;
	}

	/*
	 * 从流程中获取审批数据
	 */
	private String getPlanFromHistoryProcess() {
		// Reads the workflow definition named by processDefinitionId. The plan is the default
		// value of the main-process variable whose name equals the current node.
		String curNode = this.getCurNode(); // 流程节点
		Object processDefinitionId = this.getView().getFormShowParameter().getCustomParam("processDefinitionId");
		Long definitionId = ConvertUtils.toLong(processDefinitionId);
		// A definition id that converts to 0 means nothing can be looked up.
		if (definitionId == 0) {
			return null;
		}
		// The definition's model JSON is kept in the workflow byte-array table, reached through
		// the definition's resource id. Only the first row is read.
		String sql = "select fcontent from t_wf_gebytearray where fid = (select fresourceid from t_wf_procdef where fid = ?)";
		Object[] param = new Object[] { definitionId };
		DataSet dataSet = DB.queryDataSet("queryProcessVariable", DBRoute.workflow, sql, param);
		if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
			return null;
		}
		String modelJson = null;
		Row row = dataSet.next();
		String name = row.getString("fcontent");
		if (StringUtils.isNotEmpty(name)) {
			modelJson = name;
		}
		dataSet.close();
		if (StringUtils.isEmpty(modelJson)) {
			return null;
		}
		BpmnModel bpmnModel = null;
		try {
			// Jackson parses the JSON tree, and the platform converter builds the BPMN model from
			// it. A parse failure becomes a business exception.
			JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
			bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
		} catch (IOException exception) {
			throw new KDBizException("error");
		}
		if (bpmnModel == null) {
			return null;
		}
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		List<Variable> variables = process.getVariables();
		Object planObj = null;
		// The first variable named after the current node wins. If there is none, the result is
		// null.
		for (Variable variable : variables) {
			if (curNode.equals(variable.getName())) {
				planObj = variable.getDefaultValue();
				break;
			}
		}
		return planObj == null ? null : planObj.toString();

	}

	/*
	 * 从列表界面获取的审批方案
	 */
	private List<Long> getCentralPlansFromList() {
		// An empty list is returned when the list page passed no "centralPlans" JSON.
		List<Long> centralPlans = new ArrayList<>(16);
		String plans = (String) this.getView().getFormShowParameter().getCustomParam("centralPlans");
		if (StringUtils.isNotEmpty(plans)) {
			@SuppressWarnings("unchecked")
			Set<Long> planIds = (Set<Long>) SerializationUtils.fromJsonString(plans, Set.class);
			centralPlans.addAll(planIds);
		}
		return centralPlans;
	}

	/*
	 * 从列表界面获取的模板列表
	 */
	private Set<Long> getTemplatesFromList() {
		// An empty set is returned when no "templates" JSON was passed. filterDataByPlan then
		// clears the template scope.
		Set<Long> templates = new HashSet<>(16);
		String templateInfo = (String) this.getView().getFormShowParameter().getCustomParam("templates");
		if (StringUtils.isNotEmpty(templateInfo)) {
			@SuppressWarnings("unchecked")
			Set<Long> templateSet = (Set<Long>) SerializationUtils.fromJsonString(templateInfo, Set.class);
			templates = templateSet;
		}
		return templates;
	}

	/**
	 * 根据用户权限，重置showInfo，用于填充相关基础数据
	 *
	 */
	@Override
	protected void filterDataByPerm() {
		// Narrows showInfo to the current user's permissions on this model for the page's
		// permission type.
		ShowInfoCreateUtil.getInstance().filterDataByPerm(showInfo, this.getModelId(), this.getPermType());
	}

	/**
	 * 多次经过审批，每次审批时，保存当前用户的审批方案到审批单据中
	 */
	private void updateProcessPlan() {
		// Merges the current plans into the bill's map of user id to plan numbers, which
		// filterDataByPlan later reads from "centralshowplan". Plans are only ever added. For
		// example, stored {7:{A}} with current {B} becomes {7:{A,B}}.
		ApproveBill approveBill = this.getApproveBill();
		Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
		Map<Long, Set<String>> planMap_new = new HashMap<>(16);
		Long userId = UserUtils.getUserId();
		Set<String> curPlans = this.showInfo.getCurPlans();
		// An empty or missing map is replaced by a map holding only this user's plans.
		if (centralProcessPlan == null || centralProcessPlan.size() == 0) {
			planMap_new.put(userId, curPlans);
		} else {
			Set<String> plans = centralProcessPlan.get(userId);
			if (plans == null) {
				plans = new HashSet<>(16);
				centralProcessPlan.put(userId, plans);
			} else {
				// Equal sets in both directions mean nothing changed, so no save is made.
				if (plans.containsAll(curPlans) && curPlans.containsAll(plans)) {// 方案未变化，则不做更新
					return;
				}
			}
			plans.addAll(curPlans);
			// The whole map, including the merged set for this user, is copied into the map that
			// is saved.
			planMap_new.putAll(centralProcessPlan);
		}
		approveBill.setCentralProcessPlan(planMap_new);// 设置回去
		// The field keeps a Base64 copy of the map so the plans survive to later openings of the
		// bill.
		this.getModel().setValue("centralshowplan", SerializationUtils.serializeToBase64(planMap_new));
		ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));// 更新
	}

	/**
	 * 选择传阅链点击事件
	 *
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Shows the approval chain for the bill number and model as JSON in a tip. A missing bill
		// number or a zero model id stops with a notice.
		if ("selectchain".equals(key)) {
			Object billNo = this.getModel().getValue("billno");
			if (billNo == null) {
				this.getView().showTipNotification("billNo input is empty!");
				return;
			}
			Long modelId = this.getModelId();
			if (modelId == 0) {
				this.getView().showTipNotification("model input is empty!");
				return;
			}
			CentralAppChain centralAppChainByBills = CentralAppBillService.getInstance().getCentralAppChainByBills(
					billNo.toString(), modelId);
			List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(
					centralAppChainByBills);
			this.getView().showTipNotification(
					"CentralAppChain: " + SerializationUtils.toJsonString(centralAppChainByBills)
							+ "\nChainList: " + SerializationUtils.toJsonString(centralAppChains));
		}
	}

	/**
	 * 具体单据的单据信息设置,配置、被驳回、已审批等信息的设置
	 *
	 */
	@Override
	protected void setApproveInfo() {
		// Fills showInfo with config, rejection and approval details from the current bill.
		ShowInfoCreateUtil.getInstance().initApproveInfo(this.getApproveBill(), this.showInfo);
	}

	/**
	 * 页面释放时，解除单据锁定并释放互斥
	 * @param e
	 */
	@Override
	public void pageRelease(EventObject e) {
		// Removes the lock entry under the bill id that checkMutex cached, without checking who
		// owns it, unlike ReleaseLock.
		super.pageRelease(e);
		String key = getPageCache().get("id");
		// The id is cached only when this page registered itself, so a view-only page skips the
		// removal.
		if (key != null) {
			BgApplyLockUtils.removeMutuallyExclusiveObject(Collections.singletonList(key));
		}
		// 释放互斥
		releaseMutex();
	}
	/**
	 * 单据已被其他用户打开审批时，当前用户为仅查看模式；否则登记当前用户的互斥信息。
	 */
	@Override
	protected void checkMutex() {
		// Only pages opened from the approval list take part in locking. Other entry points never
		// register or get the view-only flag.
		if (this.isFromApproveList()) {
			Long userId = getUserId();
			String loginIP = RequestContext.getOrCreate().getLoginIP();
			String Keys = getApproveBill().getId().toString();
			// The check and the registration run inside BgApplyLockUtils.lock keyed by the bill
			// id, so two openings of the same bill handle them one after the other.
			BgApplyLockUtils.lock(Keys, () -> {
				String returnVerificationInformation = BgApplyLockUtils.returnVerificationInformation(new ArrayList<>(Collections.singleton(Keys)));
				// A returned message is shown to the user. The page is downgraded to view-only,
				// and the flag that blocks auditpass is set.
				if (returnVerificationInformation != null) {
					getView().showTipNotification(returnVerificationInformation);
					showInfo.setBillShowStatus("notApprove");
					cacheCurNodeMutex();
				} else {
					// Registers this session as holder by user id, IP, bill id and name, which
					// ReleaseLock matches later. The id is cached for pageRelease.
					ArrayList<BgApplyMutexPojo> bgApplyMutexPojos = new ArrayList<>();
					BgApplyMutexPojo bgApplyMutexPojo = new BgApplyMutexPojo();
					bgApplyMutexPojo.setUserId(userId.toString());
					bgApplyMutexPojo.setUserIP(loginIP);
					bgApplyMutexPojo.setApprovalId(getApproveBill().getId().toString());
					bgApplyMutexPojo.setUserName(UserServiceHelper.getCurrentUser("name").getString("name"));
					bgApplyMutexPojos.add(bgApplyMutexPojo);
					BgApplyLockUtils.setMutuallyExclusiveObject(bgApplyMutexPojos);
					getView().getPageCache().put("id",Keys);

				}
			});
		}
    }

	/*
	 * 是否相同ip 和 同用户被打开过审批
	 */
	private boolean isSameIpOpen(ApproveMutex approveMutex) {
		// True only when both the approver id and the IP stored on the mutex match the current
		// session.
		Long approverId = approveMutex.getApproverId(); // 初始化打开数据的审批人id
		String ipAddress = approveMutex.getIpAddress(); // 初始化打开界面的IP
		Long curUserId = UserUtils.getUserId();
		RequestContext requestContext = RequestContext.getOrCreate();
		String loginIP = requestContext.getLoginIP();
		return curUserId.equals(approverId) && loginIP.equals(ipAddress);
	}

	/*
	 * curNodeMutex 打开时，当前节点是互斥状态
	 */
	private void cacheCurNodeMutex() {
		// Read by isCurNodeMutex and cleared by releaseMutex on page release.
		this.getPageCache().put("curNodeMutex", "true");
	}

	/*
	 * curNodeMutex 打开时，当前节点是否互斥状态
	 */
	private boolean isCurNodeMutex() {
		String curNodeMutex = this.getPageCache().get("curNodeMutex");
		// Only the exact string "true" counts as set.
		return !StringUtils.isEmpty(curNodeMutex) && "true".equals(curNodeMutex);
	}

	/*
	 * curNodeMutex 缓存清空
	 */
	private void clearCurNodeMutexCache() {
		this.getPageCache().remove("curNodeMutex");
	}

	private Map<Long, String> getAllUserInfo(Map<Long, Set<Long>> schemeApproverMap) {
		// Collects the distinct approver ids across all schemes and fetches their user records.
		// The result maps each id to the user name.
		Map<Long, String> allUserInfo = new HashMap<>(16);
		Set<Long> allUserId = new HashSet<>(16);
		schemeApproverMap.values().forEach(allUserId::addAll);
		//根据ID获取用户信息
		List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(new ArrayList<>(allUserId));
		for (Map<String, Object> userInfo : userInfos) {
			// Each user record's "userID" list is indexed by that record's position in the
			// returned list.
			List<Long> userIds = (List<Long>) userInfo.get("userID");
			int index = userInfos.indexOf(userInfo);
			Long userId = userIds.get(index);
			allUserInfo.put(userId, userInfo.get("name").toString());
		}
		return allUserInfo;
	}

	private void addMutex(String billNo, String curNode, Set<Long> curCentralScheme) {
		// 只有审批权限的用户打开，才在数据库中插入互斥数据
		ApproveMutex approveMutex = new ApproveMutex();
		approveMutex.setBillNo(billNo);
		approveMutex.setNodeNumber(curNode);
		approveMutex.setCentralSchemes(curCentralScheme);
		approveMutex.setModelId(this.getModelId());
		Long userId = getUserId();
		approveMutex.setApproverId(userId);
		Date now = TimeServiceHelper.now();
		approveMutex.setCreateDate(now);
		String uniqueKey = GlobalIdUtil.genStringId();
		approveMutex.setUniqueKey(uniqueKey);
		RequestContext requestContext = RequestContext.getOrCreate();
		String loginIP = requestContext.getLoginIP();
		approveMutex.setIpAddress(loginIP);
		ApproveBillUtil.getInstance().saveApproveMutex(approveMutex);
		// 缓存当前互斥信息
		cacheCurMutex(billNo, curNode, userId, uniqueKey);
	}

	/*
	 * curMutex 打开后插入了 互斥数据
	 */
	private void cacheCurMutex(String billNo, String curNode, Long userId, String uniqueKey) {
		MutexLockInfo mutexLockInfo = new MutexLockInfo();
		mutexLockInfo.setBillNo(billNo);
		mutexLockInfo.setCurNode(curNode);
		mutexLockInfo.setUserId(userId);
		mutexLockInfo.setUniqueKey(uniqueKey);
		// Stored as JSON under "curMutex" for releaseMutex to read back.
		this.getPageCache().put("curMutex", SerializationUtils.toJsonString(mutexLockInfo));
	}

	/*
	 * curMutex 释放互斥数据，释放缓存，
	 */
	private void releaseMutex() {
		// 清除临时锁定数据
		this.clearCurNodeMutexCache();
		// 互斥释放
		MutexLockInfo curMutex = getCurMutex();
		if (curMutex == null) {
			return;
		}
		String billNo = curMutex.getBillNo();
		String curNode = curMutex.getCurNode();
		String uniqueKey = curMutex.getUniqueKey();
		Long userId = curMutex.getUserId();
		// Any missing field, or a zero user id, means no row was recorded by this page, so nothing
		// is released.
		if (billNo == null || curNode == null || uniqueKey == null || userId == null || userId == 0) {
			return;
		}
		ApproveBillUtil.getInstance().releaseMutex(billNo, curNode, userId, uniqueKey);
	}
}
