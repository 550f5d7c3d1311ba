/*
 * Shows a list of report processes passed in by the opening form and returns the one the user
 * picks. When the new data is created, initPageList reads the "reportProcess" custom parameter as
 * a JSON list, fills one entry row per item with display columns and member ids, and keeps each
 * item's full JSON in the "reportprocesspojo" column. Clicking "btnok" reads that JSON back from
 * the first selected row, returns the rebuilt ReportProcessPojo to the parent view and closes the
 * page. getModelId reads the "model" parameter.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ExamineQueryReportPlugin extends AbstractFormPlugin {

    public static final String BTN_CONFIRM = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initPageList();
    }

    /**
     * Existing rows are cleared first, so the list shows only the items in the current parameter;
     * a missing parameter or an empty list leaves the grid empty.
     */
    private void initPageList(){
        deleteEntryData();
        String reportProcess = (String)this.getView().getFormShowParameter().getCustomParam("reportProcess");
        if(StringUtils.isEmpty(reportProcess)){
            return;
        }
        List<ReportProcessPojo> reportProcessPojos = JsonUtils.readValue(reportProcess, new TypeReference<List<ReportProcessPojo>>() {});
        if(CollectionUtils.isEmpty(reportProcessPojos)){
            return;
        }
        // The raw JSON is also kept in the page cache under "reportProcess".
        this.getPageCache().put("reportProcess", reportProcess);
        // All rows are created in one batch and filled by index between beginInit and endInit, and
        // the grid is refreshed once afterwards with updateView.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow("billlist_entity", reportProcessPojos.size());
        int i =0;
        for (ReportProcessPojo d: reportProcessPojos) {
            this.getModel().setValue("reportnumber", d.getTemplatePojo().getTemplateNumberString(), i);
            this.getModel().setValue("reportname", d.getTemplatePojo().getTemplateNameString(), i);
            List<MemberPojo> memberPojoList = d.getMemberPojoList();

            // Each of the four lookups picks the member whose dimension number matches one system
            // dimension (version, data type, budget period, entity); items with a null member or
            // null dimension are skipped by the predicates.
            MemberPojo versionMemberPojo = LambdaUtils.getTarget(
                memberPojoList,
                itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Version.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
            MemberPojo dataTypeMemberPojo = LambdaUtils.getTarget(
                memberPojoList,
                itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.DataType.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));

            MemberPojo periodMemberPojo = LambdaUtils.getTarget(
                memberPojoList,
                itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));

            MemberPojo entityMemberPojo = LambdaUtils.getTarget(
                memberPojoList,
                itemMemberPojo -> itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));

            this.getModel().setValue("entityname", entityMemberPojo.getMemberNameString(), i);
            // The whole item is stored as JSON in its row, so the confirm click can rebuild
            // exactly the selected object without the page cache.
            this.getModel().setValue("reportprocesspojo", SerializationUtils.toJsonString(d), i);
            // Status text is null when the status string is blank or not numeric, for example
            // "abc"; a numeric string such as "1" gives the name of the BgTaskStateEnum whose
            // number equals "1", or null when no constant has that number.
            String statusString = LambdaUtils.get(() -> {
                        if (org.apache.commons.lang3.StringUtils.isBlank(d.getStatusString()) || !NumberUtils.isCreatable(d.getStatusString())) {
                            return null;
                        }
                        BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(BgTaskStateEnum.values(), (item -> item.getNumber().equals(d.getStatusString())));
                        if(bgTaskStateEnum != null){
                            return bgTaskStateEnum.getName();
                        }
                        return null;
                    }
                );
            this.getModel().setValue("status", statusString, i);
            // The id and member ids are stored as Long values, while the name columns above hold
            // display strings.
            this.getModel().setValue("id", d.getReportProcessIdLong(),i);
            this.getModel().setValue("version", versionMemberPojo.getMemberIdLong(), i);
            this.getModel().setValue("datatype", dataTypeMemberPojo.getMemberIdLong(), i);
            this.getModel().setValue("period", periodMemberPojo.getMemberIdLong(), i);;
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView("billlist_entity");
    }

    /**
     * 删除分录
     */
    private void deleteEntryData() {
        this.getModel().deleteEntryData("billlist_entity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (BTN_CONFIRM.equals(key)) {
            EntryGrid entryGrid = this.getControl("billlist_entity");
            // Only the first selected row is used, even when several rows are selected.
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6",
                    "epm-eb-formplugin"));
            }
            String reportprocesspojo = (String)getModel().getValue("reportprocesspojo",rowNums[0]);
            // A row without stored JSON ends the click without returning data or closing the page.
            if(StringUtils.isEmpty(reportprocesspojo)){
                return ;
            }
            ReportProcessPojo reportProcessPojo = (ReportProcessPojo)SerializationUtils.fromJsonString(reportprocesspojo, ReportProcessPojo.class);
            this.getView().returnDataToParent(reportProcessPojo);
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // Falls back to 0L when the opening form passed no "model" parameter.
        Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if(model != null){
            return model;
        }
        return 0L;
    }
}
