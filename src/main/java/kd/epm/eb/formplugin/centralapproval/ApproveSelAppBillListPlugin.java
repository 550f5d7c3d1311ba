/*
 * Backs a dialog that lists approval bills in a tree grid ordered by the organization hierarchy
 * and lets the user tick bills to return to the calling view. afterCreateNewData decodes the
 * custom parameters and builds an org-to-parent map with getOrgTree. getAppBillLsts2 turns that
 * map into one row per organization or per bill, report bills are merged in, the rows are sorted
 * by org number and written through setListData. The full list is cached once as JSON under
 * "entryData" so the status filter in propertyChanged can rebuild the grid from it. setListData
 * caches the indexes of rows whose checkbox must stay locked under "lockRows", and
 * entryGridBindData and propertyChanged reapply those locks.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Listens to row selection, data binding and row clicks on the tree grid, so entryGridBindData can
 * re-lock cells whenever rows are bound.
 */
public class ApproveSelAppBillListPlugin extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener, SelectRowsEventListener {

	private static final String TREE_ENTRYENTITY = "treeentryentity";
	private static final String BTN_OK = "btn_ok";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String appbillstatusfilter = "appbillstatusfilter";

	/**
	 * Initial capacity used for most of the lists and sets built below.
	 */
	private static final Integer INI=16;
	private static final Log log = LogFactory.getLog(ApproveSelAppBillListPlugin.class);

    private static final String LOGINFO ="selectapprovebill:";
    
	/**
	 * Display columns that are disabled on every row; the sel checkbox is disabled separately, and
	 * only for rows listed in the lockRows cache.
	 */
	private static final String[] lockFields = {
			"orgnum",
			"orgname",
			"appbillno",
			"appbillstatus",
			"appbillid",
			"sourebillno"
			};

	public void initialize() {
		super.initialize();
		// Only BTN_OK has a branch in click; BTN_CANCEL is registered but gets only the superclass
		// handling.
		addClickListeners(new String[]{BTN_OK,BTN_CANCEL});
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
        entryGrid.addSelectRowsListener(this);
	}

	public void click(EventObject evt) {
		super.click(evt);

		String actionKey = ((Control) evt.getSource()).getKey();

		if (actionKey.equals(BTN_OK)) {
			 // getSelectedBillIds also writes into the parent view's page cache as a side effect,
			 // and that happens before the dialog closes.
			 this.getView().returnDataToParent(this.getSelectedBillIds());
			 this.getView().close();
		}
	}

