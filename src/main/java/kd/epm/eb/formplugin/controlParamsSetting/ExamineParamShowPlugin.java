/*
 * Shows and edits the approval-flow parameters of a model, on a parameter form built on
 * AbstractParamShowPlugin. setDefaultValue fills onlyself, pagesize and examine_prop_relation from
 * the stored JSON. The form, the model picker's permitted list and the application id all follow
 * BGMD.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Description: 审批流参数展示Plugin
 * 
 */
public class ExamineParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

	private static final String ONLY_SELF = "onlyself";
	private static final String PAGE_SIZE = "pagesize";
	/**
	 * Public, so other code can refer to this field key and to its default value, union.
	 */
	public static final String  examine_prop_relation = "examine_prop_relation";
	public static final String union = "union";

	@Override
	public void initialize() {
		super.initialize();
		// Sets the application id as the literal "bgmd".
		this.getView().getFormShowParameter().setAppId("bgmd");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit dataEdit = this.getControl("model");
		if (dataEdit != null) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	protected void setDefaultValue() {
		String paramJson = getParamSettings();
		// An empty JSON string leaves an empty map, so only the defaults below apply.
		Map<String,Object> paramMap = Collections.emptyMap();
		if (StringUtils.isNotEmpty(paramJson)) {
			paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		}
		// pagesize is taken from the JSON only when onlyself is stored; without onlyself the page
		// size is 1000000 even if a page size was saved, and onlyself keeps whatever value the
		// form gives it.
		if(Objects.nonNull(paramMap.get(ONLY_SELF))) {
				getModel().setValue(ONLY_SELF,(Boolean)paramMap.get(ONLY_SELF));
				getModel().setValue(PAGE_SIZE,paramMap.get(PAGE_SIZE));
		}else {
			getModel().setValue(PAGE_SIZE,1000000);
		}
		if(Objects.nonNull(paramMap.get(examine_prop_relation))) {
			// The stored value is turned into text through ObjUtils.getString, and the default is
			// union.
			getModel().setValue(examine_prop_relation, ObjUtils.getString(paramMap.get(examine_prop_relation)));
		}else {
			getModel().setValue(examine_prop_relation, union);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "model":
				// An empty filter list is passed, so setModelByManager alone decides which models
				// the picker lists.
				List<QFilter> filters = new ArrayList<>();
				PluginUtils.setModelByManager(beforeF7SelectEvent, filters, this.getView());
				break;
		}
	}

	@Override
	public Set<Long> getPermModelList() {
		return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
	}

}
