/*
 * Renames Entity-dimension members after an organisation source chosen by updateType, which can be
 * administrative organisations, business units or cost centres. beforeAction only asks for
 * confirmation and gives each button key its own confirm callback ID on the plugin. doAction
 * queries the enabled organisations of the chosen source, and updateEntityName renames model
 * members and eb_viewmember rows whose number matches an organisation number but whose name
 * differs. The count of renamed model members is kept in size for afterAction, which refreshes the
 * managing plugin, updates the dimension version and reports either success or no change.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class MemberNameUpAction extends MemberPermAction {
	/**
	 * A switch on a null String throws NullPointerException, so beforeAction and doAction need the
	 * six-argument constructor with btn_adminorg, btn_busorg or btn_costorg.
	 */
	private String updateType = null;

	public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo, String updateType) {
		this(view, plugin, dataModel, pageCache, dimInfo);
		this.updateType = updateType;
	}

	@Override
	protected boolean verifyPerm() {
		return false;
	}

	@Override
	public boolean isCallBack() {
		return true;
	}


	@Override
	public void beforeAction() {
		super.beforeAction();
		// Stops when the parent check fails, so no confirmation dialog appears.
		if (!isBeforeAction()) {
			return;
		}
		String description;
		// The callback ID tells the plugin which source was confirmed; a key outside the three
		// cases shows nothing.
		switch (updateType) {
			case "btn_adminorg":
				description = ResManager.loadKDString("按行政组织信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_0", "epm-eb-formplugin", new Object[0]);
				getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByAdminConfirmBack", getPlugin()));
				break;
			case "btn_busorg":
				description = ResManager.loadKDString("按业务单元信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_1", "epm-eb-formplugin", new Object[0]);
				getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByBusConfirmBack", getPlugin()));
				break;
			case "btn_costorg":
				description = ResManager.loadKDString("按成本中心信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_2", "epm-eb-formplugin", new Object[0]);
				getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByCostConfirmBack", getPlugin()));
				break;
		}
	}

	/**
	 * Counts only model members renamed by the last doAction, not view members; afterAction uses
	 * it to choose its message.
	 */
	private int size = 0;

	@Override
	public void doAction() {
		super.doAction();
		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-update-member-name.");

		AppLogInfo logInfo = null;
		String opName = ResManager.loadKDString("组织更新", "MemberNameUpAction_3", "epm-eb-formplugin");
		String bizAppId = getView().getFormShowParameter().getAppId();

		// A failure in the query, the save or building the log entry is logged and shown as an
		// error notification, and the operation log is then not written; the finally block still
		// records the end marker.
		try {
			switch (updateType) {
				case "btn_adminorg":
					size = doUpdateByAdmin();
					// The renamed count is written into the operation log detail.
					String opDetail = ResManager.loadResFormat("按行政组织更新当前组织成员的名称，更新(%1)个。", "MemberNameUpAction_4", "epm-eb-formplugin", size);
					logInfo = OperationLogUtil.buildLogInfo(opName, opDetail, bizAppId, SysDimensionEnum.Entity.getMemberTreemodel());
					break;
				case "btn_busorg":
					size = doUpdateByBusinessOrg();
					opDetail = ResManager.loadResFormat("按业务单元更新当前组织成员的名称，更新(%1)个。", "MemberNameUpAction_5", "epm-eb-formplugin", size);
					logInfo = OperationLogUtil.buildLogInfo(opName, opDetail, bizAppId, SysDimensionEnum.Entity.getMemberTreemodel());
					break;
				case "btn_costorg":
					size = doUpdateByCostCenter();
					opDetail = ResManager.loadResFormat("按成本中心更新当前组织成员的名称，更新(%1)个。", "MemberNameUpAction_6", "epm-eb-formplugin", size);
					logInfo = OperationLogUtil.buildLogInfo(opName, opDetail, bizAppId, SysDimensionEnum.Entity.getMemberTreemodel());
					break;
			}

			OperationLogUtil.log(logInfo);
		} catch (Exception ex) {
			log.error("update-member-name-error:", ex);
			getView().showErrorNotification(ex.getMessage());
		} finally {
			stats.addInfo("end-update-member-name.");
			log.info(stats.toString());
		}
	}

	/**
	 * @return 行政组织更新
	 */
	private int doUpdateByAdmin() {
		QFBuilder builder = new QFBuilder();
		// Keeps enabled organisations flagged as administrative, compared against the char '1',
		// within the administrative view type.
		builder.add("enable", "=", '1');
		builder.add("fisadministrative", "=", '1');
		builder.add("structure.view", "=", OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());

		// The DataSet is closed in finally even if conversion fails; rst holds one map per row
		// with id, number and name.
		DataSet ds = QueryServiceHelper.queryDataSet("queryAdminOrg", "bos_adminorg",
				"id,number,name", builder.toArray(), null);
		List<Map<String, Object>> rst;
		try {
			rst = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return updateEntityName(rst);
	}

	/**
	 * @return 业务组织更新
	 */
	private int doUpdateByBusinessOrg() {
		QFBuilder builder = new QFBuilder();
		builder.add("enable", "=", '1');
		// Business units are selected only by enable and the org-unit view type.
		builder.add("structure.view", "=", OrgViewTypeEnum.IS_ORGUNIT.getViewType());

		DataSet ds = QueryServiceHelper.queryDataSet("queryBusOrg", "bos_org",
				"id,number,name", builder.toArrays(), null);
		List<Map<String, Object>> rst;
		try {
			rst = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return updateEntityName(rst);
	}

	/**
	 * @return 成本中心更新
	 */
	private int doUpdateByCostCenter() {
		// Cost centres are filtered only on enable, with no view restriction.
		QFilter filter = new QFilter("enable", "=", '1');

		DataSet ds = QueryServiceHelper.queryDataSet("queryCostOrg", "bos_costcenter",
				"id,number,name", filter.toArray(), null);
		List<Map<String, Object>> rst;
		try {
			rst = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return updateEntityName(rst);
	}


	/**
	 * Collects the number of every renamed member and view member; nothing here clears it, so it
	 * keeps growing if the same instance runs more than once.
	 */
	private final Set<String> updateNumber = new HashSet<>();

	public Set<String> getUpdateNumber() {
		return updateNumber;
	}

	/**
	 * @param orgUnits 业务组织信息
	 * @return 更新
	 */
	private int updateEntityName(List<Map<String, Object>> orgUnits) {
		// With no source organisations nothing is loaded or saved, and the result is 0.
		if (orgUnits == null || orgUnits.isEmpty()) {
			return 0;
		}

		// Keyed by organisation number; if two organisations share a number, the later row's name
		// wins.
		Map<String, String> orgUnitMap = new HashMap<>(orgUnits.size());
		for (Map<String, Object> orgUnit : orgUnits) {
			//编码作为key
			orgUnitMap.put((String) orgUnit.get("number"), (String) orgUnit.get("name"));
		}
		int size = 0;
		List<DynamicObject> updates = Lists.newArrayListWithExpectedSize(orgUnits.size());
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", this.getDimInfo().getModelId());
		builder.add("dimension", "=", this.getDimInfo().getDimensionId());
		// Limits the load to members of the current model and dimension whose number equals any
		// organisation number.
		builder.add("number", "in", orgUnitMap.keySet());
		DynamicObject[] members = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(),
				"id,number,name", builder.toArrays());

		if (members != null && members.length > 0) {
			for (DynamicObject member : members) {
				String orgUnitName = orgUnitMap.get(member.getString("number"));
				// Skips empty source names and names that already match, so size counts real
				// changes only, e.g. member 1001 named Sales against organisation 1001 named Sales
				// Dept is renamed and counted, while organisation 1002 with an empty name leaves
				// member 1002 unchanged.
				if (StringUtils.isNotEmpty(orgUnitName) && !StringUtils.equals(member.getString("name"), orgUnitName)) {
					member.set("name", orgUnitName);
					getUpdateNumber().add(member.getString("number"));
					updates.add(member);
				}
			}
			if (!updates.isEmpty()) {
				size = updates.size();
				DynamicObjectUtils.save(updates);
			}
		}
		// The list is reused for view members; the same filter loads eb_viewmember rows, which are
		// saved separately and not added to size.
		updates.clear();
        DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "id,number,name",
                builder.toArrays());
        if (members != null && members.length > 0) {
            for (DynamicObject member : viewMembers) {
                String orgUnitName = orgUnitMap.get(member.getString("number"));
                if (StringUtils.isNotEmpty(orgUnitName)
                        && !StringUtils.equals(member.getString("name"), orgUnitName)) {
                    member.set("name", orgUnitName);
                    getUpdateNumber().add(member.getString("number"));
                    updates.add(member);
                }
            }
            if (!updates.isEmpty()) {
                DynamicObjectUtils.save(updates);
            }
        }
		return size;
	}

	@Override
	public void afterAction() {
		super.afterAction();
		// The member tree refresh and cache clearing run only when the owning plugin is a
		// BaseDimensionManager.
		if (getPlugin() instanceof BaseDimensionManager) {
			((BaseDimensionManager) getPlugin()).refreshMember();
			((BaseDimensionManager) getPlugin()).clearCache();
		}
		// The dimension version is updated whether or not any name changed.
		CubeUtils.updateDimensionVersion(this.getDimInfo().getModelId(), this.getDimInfo().getDimensionId());
		// size holds the model-member count from doAction, so a run that changed only view members
		// still reports no change.
		if (size > 0) {
			getView().showSuccessNotification(ResManager.loadKDString("更新成功。","MemberNameUpAction_3", "epm-eb-cube"), 1000);
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("预算组织对应的业务组织无变化，无需更新。","MemberNameUpAction_7", "epm-eb-formplugin"), 1000);
		}

	}
}