	// 按单据状态过滤行，并保留其上级组织行
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		if (appbillstatusfilter.equals(name)) {
			 ChangeData[] changeSet = e.getChangeSet();
			 Object newValue = changeSet[0].getNewValue();
			 // The grid is emptied first because setListData writes values at indexes 0 to n-1 of
			 // the newly created rows.
			 getModel().deleteEntryData(TREE_ENTRYENTITY);
			 // The rebuild always starts from the cached full list rather than the grid, so an
			 // earlier filter never narrows the next one.
			 String entryData = (String) this.getPageCache().get("entryData");
		     List<ApproveSelAppBillEntity> appBills = SerializationUtils.fromJsonStringToList(entryData, ApproveSelAppBillEntity.class);

			 if (newValue != null && StringUtils.isNotEmpty(newValue.toString())) {

				 // A row with a null status never matches, so organization-only rows come back
				 // only as ancestors of a matching row.
				 Set<ApproveSelAppBillEntity> appBillsFilter = appBills.stream().filter(item -> item.getAppBillStatus() != null?newValue.equals(item.getAppBillStatus()):false).collect(Collectors.toSet());
				 Set<Long> pidSet = appBillsFilter.stream().map(ApproveSelAppBillEntity::getParentId).collect(Collectors.toSet());

				 // Walks upward one level per pass, adding rows whose sumOrgId equals the parentId
				 // of rows found in the previous pass, and stops when a pass finds nothing.
				 // Example: a matching bill under org C, where C's parent is B and B's parent is
				 // A, adds B's row, then A's row; A's parentId is 0, so the next pass is empty.
				 List<ApproveSelAppBillEntity> appBillsFilter2 = appBills.stream().filter(item -> pidSet.contains(item.getSumOrgId())).collect(Collectors.toList());

				 while (!appBillsFilter2.isEmpty()) {
					 appBillsFilter.addAll(appBillsFilter2);
					 Set<Long> pidSet2 = appBillsFilter2.stream().map(ApproveSelAppBillEntity::getParentId).collect(Collectors.toSet());
					 appBillsFilter2 = appBills.stream().filter(item -> pidSet2.contains(item.getSumOrgId())).collect(Collectors.toList());
				 }

				 // The set has no order, so the rows are sorted again before display.
				 ArrayList<ApproveSelAppBillEntity> appBillsListFilter = new ArrayList<>(appBillsFilter);
				 //需要按照组织的编码重新进行排序
				 appBillsListFilter.sort((o1, o2) -> {

					 String sumOrgNumber1 = o1.getSumOrgNumber();
					 String sumOrgNumber2 = o2.getSumOrgNumber();
					 return sumOrgNumber1.compareTo(sumOrgNumber2);
				 });
				 setListData(appBillsListFilter,null,null);

			 } else {
				 // A cleared filter shows every cached row again.
				 setListData(appBills,null,null);
			 }

            // setListData has just rewritten lockRows, so these indexes refer to the rows now in
            // the grid.
            String lockRows = (String)this.getPageCache().get("lockRows");
			List<Integer> needLockRows = new ArrayList<Integer>(ApproveSelAppBillListPlugin.INI);

			if (lockRows !=null && !lockRows.isEmpty()){
				needLockRows = SerializationUtils.fromJsonString(lockRows, List.class);
			}
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
            for(int i=0;i<entryEntity.size();i++){
				this.getView().setEnable(false, i,lockFields);

				if (needLockRows.contains(i)){
					this.getView().setEnable(false, i,"sel");
				}
            }
		}
	}


	/**
	 * Returns the bill id of every ticked row. Separately, it stores under selBillAfterFilter in
	 * the parent's page cache the ids left after dropping bills whose org long number lies under
	 * another ticked org. Example: ticked rows A!B (id 1) then A (id 2) return {1, 2} but cache
	 * {2}.
	 */
	private Set<Long> getSelectedBillIds(){
		Set<Long> returns = new HashSet<>();

		Map<String, Long> numberAndIds = new HashMap<>(16);

		TreeEntryGrid treeGrid = this.getControl(TREE_ENTRYENTITY);
		if (treeGrid.getEntryData()==null){
			return returns;
		}


		int i= treeGrid.getEntryData().getEndIndex();
		for (int j=0;j < i;j++){

			if ((Boolean) this.getModel().getValue("sel",j)){

				Long appBillId = ConvertUtils.toLong(this.getModel().getValue("appbillid",j));
				// A bill id of 0 marks a row without a bill, so it is neither returned nor used in
				// the nesting check.
				if (appBillId != 0L){
					returns.add(appBillId);
					String longNumber = getModel().getValue("orglongnum",j).toString();
					Set<String> repeatNumbers = getRepeatNumber(numberAndIds,longNumber);
					if (repeatNumbers.size() ==0){
						numberAndIds.put(longNumber,appBillId);
					}
					else{
						// Removes stored descendants of this org. When this org is itself under a
						// stored one, getRepeatNumber returns this org's own number, so the put
						// below is skipped and the ancestor's bill stays.
						repeatNumbers.forEach(numberAndIds::remove);
						if (!repeatNumbers.contains(longNumber)){
							numberAndIds.put(longNumber,appBillId);
						}
					}
				}
			}
		}
		Set<Long> billIds = new HashSet<>(numberAndIds.values());
		getView().getParentView().getPageCache().put("selBillAfterFilter",SerializationUtils.toJsonString(billIds));
		return returns;
	}
	//返回与给定编码存在包含关系的编码
	private Set<String> getRepeatNumber(Map<String, Long> numberAndIds, String number) {
		// Long numbers are segment paths joined by "!", so testing prefix + "!" detects ancestry
		// without matching a sibling such as A!B1 against A!B. A stored descendant or equal number
		// is reported by its own key; a stored ancestor causes the given number itself to be
		// reported.
		Set<String> repeatNumbers = new HashSet<>(16);

		if (numberAndIds.size() ==0||StringUtils.isEmpty(number)){
			return repeatNumbers;
		}
		Set<String> numbers = numberAndIds.keySet();
		for (String num :numbers) {
			if (num.equals(number) || num.startsWith(number + "!")){
				repeatNumbers.add(num);
			}else if (number.startsWith(num + "!")){
				repeatNumbers.add(number);
			}
		}
		return repeatNumbers;
	}

	/**
	 * Builds the initial grid. The id and reportBillNos parameters are Base64-serialized sets,
	 * while selappbills is a JSON set; the method returns early when no id parameter is passed.
	 */
	public void afterCreateNewData(EventObject e) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String appids = (String)formShowParameter.getCustomParam("id");
		String reportBillNosStr = (String)formShowParameter.getCustomParam("reportBillNos");//报表申报的编码
		String selappbills = (String)formShowParameter.getCustomParam("selappbills");
		Long orgid = (Long)formShowParameter.getCustomParam("org");
		Long modelid = (Long)formShowParameter.getCustomParam("model");
		if (StringUtils.isEmpty(appids)){
			log.info(ApproveSelAppBillListPlugin.LOGINFO + "appids is null");
			return;
		}

		Map<Object, DynamicObject> dynamicObjectMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(reportBillNosStr)) {
			Set<String> reportBillNos = (Set<String>) SerializationUtils.deSerializeFromBase64(reportBillNosStr);
			// Loads the report bills with the given numbers, keeping only their number, status and
			// organization fields.
			dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", "billnumber,org.id,org.name,org.number,billstatus", new QFilter[]{new QFilter("billnumber", "in", reportBillNos)});
		}

		Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(appids);
		// An empty id set is only logged; processing continues so organizations without bills
		// still get rows.
		if (ids==null || ids.size() ==0){
			log.info(ApproveSelAppBillListPlugin.LOGINFO + "ids is null");
		}
		Set<Long> selappbillIds = null;
		if (selappbills !=null && !selappbills.isEmpty()){
			selappbillIds = SerializationUtils.fromJsonString(selappbills, Set.class);
		}

		log.info(ApproveSelAppBillListPlugin.LOGINFO+"begin getOrgTree");
		Map<Long, Long> orgTrees = getOrgTree(modelid, orgid);
		log.info(ApproveSelAppBillListPlugin.LOGINFO+"begin getOrgTree");
		Set<Long> directChildrenOrgs = null;

		log.info(ApproveSelAppBillListPlugin.LOGINFO+"begin getAppBillLsts");
		List<ApproveSelAppBillEntity> appBills = getAppBillLsts2(modelid,orgTrees,ids);
		//如果有直接报表跟单据的，需要增加单据
		Set<ApproveSelAppBillEntity> reportBills = new HashSet<>(16);

		// Puts each report bill on the first row of its organization. If that organization already
		// took a report bill, or the row already carries both a source and a bill number, the
		// report bill gets its own row. Example: two report bills for org X and one bare row for
		// X; the first fills the row, the second becomes a new row.
		if (dynamicObjectMap.size() > 0) {

			List<Long> reportEntityIds = new ArrayList<>(16);
			for (ApproveSelAppBillEntity appBill : appBills) {
				for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
					DynamicObject value = entry.getValue();
					if (appBill.getSumOrgId().equals(value.getLong("org.id"))) {
						Long reportEntityId = value.getLong("org.id");
						if (reportEntityIds.contains(reportEntityId)) {
							addRowApproveSelAppBillEntity(orgTrees, value, reportBills);
						} else if (appBill.getSourceBillno() != null && appBill.getAppBillNo() != null) {
							addRowApproveSelAppBillEntity(orgTrees, value, reportBills);
						} else {
							appBill.setSourceBillno(value.getString("billnumber"));
							appBill.setAppBillStatus(value.getString("billstatus"));
							reportEntityIds.add(appBill.getSumOrgId());
						}
					}
				}
			}
		}
		// reportBills is a hash set with no order; the sort below fixes the display order.
		appBills.addAll(reportBills);

		//需要按照组织的编码重新进行排序
        appBills.sort(new Comparator<ApproveSelAppBillEntity>() {
            @Override
            public int compare(ApproveSelAppBillEntity o1, ApproveSelAppBillEntity o2) {
				String sumOrgNumber1 = o1.getSumOrgNumber();
				String sumOrgNumber2 = o2.getSumOrgNumber();
				return sumOrgNumber1.compareTo(sumOrgNumber2);
            }
        });
		log.info(ApproveSelAppBillListPlugin.LOGINFO+"begin setListData");

		String entryDataHasCache = (String) this.getPageCache().get("entryDataHasCache");
		// The flag keeps a later run of this method from overwriting the list cached the first
		// time.
		if (!Boolean.parseBoolean(entryDataHasCache)){
			this.getPageCache().put("entryDataHasCache","true");
			this.getPageCache().put("entryData",SerializationUtils.toJsonString(appBills));
		}

        setListData(appBills,selappbillIds,directChildrenOrgs);
	}

	//添加报表相关的数据行
	private void addRowApproveSelAppBillEntity(Map<Long, Long> orgTrees, DynamicObject value, Set<ApproveSelAppBillEntity> reportBills) {
		ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();
		// A freshly generated sumOrgId keeps this row's tree id from colliding with the
		// organization row that already uses the org id. Taking the org's parent as parentId makes
		// the new row a sibling of that organization row.
		appBillSingle.setSumOrgId(GlobalIdUtil.genGlobalLongId());
		appBillSingle.setParentId(orgTrees.get(value.getLong("org.id")));
		appBillSingle.setSumOrgNumber(value.getString("org.number"));
		appBillSingle.setSumOrgName(value.getString("org.name"));
		appBillSingle.setSourceBillno(value.getString("billnumber"));
		appBillSingle.setAppBillStatus(value.getString("billstatus"));

		reportBills.add(appBillSingle);
	}


	//设置组织对象
	private void assemblyOrgData(Long modelid,Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBillLsts) {
		// Adds a bill-less row for each organization in orgTrees that has no row yet, so every
		// tree node appears. These rows get a generated pkID and no parentId, which setParentID
		// fills later.
		if (orgTrees == null || orgTrees.size() == 0 ){
			return;
		}

		List<ApproveSelAppBillEntity> needAdds = new ArrayList<>(orgTrees.size());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		Set<Long> orgIds = orgTrees.keySet();
		for (Long orgId:orgIds){
			List<ApproveSelAppBillEntity> orgAppBills = this.getAppBillsBySumOrg(appBillLsts,orgId);
			if (orgAppBills==null || orgAppBills.size()==0){
				ApproveSelAppBillEntity dy = new ApproveSelAppBillEntity();
				Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),orgId);
				dy.setSumOrgId(orgId);
				dy.setSumOrgNumber(org.getNumber());
				dy.setSumOrgName(org.getName());
				dy.setPkID(GlobalIdUtil.genGlobalLongId());
				needAdds.add(dy);
			}
		}
		if (appBillLsts != null){
			appBillLsts.addAll(needAdds);
		}
	}

	//检查给定的汇总主体是否有单据
	private List<ApproveSelAppBillEntity> getAppBillsBySumOrg(List<ApproveSelAppBillEntity> appBillLsts,Long sumOrgId) {
		// Returns the rows whose summary org equals sumOrgId; the result is null only when the
		// input list is null.
		if (appBillLsts==null){
			return null;
		}
		List<ApproveSelAppBillEntity> returns = new ArrayList<>(appBillLsts.size());
		for (ApproveSelAppBillEntity appBillLst:appBillLsts) {
			if (appBillLst.getSumOrgId().compareTo(sumOrgId) ==0)
			{
			    returns.add(appBillLst);
		    }
		}
		return  returns;
	}

	/**
	 * Builds one row from a bill entry. It returns null when a needed organization is missing from
	 * the model cache, and callers skip such entries.
	 */
	private ApproveSelAppBillEntity assemblyField(ApproveBillEntry centralEntity, ApproveBill appBill){

		ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();
		appBillSingle.setAppBillId(appBill.getId());
		appBillSingle.setAppBillNo(appBill.getBillNo());
		appBillSingle.setAppBillStatus(appBill.getBillStatus().getNumber());

		appBillSingle.setPkID(GlobalIdUtil.genGlobalLongId());
		Long model = appBill.getModel();

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);


		//报表单位：汇总主体。如果没有汇总主体，那么就是填报主体
		Long centralEntityId = centralEntity.getCentralEntity();
		Long entity = centralEntity.getEntity();
		appBillSingle.setSumOrgId(centralEntityId);

		// A null or zero central entity means the entry has no summary organization, so the row is
		// grouped under the filling organization instead.
		if (appBillSingle.getSumOrgId() == null || appBillSingle.getSumOrgId() == 0L) {
			appBillSingle.setSumOrgId(entity);

			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
			if (member == null) {
				return null;
			}
			appBillSingle.setSumOrgNumber(member.getNumber());
			appBillSingle.setSumOrgLongNumber(member.getLongNumber());
			appBillSingle.setSumOrgName(member.getName());

		}else{
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), centralEntityId);
			if (member == null) {
				return null;
			}
			appBillSingle.setSumOrgLongNumber(member.getLongNumber());
			appBillSingle.setSumOrgNumber(member.getNumber());
			appBillSingle.setSumOrgName(member.getName());
		}

		//填报主体
		appBillSingle.setOrgId(entity);
		// The filling-organization number and name are only looked up for a positive id.
		if (appBillSingle.getOrgId() != null && appBillSingle.getOrgId() > 0L) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
			if (member == null) {
				return null;
			}
			appBillSingle.setOrgNumber(member.getNumber());
			appBillSingle.setOrgName(member.getName());
		}
		return appBillSingle;
	}

	//复制单据对象
	private ApproveSelAppBillEntity copyAppBill(ApproveSelAppBillEntity appBill){

		// The copy gets a new pkID and no parentId, so the same bill can hang under a second
		// parent row as a separate node.
		ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();
		appBillSingle.setAppBillId(appBill.getAppBillId());
		appBillSingle.setAppBillNo(appBill.getAppBillNo());
		appBillSingle.setAppBillStatus(appBill.getAppBillStatus());
		appBillSingle.setPkID(GlobalIdUtil.genGlobalLongId());

		appBillSingle.setSumOrgId(appBill.getSumOrgId());
		appBillSingle.setSumOrgNumber(appBill.getSumOrgNumber());
		appBillSingle.setSumOrgName(appBill.getSumOrgName());

		//填报主体
		appBillSingle.setOrgId(appBill.getOrgId());
		appBillSingle.setOrgNumber(appBill.getOrgNumber());
		appBillSingle.setOrgName(appBill.getOrgName());
		return appBillSingle;
	}


	/**
	 * 返回指定组织下所有成员与其上级组织的映射，指定组织自身的上级为0
	 */
	private Map<Long, Long> getOrgTree(Long modelid, Long orgid) {
		// Returns null when the model, the org or its members can't be resolved. Example: org A
		// with children B and C, where D is under C, gives {B:A, C:A, D:C, A:0}.
		if (modelid ==null){
			return null;
		}
		if (orgid ==null){
			return null;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),orgid);
		if (org==null){
			return null;
		}
		List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),org.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
		if (members==null){
			return null;
		}
		Map<Long, Long> returns = new HashMap<>(members.size());
		for (Member member:members) {
			returns.put(member.getId(),member.getParentId());
		}
		returns.put(orgid,0L);
		return returns;
	}

	/**
	 * Returns null for a missing or empty id set; otherwise it queries the approval bills whose id
	 * is in the set.
	 */
	private List<ApproveBill> getAppInfos(Set<Long> ids) {
		if (ids==null ||ids.size() ==0){
			return null;
		}
		return ApproveBillUtil.getInstance().getApproveBills(new QFilter("id","in",ids));
	}

	//指定的组织下的直接子组织
	private Set<Long> getChildrenOrgs(Map<Long, Long> orgTrees, Long parentOrgId) {
		// Entries whose parent equals themselves are skipped, so an org is never its own child.
		// The root maps to 0, so it counts as a child only when parentOrgId is 0.
		if (orgTrees ==null || orgTrees.size() ==0){
			return null;
		}
		Set<Long> returns = new HashSet<>(ApproveSelAppBillListPlugin.INI);

		for (Map.Entry<Long, Long> orgTree:orgTrees.entrySet()) {
			if (orgTree.getValue().compareTo(orgTree.getKey()) ==0){
				continue;
			}
			if (orgTree.getValue().compareTo(parentOrgId) ==0) {
					returns.add(orgTree.getKey());
			}
		}
		return returns;
	}

	//给定组织的父组织所在行的PKID
	private Long getParentPKID(Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBills, Long childrenOrgId) {

		// Looks up the org's parent in orgTrees, then returns the pkID of the first row for that
		// parent. It returns 0 for the root, for an unknown org, or when the parent has no row,
		// and that 0 makes the row top-level.
		if (orgTrees== null ||orgTrees.size() ==0){
			return 0L;
		}
		if (appBills ==null || appBills.size() ==0){
			return 0L;
		}

		Long parentOrgId = orgTrees.get(childrenOrgId);
		if (parentOrgId==null ||parentOrgId.compareTo(childrenOrgId)==0){
			return 0L;
		}
		for ( ApproveSelAppBillEntity appBill:appBills) {
			if (appBill.getSumOrgId().compareTo(parentOrgId) ==0){
				return appBill.getPkID();
			}
		}
		return 0L;
	}

	//按组织层级组装父子行
	private List<ApproveSelAppBillEntity> assemblyParentRows(Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBills) {
		// Builds a list in which each row is followed by the rows of its direct child
		// organizations. In the process it sets parentId to parent-row pkIDs rather than org ids.
		if (orgTrees ==null || orgTrees.size() ==0){
			return appBills;
		}

		if (appBills ==null || appBills.size() ==0){
			return appBills;
		}

		List<ApproveSelAppBillEntity> returns = new ArrayList<>(ApproveSelAppBillListPlugin.INI);
		for ( ApproveSelAppBillEntity appBill:appBills) {
			Long parentOrgId = appBill.getSumOrgId();

			appBill.setParentId(getParentPKID(orgTrees,appBills,parentOrgId));
			returns.add(appBill);
			Set<Long> childrenOrgIds = getChildrenOrgs(orgTrees,parentOrgId);
			if (childrenOrgIds ==null || childrenOrgIds.size() ==0){
				continue;
			}
			List<ApproveSelAppBillEntity> childrenOrgAppBills = getChildrenRowsBySingleOrg(appBills,childrenOrgIds);

			if (childrenOrgAppBills ==null || childrenOrgAppBills.size() ==0){
				continue;
			}
			for (ApproveSelAppBillEntity childrenOrgAppBill:childrenOrgAppBills) {
				//已挂在其他父行下的，复制一份挂到当前行下
				if (childrenOrgAppBill.getParentId()!=null && childrenOrgAppBill.getParentId()>0 && childrenOrgAppBill.getParentId().compareTo(appBill.getPkID())!=0){
					ApproveSelAppBillEntity copy = copyAppBill(childrenOrgAppBill);
					copy.setParentId(appBill.getPkID());
					returns.add(copy);
				}else {
					childrenOrgAppBill.setParentId(appBill.getPkID());
					returns.add(childrenOrgAppBill);
				}

			}

		}

		return returns;
	}

	//从指定的对象集合中筛选出组织属于给定子组织集合的行数据，以便按组织树顺序显示在子集下
	private List<ApproveSelAppBillEntity> getChildrenRowsBySingleOrg(List<ApproveSelAppBillEntity> appBills,
																	 Set<Long> childrenOrgIds) {
		// Keeps input order and returns null only for an empty input.
		if (appBills ==null || appBills.size() ==0){
			return null;
		}
		List<ApproveSelAppBillEntity> reuturns = new ArrayList<>(ApproveSelAppBillListPlugin.INI);
		for (ApproveSelAppBillEntity appBill:appBills) {
			if (childrenOrgIds.contains(appBill.getSumOrgId())){
				reuturns.add(appBill);
			}
		}
		return reuturns;
	}

	/**
	 * Appends one grid row per entry in list order, writing each value at index j; this assumes
	 * the grid was empty before the batch insert. Tree links come from treeentryentity.id, which
	 * holds the row's sumOrgId, and pid, which holds its parentId.
	 */
	private void setListData(List<ApproveSelAppBillEntity> appBills,
							 Set<Long> selappbillIds,Set<Long> directChildrenOrgs ) {
		if (appBills ==null || appBills.size() ==0){
            log.info(ApproveSelAppBillListPlugin.LOGINFO + "appBills is null");
			return;
		}


		log.info(ApproveSelAppBillListPlugin.LOGINFO+"appBills.count:"+appBills.size());
		int[] rowIndex = this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY,appBills.size());
		int i = 0;
		List<Integer> needLockRows = new ArrayList<Integer>(ApproveSelAppBillListPlugin.INI);
		int expandIndex = 0;
		for (int j = 0;j < rowIndex.length;j++){

			ApproveSelAppBillEntity appBill = appBills.get(j);

			this.getModel().setValue("orgnum",appBill.getSumOrgNumber(),j);
			this.getModel().setValue("orglongnum",appBill.getSumOrgLongNumber(),j);
			this.getModel().setValue("orgname",appBill.getSumOrgName(),j);
			this.getModel().setValue("appbillno",appBill.getAppBillNo(),j);

			this.getModel().setValue("sourebillno",appBill.getSourceBillno(),j);
			this.getModel().setValue("appbillstatus",appBill.getAppBillStatus(),j);
			this.getModel().setValue("appbillid",appBill.getAppBillId(),j);
			this.getModel().setValue("treeentryentity.id",appBill.getSumOrgId(),j);
			this.getModel().setValue("pid",appBill.getParentId(),j);
			// A parentId of 0 marks a root node. expandIndex ends on the last such row, and
			// expandOne opens it.
			if (appBill.getParentId().longValue() == 0L){
				this.getModel().setValue("isgroupnode",true,j);
				expandIndex = j;
			}
			//状态不为D的行锁定勾选
			if (!"D".equalsIgnoreCase(appBill.getAppBillStatus())){
				// A null status also lands here, because equalsIgnoreCase on null is false, so
				// organization-only rows can't be ticked.
				needLockRows.add(i);
			}

			i++;
		}

		TreeEntryGrid treeGrid = this.getControl(TREE_ENTRYENTITY);
		treeGrid.expandOne(expandIndex);
		 if (needLockRows.size() > 0){
			 // Stored as JSON so entryGridBindData and propertyChanged can re-lock the same
			 // indexes; the empty string clears locks left by an earlier list.
			 this.getPageCache().put("lockRows",SerializationUtils.toJsonString(needLockRows));
		 }else{
			 this.getPageCache().put("lockRows","");
		 }

		this.getView().updateView(TREE_ENTRYENTITY);
	}

	private boolean isNeedSelect(ApproveSelAppBillEntity appBill,Set<Long> selappbillIds,Set<Long> directChildrenOrgs ){
		//如果都是空，就全选
		if (selappbillIds ==null || selappbillIds.size() ==0){
			return true;
		}
		// With a non-empty preselection, only rows whose bill id is in the set qualify.
		if (selappbillIds.contains(appBill.getAppBillId())){
			return true;
		}
		return false;
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks entryGridBindData to the tree grid so locks are applied when rows are bound.
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
        entryGrid.addDataBindListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);

        entryGrid.addDataBindListener(this);
        // Registers this plugin for row clicks on the grid.
        entryGrid.addClickListener(this);
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {



        // Each bind reapplies the locks for the rows in the event, using the indexes setListData
        // cached.
        String lockRows = (String)this.getPageCache().get("lockRows");
		List<Integer> needLockRows = new ArrayList<Integer>(ApproveSelAppBillListPlugin.INI);

		if (lockRows !=null && !lockRows.isEmpty()){
			needLockRows = SerializationUtils.fromJsonString(lockRows, List.class);
		}

		for (RowDataEntity row : e.getRows()) {
			int rowIndex = row.getRowIndex();
			this.getView().setEnable(false,rowIndex,lockFields);
			if (needLockRows.contains(rowIndex)){
				this.getView().setEnable(false, rowIndex,"sel");
			}
		}

    }

    @Override
    public void afterBindData(EventObject e) {
    }


	/**
	 * Ticks the row indexes cached under selRows, inside beginInit and endInit, then refreshes the
	 * grid; it does nothing when that cache is empty or the grid has no entry data.
	 */
	private void defaultSelect(){
		String selRows = (String)this.getPageCache().get("selRows");
		List<Integer> needselRows = new ArrayList<Integer>(ApproveSelAppBillListPlugin.INI);

		if (selRows !=null && !selRows.isEmpty()){
			needselRows = SerializationUtils.fromJsonString(selRows, List.class);
		}

		TreeEntryGrid treeGrid = this.getControl(TREE_ENTRYENTITY);
		if (needselRows ==null ||needselRows.size()==0){
			return;
		}
		if (treeGrid.getEntryData()==null){
			return;
		}
		int i= treeGrid.getEntryData().getEndIndex();

		this.getModel().beginInit();
		for (int j=0;j < i;j++){
			if (needselRows.contains(j)){
				this.getModel().setValue("sel","1",j);
			}
		}
		this.getModel().endInit();


		this.getView().updateView(TREE_ENTRYENTITY);
	}




	//按组织补齐单据行数据，即使没有填报单位也应该有
	private List<ApproveSelAppBillEntity> getAppBillLstsAll(Long modelid, Map<Long, Long> orgTrees, Set<Long> ids){
		// The order matters. Bill rows come first, then placeholder rows for organizations without
		// bills, and setParentID runs last so that it fills only rows still lacking a parent.
		List<ApproveSelAppBillEntity> appBills = getAppBillLsts(modelid,orgTrees,ids);
		assemblyOrgData(modelid,orgTrees,appBills);
		setParentID(orgTrees,appBills);
		return appBills;
	}

	/**
	 * Builds rows from every entry of every bill through assemblyField, then adds intermediate
	 * organizations and parent links.
	 */
	private List<ApproveSelAppBillEntity> getAppBillLsts(Long modelid, Map<Long, Long> orgTrees, Set<Long> ids){
		List<ApproveBill> appBills = getAppInfos(ids);
		List<ApproveSelAppBillEntity> returns = new ArrayList<>(ApproveSelAppBillListPlugin.INI);
		if (appBills ==null || appBills.size() ==0){
			return returns;
		}


		Set<String> hasPutBills = new HashSet<>(16);

		for (ApproveBill appBill:appBills) {


			List<ApproveBillEntry> approveBillEntries = appBill.getApproveBillEntries();
			if (approveBillEntries==null||approveBillEntries.size()==0){
				continue;
			}
			for (ApproveBillEntry centralEntity:approveBillEntries ) {

				ApproveSelAppBillEntity appBillSingle = assemblyField(centralEntity,appBill);
				if (appBillSingle==null){
					continue;
				}

				// The dedup key is the bill number plus the summary org number, so one bill yields
				// at most one row per summary organization.
				String str = appBillSingle.getAppBillNo()+"!"+appBillSingle.getSumOrgNumber();
				if (hasPutBills.contains(str)){
					continue;
				}
				// Only entries whose filling organization appears in the tree, as a node or as a
				// parent, are kept.
				if (orgTrees.containsKey(appBillSingle.getOrgId()) || orgTrees.containsValue(appBillSingle.getOrgId())) {
					returns.add(appBillSingle);
					hasPutBills.add(str);
				}
			}
		}
		addMiddleLevelOrg(modelid,orgTrees,returns);

		assemblyParentRows(orgTrees,returns);

		return returns;
	}



	/**
	 * Gives each org in orgTrees either one row per bill whose report entity is that org, or a
	 * single bill-less row when it has none. Rows use the org id as sumOrgId and the parent org id
	 * as parentId, which setListData writes as tree id and pid.
	 */
	private List<ApproveSelAppBillEntity> getAppBillLsts2(Long modelId,Map<Long, Long> orgTrees,Set<Long> ids ){
		List<ApproveBill> appBillsOld = getAppInfos(ids);

		List<ApproveBill> appBills = new ArrayList<>(16);
		if (appBillsOld!=null ) {
			// Keeps main bills and bills with no parent bill, so bills that hang under another
			// bill add no rows.
			appBills = appBillsOld.stream().filter(e -> e.isMainbill() || IDUtils.isNull(e.getParentId())).collect(Collectors.toList());
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		List<ApproveSelAppBillEntity> returns = new ArrayList<>(orgTrees.size());
		for (Map.Entry<Long, Long> org: orgTrees.entrySet()) {

			Long orgid = org.getKey();
			Long parentOrgId = org.getValue();
			List<ApproveBill> findbills = new ArrayList<>(16);
			if (appBills != null) {
				//筛选填报主体为当前组织的单据
				findbills = appBills.stream().filter(s -> orgid.equals(s.getReportEntity())).collect(Collectors.toList());
			}

			if (!findbills.isEmpty()) {
				for (ApproveBill appBill :findbills) {

					ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();

					// Holds the org ids of rows added before this one. A second bill for the same
					// org therefore gets a generated sumOrgId, which keeps its tree id unique
					// while its pid still points to the parent org.
					List<Long> appSumOrg = returns.stream().map(ApproveSelAppBillEntity::getSumOrgId).collect(Collectors.toList());
					returns.add(appBillSingle);

					//最开始的来源编码优先取汇总单据的来源编码
					String applybillno = "";
					List<ApproveBillEntry> approveBillEntries = appBill.getApproveBillEntries();
					if (approveBillEntries!=null && !approveBillEntries.isEmpty()){
						ApproveBillEntry entry = approveBillEntries.get(0);
						String sumbillno = entry.getSumBillNo();
						String reportbillno = entry.getReportBillNo();
						applybillno =reportbillno;
						// A blank or whitespace-only summary bill number falls back to the report
						// bill number of the first entry.
						if (StringUtils.isNotEmpty(sumbillno) && StringUtils.isNotEmpty(sumbillno.trim())){
							applybillno = sumbillno;
						}
					}
					appBillSingle.setAppBillId(appBill.getId());
					appBillSingle.setSourceBillno(applybillno);

					appBillSingle.setAppBillNo(appBill.getBillNo());
					appBillSingle.setAppBillStatus(appBill.getBillStatus().getNumber());

					Long reportEntityId = appBill.getReportEntity();
					appBillSingle.setSumOrgId(reportEntityId);
					appBillSingle.setParentId(parentOrgId);
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), reportEntityId);
					if (member !=null) {
						appBillSingle.setSumOrgLongNumber(member.getLongNumber());
						appBillSingle.setSumOrgNumber(member.getNumber());
						appBillSingle.setSumOrgName(member.getName());
					}
					if (appSumOrg.contains(reportEntityId)){
						appBillSingle.setSumOrgId(GlobalIdUtil.genGlobalLongId());
					}
				}

			} else {
				ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();
				returns.add(appBillSingle);
				Long reportEntityId = orgid;
				appBillSingle.setSumOrgId(reportEntityId);
				appBillSingle.setParentId(parentOrgId);
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), reportEntityId);
				if (member !=null) {
					appBillSingle.setSumOrgLongNumber(member.getLongNumber());
					appBillSingle.setSumOrgNumber(member.getNumber());
					appBillSingle.setSumOrgName(member.getName());
				}
			}
		}
		return returns;
	}


	/**
	 * Fills only rows whose parentId is null, using the parent org from orgTrees; the root gets 0.
	 */
	private void setParentID(Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBills){
		if (orgTrees ==null || orgTrees.size() ==0){
			return;
		}
		if (appBills ==null || appBills.size() ==0){
			return;
		}
		for (ApproveSelAppBillEntity appBill:appBills) {
			Long pid = appBill.getParentId();
			if (pid != null){
				continue;
			}
			Long parentOrgId = appBill.getSumOrgId();
			appBill.setParentId(orgTrees.get(parentOrgId));
		}
	}


	//获取给定组织对象的直接子组织
	private Set<Long> getDirectChildrenOrgs(Long modelid, Long orgid) {
		// Returns null when the model, the org or its members can't be resolved; otherwise it
		// returns the ids of the org's direct children, excluding the org itself.
		if (modelid ==null){
			return null;
		}
		if (orgid ==null){
			return null;
		}
		Set<Long> returns = new HashSet<>(ApproveSelAppBillListPlugin.INI);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),orgid);
		if (org==null){
			return null;
		}
		List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),org.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		if (members==null){
			return null;
		}
		for (Member member:members) {
			returns.add(member.getId());
		}
		return returns;
	}

	//返回层级列表中的所有中间节点组织
	private Set<Long> getSumOrgNotLeafOrgs(Map<Long, Long> orgTrees) {
		// Every value in orgTrees is some org's parent, so the set holds the non-leaf orgs plus
		// the 0 from the root entry.
		Set<Long> orgParents = new HashSet<>(orgTrees.size());
		orgParents.addAll(orgTrees.values());
		return orgParents;
	}

	/**
	 * Adds rows for ancestor organizations of existing rows that are non-leaf nodes in orgTrees.
	 * Example: tree {A:0, B:A, C:B} with one row for C gives the non-leaf set {0, A, B}. If
	 * getParents returns A and B, neither has a row, so two bill-less rows are appended.
	 */
	private void addMiddleLevelOrg(Long modelid, Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBillLsts) {
		if (orgTrees ==null || orgTrees.size() ==0){
			return;
		}
		if (appBillLsts ==null || appBillLsts.size() ==0){
			return;
		}
		Set<Long> sumNoLeafOrgs = getSumOrgNotLeafOrgs(orgTrees);

		if (sumNoLeafOrgs ==null || sumNoLeafOrgs.size() ==0){
			return;
		}

		Set<Long> parentOrgIds = new HashSet<>(16);
		//分步添加
		for (ApproveSelAppBillEntity appBillLst:appBillLsts) {
			Long billOrg = appBillLst.getSumOrgId();
			parentOrgIds.addAll(getAllParentOrgIds(modelid,billOrg,sumNoLeafOrgs));
			parentOrgIds.remove(billOrg);
		}

		//去除存在的组织
		moveOrgs(parentOrgIds,appBillLsts);
		//添加中间组织
		addMiddleData(modelid,parentOrgIds,appBillLsts);
	}

	/**
	 * Removes from parentOrgIds every org that already has a row; the set is changed in place for
	 * addMiddleData.
	 */
	private void moveOrgs(Set<Long> parentOrgIds, List<ApproveSelAppBillEntity> appBillLsts) {
		if (parentOrgIds ==null || parentOrgIds.size() ==0){
			return;
		}
		if (appBillLsts ==null || appBillLsts.size() ==0){
			return;
		}
		for (ApproveSelAppBillEntity appBillLst:appBillLsts) {
			Long billOrg = appBillLst.getSumOrgId();
			parentOrgIds.remove(billOrg);
		}


	}

	/**
	 * Each remaining id gets a bill-less row with a generated pkID; parentId is left null.
	 */
	private void addMiddleData(Long modelid, Set<Long> parentOrgIds, List<ApproveSelAppBillEntity> appBillLsts) {
		if (parentOrgIds ==null || parentOrgIds.size() ==0){
			return;
		}
		if (appBillLsts ==null || appBillLsts.size() ==0){
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		for (Long parentOrgId:parentOrgIds) {
			ApproveSelAppBillEntity dy = new ApproveSelAppBillEntity();
			Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),parentOrgId);
			dy.setSumOrgId(parentOrgId);
			dy.setSumOrgNumber(org.getNumber());
			dy.setSumOrgName(org.getName());
			dy.setPkID(GlobalIdUtil.genGlobalLongId());
			appBillLsts.add(dy);
		}
	}

	//获取给定组织的所有父组织
	private Set<Long> getAllParentOrgIds(Long modelid, Long billOrg, Set<Long> sumNoLeafOrgs) {
		// Starts with the org itself, adds the ancestors from the model cache and keeps only those
		// in sumNoLeafOrgs. When the ancestors can't be resolved, the set holds just the org,
		// which the caller removes.
		Set<Long> mix = new HashSet<>(16);
		mix.add(billOrg);
		if (sumNoLeafOrgs ==null || sumNoLeafOrgs.size() ==0){
			return mix;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),billOrg);
		if (org==null){
			return mix;
		}
		List<Member> members = modelCacheHelper.getParents(org, true);
		if (members ==null || members.size() ==0){
			return mix;
		}
		members.forEach(e->mix.add(e.getId()));

		mix.retainAll(sumNoLeafOrgs);

		return mix;
	}
}
