/*
 * Confirmation form for a batch cancel. It lists the report templates tied to each id passed in
 * the relateApproveBills custom parameter, then returns the parameters to the parent as JSON when
 * confirmed. An id can be a workflow approve bill in eb_approvebill or, when containLocalApprove
 * is set, a report process in eb_reportprocess under local approval. Template names and numbers
 * come from eb_templateentity. The optional parameters hideButtons and definedLabelText hide the
 * button panel and replace a label's text.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BatchCancelConfirmPlugin extends AbstractFormPlugin {

	/**
	 * The hideButtons flag is read lazily and stays null until needHideButtons first runs.
	 */
	private Boolean needHideButtons;
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("btn_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initCancelDetails();

		if (needHideButtons()) {
			getView().setVisible(false, "flexpanelap1");
		}

		setDefinedLabelText();
	}

	/**
	 * 刷新单据详情
	 */
	private void initCancelDetails() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object relateApproveBillsJson = customParams.get("relateApproveBills");
		// When the parameter is absent the list stays empty, so no grid rows are added.
		List<Long> relateApproveBills = new ArrayList<>(16);
		if (relateApproveBillsJson != null) {
			relateApproveBills = (ArrayList<Long>) SerializationUtils.fromJsonString(relateApproveBillsJson.toString(), ArrayList.class);
		}
		Boolean containLocalApprove = Convert.toBool(customParams.get("containLocalApprove"), false);
		Set<Long> templates = new HashSet<>(16);
		Map<Long, String[]> refInfoMap = new HashMap<>(16);
		// The query returns one row per entry line of a bill. A bill with several templates
		// therefore repeats its id, and each row adds one template to that bill's list.
		String fields = "id, entryentity.tempid.id as tempId, billno, eborgid.name, dim_datatype.name, dim_period.name, dim_version.name";
		DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{new QFilter("id", "in", relateApproveBills)});
		Map<Long, List<Long>> approveBillInfos = new HashMap<>(16);
		Map<Long, String> billNoMap = new HashMap<>(16);
		approveBills.forEach(e -> {
			long billId = e.getLong("id");
			List<Long> relateTempNames = approveBillInfos.computeIfAbsent(billId, k -> new ArrayList<>(16));
			long tempId = e.getLong("tempId");
			relateTempNames.add(tempId);
			templates.add(tempId);
			billNoMap.put(billId, e.getString("billno"));

			// The refInfo indexes are fixed as org, period, version, data type, the same order
			// used when filling grid columns. Only the first row of a bill sets them.
			if (!refInfoMap.containsKey(billId)) {
				String[] refInfo = new String[4];
				refInfoMap.put(billId, refInfo);
				refInfo[0] = e.getString("eborgid.name");
				refInfo[1] = e.getString("dim_period.name");
				refInfo[2] = e.getString("dim_version.name");
				refInfo[3] = e.getString("dim_datatype.name");
			}
		});

		Map<Long, Long> reportProcessTemplateMap = new HashMap<>(16);
		// Process rows are looked up with the same id list. computeIfAbsent reuses an existing
		// array, so if an id is both a bill and a process, the process names overwrite the bill's
		// names.
		if (containLocalApprove) {
			fields = "id, template, entity.name, period.name, version.name, datatype.name";
			DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{new QFilter("id", "in", relateApproveBills)});

			reportProcesses.forEach(e -> {
				long template = e.getLong("template");
				long processId = e.getLong("id");
				reportProcessTemplateMap.put(processId, template);
				templates.add(template);
				String[] refInfo = refInfoMap.computeIfAbsent(processId, k -> new String[4]);
				refInfo[0] = e.getString("entity.name");
				refInfo[1] = e.getString("period.name");
				refInfo[2] = e.getString("version.name");
				refInfo[3] = e.getString("datatype.name");
			});
		}
		Map<Long, BasedataPojo> templateInfoMap = new HashMap<>(16);
		DynamicObjectCollection templateInfos = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{new QFilter("id", "in", templates)});
		templateInfos.forEach(e -> {
			long templateId = e.getLong("id");
			templateInfoMap.put(templateId, new BasedataPojo(templateId, e.getString("name"), e.getString("number")));
		});

		// An id that appears twice in the input is listed only once.
		Set<Long> hasShowBills = new HashSet<>(16);
		for (Long relateApproveBill : relateApproveBills) {
			if (hasShowBills.contains(relateApproveBill)) {
				continue;
			}
			List<Long> relateTemplates = approveBillInfos.get(relateApproveBill);
			String billNo = ResManager.loadKDString("本地审核", "", "");
			// An id with no approve bill falls back to its report process template and keeps the
			// "local approval" label. An id found in neither table is skipped. For example, a
			// process id with template T yields one row labelled local approval.
			if (relateTemplates == null) {
				Long relateTemplate = reportProcessTemplateMap.get(relateApproveBill);
				if (relateTemplate == null) {
					continue;
				}
				relateTemplates = Collections.singletonList(relateTemplate);
			} else {
				// For a workflow bill, its bill number is filled into the label text.
				billNo = ResManager.loadKDString("工作流审核-审核单据：%s", "", "", billNoMap.get(relateApproveBill));
			}
			String[] refInfos = refInfoMap.get(relateApproveBill);
			// Each template of the bill becomes its own grid row, sharing the bill's label and
			// org, period, version and data type names.
			for (Long relateTemplate : relateTemplates) {
				int newEntryRow = getModel().createNewEntryRow("entryentity");
				BasedataPojo basedataPojo = templateInfoMap.get(relateTemplate);
				getModel().setValue("reportnumber", basedataPojo.getNumber(), newEntryRow);
				getModel().setValue("reportname", basedataPojo.getName(), newEntryRow);

				getModel().setValue("audittype", billNo, newEntryRow);
				getModel().setValue("org", refInfos[0], newEntryRow);
				getModel().setValue("period", refInfos[1], newEntryRow);
				getModel().setValue("version", refInfos[2], newEntryRow);
				getModel().setValue("datatype", refInfos[3], newEntryRow);
			}
			hasShowBills.add(relateApproveBill);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (!"btn_confirm".equals(key)) {
			return;
		}
		// The returned data echoes the three incoming parameters unchanged rather than anything
		// read from the grid.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object relateApproveBills = customParams.get("relateApproveBills");
		Map<String, Object> retData = new HashMap<>(16);
		retData.put("relateApproveBills", relateApproveBills);
		retData.put("containLocalApprove", customParams.get("containLocalApprove"));
		retData.put("current_org", customParams.get("current_org"));
		getView().returnDataToParent(SerializationUtils.toJsonString(retData));
		getView().close();

	}

	private boolean needHideButtons() {
		if(needHideButtons == null) {
			Object hideButtons = getView().getFormShowParameter().getCustomParam("hideButtons");
			needHideButtons = Convert.toBool(hideButtons, false);
		}
		return needHideButtons;
	}

	private void setDefinedLabelText() {
		String definedLabelText = (String)getView().getFormShowParameter()
				.getCustomParam("definedLabelText");
		// An empty or absent parameter leaves the label's default text.
		if (StringUtils.isEmpty(definedLabelText)) {
			return;
		}
		Label label = (Label)getControl("labelap");
		label.setText(definedLabelText);
	}
}
