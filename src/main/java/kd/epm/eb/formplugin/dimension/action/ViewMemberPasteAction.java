/*
 * Pastes a previously cut view member, with its whole subtree, under the member currently selected
 * in a dimension view. beforeAction reads the cut member's serialized DimManagerInfo from the page
 * cache key "cutViewMemberIds". It runs a chain of checks, and the first failure clears the
 * before-action flag and shows a message. If every check passes, it asks for confirmation with the
 * callback "pasteMemberConfirmBack". doAction then rewrites longnumber, level, parent and dseq for
 * the subtree and saves it in a new transaction, and afterAction refreshes the tree and writes an
 * operation log.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class ViewMemberPasteAction extends MemberPermAction {

	public ViewMemberPasteAction(@NotNull IFormView formView, @NotNull IFormPlugin plugin, @NotNull IDataModel model,
								 @NotNull IPageCache pagecache, @NotNull DimManagerInfo dimManagerInfo) {
		super(formView, plugin, model, pagecache, dimManagerInfo);
	}

	@Override
	public boolean isCallBack() {
		// Always true, because beforeAction does not finish the paste itself but ends in a confirm
		// dialog.
		return true;
	}

	@Override
	public void beforeAction() {
		super.beforeAction();
		// The parent class may already have cleared the flag, for example on a permission check,
		// so nothing here runs in that case.
		if (!isBeforeAction()) {
			return;
		}

		// The cache holds a Base64-serialized DimManagerInfo captured at cut time; an empty value
		// means nothing has been cut yet.
		String cutMemberCache = getPageCache().get("cutViewMemberIds");
		if (StringUtils.isEmpty(cutMemberCache)) {
			setBeforeAction(false);
			getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18", "epm-eb-formplugin"));
			return;
		}

		DimManagerInfo dimInfo = getDimInfo();

		ModelInfo modelInfo = dimInfo.getModel();
		DimensionInfo dimensionInfo = dimInfo.getDimension();
		MemberInfo selectMemberInfo = dimInfo.getMember();

		long modelId = modelInfo.getId();
		long dimensionId = dimensionInfo.getId();
		String dimensionNumber = dimensionInfo.getNumber();

		DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);

		// Model, dimension and view are compared by id, so a cut can only be pasted inside the
		// same view of the same dimension and model.
		if (cutMemberInfo.getModel().getId() != modelId) {
			setBeforeAction(false);
			getView().showTipNotification(ResManager.loadResFormat("当前体系(%1)与剪切成员的体系(%2)不一致。",
					"DimensionManagerList_67", "epm-eb-formplugin", getDimInfo().getModel().getNumber(),
					cutMemberInfo.getModel().getNumber()));
			return;
		}

		if (cutMemberInfo.getDimension().getId() != dimensionId) {
			setBeforeAction(false);
			getView().showTipNotification(ResManager.loadResFormat("当前维度(%1)与剪切成员的维度(%2)不一致。",
					"DimensionManagerList_68", "epm-eb-formplugin", dimensionNumber,
					cutMemberInfo.getDimension().getNumber()));
			return;
		}

		if (!IDUtils.equals(cutMemberInfo.getViewId(), dimInfo.getViewId())) {
			setBeforeAction(false);
			getView().showTipNotification(ResManager.loadResFormat("当前视图(%1)与剪切成员的视图(%2)不一致。",
					"DimensionManagerList_78", "epm-eb-formplugin", dimInfo.getView().getName(),
					cutMemberInfo.getView().getNumber()));
			return;
		}

		// The cut member is re-read from storage by view and number rather than taken from the
		// cache, so a member deleted since the cut is caught here.
		QFilter cutQfilter = new QFilter("view", "=", cutMemberInfo.getViewId())
				.and(new QFilter("number", "=", cutMemberInfo.getMember().getNumber()));
		DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,parent.number,longnumber,membersource",
				cutQfilter.toArray());
		if (cutMember == null) {
			setBeforeAction(false);
			getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
			return;
		}

		QFilter selectQfilter = new QFilter("view", "=", dimInfo.getViewId())
				.and(new QFilter("number", "=", selectMemberInfo.getNumber()));
		DynamicObject selectMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,longnumber,membersource,isleaf",
				selectQfilter.toArray());
		if (selectMember == null) {
			setBeforeAction(false);
			getView().showMessage(ResManager.loadKDString("成员不存在，请选择其他成员。", "DimMemBaseAction_50", "epm-eb-cube"));
			return;
		}
		// A leaf target cannot take children, so pasting under it is refused.
		if (selectMember.getBoolean("isleaf")) {
			setBeforeAction(false);
			getView().showMessage(ResManager.loadKDString("明细成员不允许新增下级。", "DimMemBaseAction_49", "epm-eb-cube"));
			return;
		}

		// Resolves the nearest real ancestor, meaning a member whose membersource is "0". A real
		// target counts as itself; otherwise its ancestor chain is searched. For a cut member with
		// longnumber "A!V!X", the chain is ["A","V"]; if only A is real, this gives "A". Pasting
		// is then allowed only under a target that also resolves to "A".
		String selectRealMember;
		if ("0".equals(selectMember.getString("membersource"))) {
			selectRealMember = selectMember.getString("number");
		} else {
			String[] selectNumbers = selectMember.getString("longnumber").split("!");
			selectRealMember = getFirstRealMemberNumber(removeLastOne(selectNumbers), dimInfo.getViewId());
		}

		String[] numbers = cutMember.getString("longnumber").split("!");
		String cutRealParentMember = getFirstRealMemberNumber(removeLastOne(numbers), cutMemberInfo.getViewId());

		if (!StringUtils.equals(cutRealParentMember, selectRealMember)) {
			setBeforeAction(false);
			getView().showMessage(ResManager.loadKDString("粘贴后改变了非虚拟节点的实际上级，不允许粘贴。", "DimMemBaseAction_52",
					"epm-eb-cube"));
			return;
		}

		String cutLongNumber = cutMember.getString("longnumber");
		String selectLongNumber = selectMember.getString("longnumber");

		// The "!" suffix keeps a sibling such as "A!BC" from matching the cut member "A!B", while
		// "A!B!C" still counts as a descendant.
		if (selectLongNumber.equals(cutLongNumber) || selectLongNumber.startsWith(cutLongNumber + "!")) {
			setBeforeAction(false);
			getView().showTipNotification(
					ResManager.loadKDString("不可将剪切成员粘贴到自身或自身下级成员下。", "DimMemBaseAction_9", "epm-eb-cube"));
			return;
		}

		// A target that is already the cut member's parent would change nothing, so the paste is
		// refused.
		if (StringUtils.equals(selectMember.getString("number"), cutMember.getString("parent.number"))) {
			setBeforeAction(false);
			getView().showTipNotification(ResManager.loadKDString("剪切的成员的上级未改变。", "DimMemBaseAction_54", "epm-eb-cube"));
			return;
		}

		// Every failed check above returns early, so reaching here means all checks passed.
		if (isBeforeAction()) {
			// 是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？
			String msg = ResManager.loadKDString("是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？", "DimensionManagerList_20",
					"epm-eb-formplugin");
			getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("pasteMemberConfirmBack", getPlugin()));
		}
	}

	/**
	 * Drops the member's own number and keeps its ancestors. Split always yields at least one
	 * element, so the copy's length is never negative.
	 */
	private String[] removeLastOne(String[] selectNumbers) {
		return Arrays.copyOf(selectNumbers, selectNumbers.length - 1);
	}

	/**
	 * Ordering by level descending visits the deepest ancestor first, so the first real member
	 * found is the nearest one. Returns null when no listed member is real or the array is empty.
	 */
	private String getFirstRealMemberNumber(String[] numbers, Long viewId) {
		QFilter qFilter = new QFilter("view", "=", viewId).and(new QFilter("number", "in", numbers));
		DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "", qFilter.toArray(),"level desc");
		for (DynamicObject dynamicObject : members) {
			if ("0".equals(dynamicObject.getString("membersource"))) {
				return dynamicObject.getString("number");
			}
		}
		return null;
	}

	@Override
	public void doAction() {
		super.doAction();
		if (!isDoAction()) {
			return;
		}
		this.memberPaste();
	}

	private void memberPaste() {
		String cutMemberCache = getPageCache().get("cutViewMemberIds");
		if (StringUtils.isEmpty(cutMemberCache)) {
			getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41", "epm-eb-cube"));
			return;
		}

		DimManagerInfo dimInfo = getDimInfo();

		DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
		Long viewId = cutMemberInfo.getViewId();
		String viewNumber = cutMemberInfo.getView().getNumber();
		String selectFields = "id,number, longnumber, parent, level, dseq, modifytime, modifier";
		QFilter cutQfilter = new QFilter("view", "=", viewId).and(new QFilter("number", "=", cutMemberInfo.getMember().getNumber()));
		// Loaded as full business objects, unlike the read-only query rows in beforeAction, so the
		// fields can be changed and saved.
		DynamicObject cutMember = BusinessDataServiceHelper.loadSingle("eb_viewmember", selectFields,
				cutQfilter.toArray());
		if (cutMember == null) {
			setBeforeAction(false);
			getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
			return;
		}

		// 修改被剪切成员及其所有下级成员的层级与父节点
		QFilter qFilter = new QFilter("view", "=", viewId).and(new QFilter("longnumber", "like", cutMember.get("longnumber") + "!%"));
		DynamicObject[] childArr = BusinessDataServiceHelper.load("eb_viewmember", selectFields, qFilter.toArray(), "level");
		List<DynamicObject> dataList = new ArrayList<>(1);
		dataList.add(cutMember);
		if (childArr != null && childArr.length > 0) {
			dataList.addAll(Arrays.asList(childArr));
		}

		// Keying by id lets each child find its parent's already-updated object, so new
		// longnumbers cascade down the tree.
		Map<Long, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(dataList.size());
		for (DynamicObject object : dataList) {
			memberMap.put(object.getLong("id"), object);
		}

		// The row was found by number, so a missing id means the member now stored under that
		// number is not the one that was cut.
		DynamicObject mappedCutMember = memberMap.get(cutMemberInfo.getMember().getId());
		if (mappedCutMember == null) {
			getView().showTipNotification(ResManager.loadKDString("找不到剪切成员，请刷新后重试。", "DimensionManagerList_35", "epm-eb-formplugin"));
			return;
		}

		MemberInfo currMember = getDimInfo().getMember();
		// If the target's longnumber is "A!B" at level 2 and the cut number is "X", this gives
		// "A!B!X" at level 3. dseq becomes the target's largest child dseq plus one.
		mappedCutMember.set("longnumber", currMember.getLongnumber() + "!" + mappedCutMember.getString("number"));
		mappedCutMember.set("level", currMember.getLevel() + 1);
		mappedCutMember.set("parent", currMember.getId());
		mappedCutMember.set("dseq", getDSeq(currMember.getId()) + 1);

		Set<String> pasteNumbers = new HashSet<>(16);
		// Index 0 is the cut member, already handled. Each child keeps its parent id and only gets
		// a new path and level; a child "Y" of X becomes "A!B!X!Y" at level 4.
		for (int i = 1, size = dataList.size(); i < size; i++) {
			DynamicObject child = dataList.get(i);
			DynamicObject parent = memberMap.get(child.getDynamicObject("parent").getLong("id"));
			child.set("longnumber", parent.getString("longnumber") + "!" + child.getString("number"));
			child.set("level", parent.getInt("level") + 1);
			pasteNumbers.add(child.getString("number"));
		}
		// Any failure while saving rolls back the subtree, the target's leaf flag and the sync
		// marks together, and is rethrown as a business exception.
		try (TXHandle tx = TX.requiresNew("pasteMember")) {
			try {
				SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));

				// 更新剪切成员的父节点的父子标识
				QFilter selectQfilter = new QFilter("view", "=", dimInfo.getViewId())
						.and(new QFilter("number", "=", currMember.getNumber()));
				// The target now has children, so it is marked as non-leaf.
				DynamicObject selectMember = BusinessDataServiceHelper.loadSingle("eb_viewmember", "id,number,isleaf", selectQfilter.toArray());
				if (selectMember != null) {
					selectMember.set("isleaf", false);
					SaveServiceHelper.save(new DynamicObject[]{selectMember});
				}

				// The set now holds every pasted number plus the target's, which are the members
				// whose sub-model copies need a new sync mark.
				pasteNumbers.add(cutMember.getString("number"));
				pasteNumbers.add(getDimInfo().getMember().getNumber());
				updateMainSubSign(pasteNumbers, viewNumber);
			} catch (Exception ex) {
				log.error("member-paste-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			}
		}
		if (this.isBeforeAction()) {
			getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36", "epm-eb-formplugin"));
		}
		// An exception is rethrown before this point, so a failed paste leaves the cut in the
		// cache for another try.
		getPageCache().remove("cutViewMemberIds");
	}

	/**
	 * 更新主子同步标记
	 */
	private void updateMainSubSign(Set<String> pasteNumbers, String viewNumber) {
		// Collects the ids of members with these numbers in the same-numbered view across all
		// sub-models of the current model, then passes them to updateSubSign with sign "3".
		DimManagerInfo dimManagerInfo = this.getDimInfo();
		if (dimManagerInfo != null) {
			Long modelId = dimManagerInfo.getModel().getId();
			String dataMeta = DataModelTransEnum.viewmember.getFormID();
			Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
			QFilter qFilter = new QFilter("model", "in", allSubIds);
			qFilter.and("view.number", "=", viewNumber);
			qFilter.and("number", "in", pasteNumbers);
			if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(dataMeta)) {
				qFilter.and("dimension.number", "in", dimManagerInfo.getDimension().getNumber());
			}
			DynamicObjectCollection numberList = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
			Set<Long> ids = new HashSet<>(16);
			for (DynamicObject dynamicObject : numberList) {
				ids.add(dynamicObject.getLong("id"));
			}
			BgmdMainSubControlHelper.getInstance().updateSubSign(dataMeta, "3", ids);
		}
	}

	/**
	 * Reads only the single highest dseq among the member's children. It returns 0 when there are
	 * none, so the first pasted child gets dseq 1.
	 */
	private int getDSeq(long memberId) {
		QFBuilder builder = new QFBuilder();
		builder.add("parent", "=", memberId);
		int seq = 0;
		try (
				DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", "eb_viewmember","dseq", builder.toArrays(), "dseq desc", 1) ) {
			if (ds != null && ds.hasNext()) {
				seq = ds.next().getInteger("dseq");
			}
		}
		return seq;
	}

	@Override
	public void afterAction() {
		// The tree is refreshed only when the plugin is a BaseDimensionManager; the log names the
		// dimension and the target member as name-number.
		super.afterAction();
		if (getPlugin() instanceof BaseDimensionManager) {
			((BaseDimensionManager) getPlugin()).refreshMember();
		}
		String opName = ResManager.loadKDString("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
		// 维度-%1，粘贴维度成员及子成员-(%2)
		String opDescription = ResManager.loadResFormat("维度-%1，粘贴维度成员及子成员-(%2)", "MemberPasteAction_1", "epm-eb-formplugin",
				getDimInfo().getDimension().getName(),
				getDimInfo().getMember().getName()+'-'+getDimInfo().getMember().getNumber());
		writeLog(opName, opDescription);
	}
}
