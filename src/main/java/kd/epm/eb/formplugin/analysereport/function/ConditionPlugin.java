/*
 * Drives the condition editor grid "filterconditionentity", where each row compares a left
 * dimension combination with either another combination or a fixed number. The F7 pickers for both
 * sides get their filters from every ConditionPluginHandler plugin on the same view, plus a
 * metric-type filter. Changing "rightvaluetype" clears one right-hand input and makes only the
 * other one editable. fillData2Page loads a JudgeCondition into the rows and expands the panel,
 * and selectValue reads the rows back into a new JudgeCondition.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.utils.CommonMethod;

public class ConditionPlugin extends AbstractFormPlugin
		implements BeforeF7SelectListener, CommonMethod {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both pickers go through beforeF7Select below, which narrows the list each one shows.
		addF7SelectListener(this,"leftvalue","rightvalue");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read, so the row index and the new type both
		// come from it.
		ChangeData changeData = e.getChangeSet()[0];
		if("rightvaluetype".equals(name)) {
			dealValueTypeChange(changeData);
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if("filterconditionentity".equals(entryName)) {
			// The new row is always the last one, so the row count minus one is its index; with
			// three rows after the add, that is index 2.
			int rowIndex = getModel().getEntryRowCount(entryName) - 1;
			//屏蔽默认赋值的右边值，否则无法新建时不显示值
			getView().setEnable(false, rowIndex, "rightvalue");
			// The numeric value is cleared as well, so a new row starts with both right-hand
			// inputs empty.
			getModel().setValue("rightnumvalue",null,rowIndex);
		}
	}

	/**
	 * 当类型改变时处理
	 */
	private void dealValueTypeChange(ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		// The FIXDATA type means the right side is a number typed into "rightnumvalue". Any other
		// type means it is a combination picked in "rightvalue".
		boolean isFixVal = ConditionCompareType.FIXDATA.getValue().equals(newValue);
		//如果是固定值与维度的切换
		getModel().setValue(isFixVal?"rightvalue":"rightnumvalue",null,rowIndex);
		//锁定另一个的值，锁定这个字段的值
		getView().setEnable(false, rowIndex, isFixVal?"rightvalue" : "rightnumvalue");
		// The matching input is enabled after the other is locked, so exactly one of them is
		// editable on the row. Switching to FIXDATA clears and locks "rightvalue" and unlocks
		// "rightnumvalue".
		getView().setEnable(true, rowIndex, isFixVal?"rightnumvalue" : "rightvalue");
	}


	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		
		List<QFilter> qFilters = null;
		if("leftvalue".equals(name)) {
			qFilters = getDimMembGroupFilters(true);
		}else if("rightvalue".equals(name)) {
			qFilters = getDimMembGroupFilters(false);
		}
		// For any other F7 field, qFilters stays null and the list opens without these filters.
		if(qFilters != null) {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
		}
	}
	
	/**
	 * 获取过滤条件
	 */
	private List<QFilter> getDimMembGroupFilters(boolean isLeft){
		List<QFilter> qFilters = new ArrayList<>(16);
		FormViewPluginProxy curproxy = (FormViewPluginProxy)getView().getService(FormViewPluginProxy.class);
		// Each ConditionPluginHandler plugin on this view adds its own filters. If there is none,
		// only the metric-type filter is applied.
		for (IFormPlugin plugin : curproxy.getPlugIns()) {
			if(plugin instanceof ConditionPluginHandler) {
				ConditionPluginHandler conditionPlugin = (ConditionPluginHandler)plugin;
				if(isLeft) {
					conditionPlugin.addLeftValQFilters(qFilters);
				}else {//右边
					conditionPlugin.addRightValQFilters(qFilters);
				}
			}
		}
		// The metric-type filter is appended last and applies to both the left and the right
		// picker.
		qFilters.add(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
		return qFilters;
	}
				
	
	/**
	 * 返回用户选择的值
	 */
	public JudgeCondition selectValue() {
		JudgeCondition judgeCondition = new JudgeCondition();
		DynamicObjectCollection conditionRows = getModel().getEntryEntity("filterconditionentity");
		
		// One Condition is built per grid row, in row order.
		for (DynamicObject row : conditionRows) {
			Condition condition = new Condition();
			// The bracket columns hold "(" or ")" or an empty value, and they are stored as 1 or
			// 0, mirroring how fillData2Page writes them.
			condition.setLeftB(notEmpty(row.getString("leftbracket"))?1:0);
			condition.setRightB(notEmpty(row.getString("rightbracket"))?1:0);
			condition.setLeftVal(row.getLong("leftvalue.id"));
			// The dimension id and the numeric value are both copied whatever "rightvaluetype"
			// says.
			condition.setRightVal(row.getLong("rightvalue.id"));
			condition.setCompareSign(row.getString("comparesign"));
			condition.setRightValueType(row.getString("rightvaluetype"));
			condition.setRightNumVal((BigDecimal)row.get("rightnumvalue"));
			condition.setConnectSign(row.getString("connectsign"));
			judgeCondition.addCondition(condition);
		}
		return judgeCondition;
	}

	
	
	/**
	 * 将数据填充到界面上
	 */
	public void fillData2Page(JudgeCondition conditionData) {
		Container container = (Container)getControl("advconap");
		// A null or empty condition list only collapses the advanced panel and leaves the grid
		// untouched.
		if(conditionData==null || conditionData.getConditionList().isEmpty()){
			container.setCollapse(true);
			return;
		}
		// All rows are created in one batch before filling, so grid row i always receives
		// condition i.
		getModel().batchCreateNewEntryRow("filterconditionentity", conditionData.getConditionList().size());
		
		DynamicObjectCollection conditionRows = getModel().getEntryEntity("filterconditionentity");
		
		int rowIndex = 0;
		for (Condition condition : conditionData.getConditionList()) {
			
			DynamicObject row = (DynamicObject)conditionRows.get(rowIndex);
			//做循环赋值
			row.set("leftbracket", condition.isHasLeftBracket()?"(":"");
			row.set("rightbracket", condition.isHasRightBracket()?")":"");
			row.set("comparesign", condition.getCompareSign());
			//根据数据类型是否开放
			if(ConditionCompareType.FIXDATA.getValue().equals(condition.getRightValueType())) {
				row.set("rightnumvalue", condition.getRightNumVal());	
				// This follows the same rule as dealValueTypeChange: fixed-value rows lock the
				// combination picker, and other rows clear and lock the numeric input.
				getView().setEnable(false, rowIndex, "rightvalue");
			}else {
				row.set("rightnumvalue", null);
				getView().setEnable(false, rowIndex, "rightnumvalue");
			}
			
			row.set("rightvaluetype", condition.getRightValueType());
			row.set("connectsign", condition.getConnectSign());
			//条件设置维度组合
			if(notEmpty(condition.getLeftVal())) {
				row.set("leftvalue", BusinessDataServiceHelper.loadSingleFromCache(condition.getLeftVal(),"eb_dimcombinationentity"));
			}
			if(notEmpty(condition.getRightVal())) {
				row.set("rightvalue", BusinessDataServiceHelper.loadSingleFromCache(condition.getRightVal(),"eb_dimcombinationentity"));
			}
			rowIndex ++;
		}
		//如果有数据设置为展开
		container.setCollapse(false);
	}
	
}
