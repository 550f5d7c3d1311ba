/*
 * Fills a rule-parameter form from saved settings JSON and limits which models the user may pick.
 * setDefaultValue reads each setting by the same key as its form field. When a key is absent or
 * null, a fixed per-key default is written instead, so a form with no saved settings gets every
 * default. The model F7 is narrowed through PluginUtils, toolbar clicks go to the base class, and
 * the permitted model list is the user's BGMD-limited set.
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
 * 规则配置参数
 */
public class RuleParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
    /**
     * Each key names both a form field and the entry read from the saved settings map.
     */
    private static final String OLAP_DATA_AUDIT_LOG = "olapdataauditlog";
    public static final String CASETOEXECUTION = "casetoexecution";
    private static final String PART_SWITCH = "partswitch";
    private static final String USER_ID = "userid";
    private static final String EXEC_RULE_WHEN_OPEN = "execrulewhenopen";
    private static final String RETRYERRORCALC="retryerrorcalc";
    private static final String SMS_SWITCH="smsswitch";

    public static final String rule_release_max_times = "rule_release_max_times";
    public static final String maxexecutetime = "maxexecutetime";

    public static final String rulebatch_max_cell_amount="rulebatch_max_cell_amount";
    public static final String custom_attribute_relation = "custom_attribute_relation";
    private static final String COLLECTRESULT="collectresult";
    private static final String APPLYBILL_RULE_SWITCH_SWITCH = "applybillruleswitch";
    private static final String custom_shrek_page="custom_shrek_page";

    private static final String custom_algo_page="custom_algo_page";

    private static final String right_check_cart="right_check_cart";

    private static final String shrek_page_type = "shrek_page_type";

    private static final String custom_shrek_cart_page="custom_shrek_cart_page";
    /**
     * This is not a field key but the default value written to custom_attribute_relation.
     */
    public static final String union="union";

    private static final String REPORT_EXPORT_BATCH_EXEC="reportexportbatchexec";
    private static final String REPORT_EXPORT_PAGE="reportexportpage";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().getFormShowParameter().setAppId("bgmd");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
     
        // Toolbar item clicks are routed to itemClick, which adds nothing beyond the base
        // handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    protected void setDefaultValue() {
        String paramJson = this.getParamSettings();
        // The empty map makes every lookup return null, so with no saved settings each field takes
        // its default branch. The map is only read, so its immutability does not matter.
        Map paramMap = Collections.emptyMap();
        if (StringUtils.isNotEmpty(paramJson)) {
            paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        // The same pattern repeats for each key: a non-null stored value is written as it is, and
        // otherwise the default is written. Booleans default to false except smsswitch,
        // execrulewhenopen and applybillruleswitch, which default to true.
        if (Objects.nonNull(paramMap.get(OLAP_DATA_AUDIT_LOG))) {
            this.getModel().setValue(OLAP_DATA_AUDIT_LOG,(Boolean)paramMap.get(OLAP_DATA_AUDIT_LOG));
        }else{
            this.getModel().setValue(OLAP_DATA_AUDIT_LOG, false);
        }
        if (Objects.nonNull(paramMap.get(CASETOEXECUTION))) {
            this.getModel().setValue(CASETOEXECUTION,(Boolean)paramMap.get(CASETOEXECUTION));
        }else{
            this.getModel().setValue(CASETOEXECUTION, false);
        }
        if (Objects.nonNull(paramMap.get(PART_SWITCH))) {
            this.getModel().setValue(PART_SWITCH,(Boolean)paramMap.get(PART_SWITCH));
        }else{
            this.getModel().setValue(PART_SWITCH, false);
        }
        if (Objects.nonNull(paramMap.get(SMS_SWITCH))) {
            this.getModel().setValue(SMS_SWITCH,(Boolean)paramMap.get(SMS_SWITCH));
        }else{
            this.getModel().setValue(SMS_SWITCH, true);
        }
        if (Objects.nonNull(paramMap.get(USER_ID))) {
            // userid is saved as a nested map such as {"id": 123}. Only the id goes into the
            // field, as the text "123".
            Object idObj = ((Map)paramMap.get(USER_ID)).get("id");
            this.getModel().setValue(USER_ID, idObj.toString());
        }else{
            // Without a saved user, the field is explicitly set to null rather than left as it
            // was.
            this.getModel().setValue(USER_ID, null);
        }
        if (Objects.nonNull(paramMap.get(EXEC_RULE_WHEN_OPEN))) {
            this.getModel().setValue(EXEC_RULE_WHEN_OPEN, (Boolean)paramMap.get(EXEC_RULE_WHEN_OPEN));
        }else{
            this.getModel().setValue(EXEC_RULE_WHEN_OPEN, true);
        }


        if (Objects.nonNull(paramMap.get(APPLYBILL_RULE_SWITCH_SWITCH))) {
            this.getModel().setValue(APPLYBILL_RULE_SWITCH_SWITCH, (Boolean)paramMap.get(APPLYBILL_RULE_SWITCH_SWITCH ));
        }else{
            this.getModel().setValue(APPLYBILL_RULE_SWITCH_SWITCH , true);
        }

        if (Objects.nonNull(paramMap.get(RETRYERRORCALC))) {
            this.getModel().setValue(RETRYERRORCALC,(Boolean)paramMap.get(RETRYERRORCALC));
        }else{
            this.getModel().setValue(RETRYERRORCALC, false);
        }


        // Numeric settings pass through ObjUtils.getLong before being set. Their defaults are 100
        // for rule_release_max_times, 30 for maxexecutetime and 10000 for
        // rulebatch_max_cell_amount.
        if (Objects.nonNull(paramMap.get(rule_release_max_times))) {
            this.getModel().setValue(rule_release_max_times, ObjUtils.getLong(paramMap.get(rule_release_max_times)));
        }else{
            this.getModel().setValue(rule_release_max_times, 100L);
        }

        if (Objects.nonNull(paramMap.get(maxexecutetime))) {
            this.getModel().setValue(maxexecutetime, ObjUtils.getLong(paramMap.get(maxexecutetime)));
        }else{
            this.getModel().setValue(maxexecutetime, 30);
        }

        if (Objects.nonNull(paramMap.get(rulebatch_max_cell_amount))) {
            this.getModel().setValue(rulebatch_max_cell_amount, ObjUtils.getLong(paramMap.get(rulebatch_max_cell_amount)));
        }else{
            this.getModel().setValue(rulebatch_max_cell_amount, 10000L);
        }


        // String settings pass through ObjUtils.getString. The defaults here are the union
        // constant and then "1" for custom_shrek_page.
        if (Objects.nonNull(paramMap.get(custom_attribute_relation))) {
            this.getModel().setValue(custom_attribute_relation, ObjUtils.getString(paramMap.get(custom_attribute_relation)));
        }else{
            this.getModel().setValue(custom_attribute_relation, union);
        }
        if (Objects.nonNull(paramMap.get(custom_shrek_page))) {
            this.getModel().setValue(custom_shrek_page, ObjUtils.getString(paramMap.get(custom_shrek_page)));
        }else{
            this.getModel().setValue(custom_shrek_page, "1");
        }


        // The page-size style values are written as strings, not numbers, in both the saved and
        // the default branch.
        if (Objects.nonNull(paramMap.get(custom_algo_page))) {
            this.getModel().setValue(custom_algo_page, ObjUtils.getString(paramMap.get(custom_algo_page)));
        }else{
            this.getModel().setValue(custom_algo_page, "10000000");
        }


        // collectresult is the only key with no default. When it is absent, the field keeps
        // whatever value the model already holds.
        if (Objects.nonNull(paramMap.get(COLLECTRESULT))) {
            this.getModel().setValue(COLLECTRESULT, paramMap.get(COLLECTRESULT));
        }

        // reportexportbatchexec defaults to false, and reportexportpage defaults to "1000000".
        if (Objects.nonNull(paramMap.get(REPORT_EXPORT_BATCH_EXEC))) {
            this.getModel().setValue(REPORT_EXPORT_BATCH_EXEC, (Boolean)paramMap.get(REPORT_EXPORT_BATCH_EXEC));
        }else{
            this.getModel().setValue(REPORT_EXPORT_BATCH_EXEC, false);
        }
        if (Objects.nonNull(paramMap.get(REPORT_EXPORT_PAGE))) {
            this.getModel().setValue(REPORT_EXPORT_PAGE, ObjUtils.getString(paramMap.get(REPORT_EXPORT_PAGE)));
        }else{
            this.getModel().setValue(REPORT_EXPORT_PAGE, "1000000");
        }

        // Both right_check_cart and custom_shrek_cart_page default to "1000000", while
        // shrek_page_type defaults to "2".
        if (Objects.nonNull(paramMap.get(right_check_cart))) {
            this.getModel().setValue(right_check_cart, ObjUtils.getString(paramMap.get(right_check_cart)));
        }else{
            this.getModel().setValue(right_check_cart, "1000000");
        }
        if (Objects.nonNull(paramMap.get(shrek_page_type))) {
            this.getModel().setValue(shrek_page_type, ObjUtils.getString(paramMap.get(shrek_page_type)));
        }else{
            this.getModel().setValue(shrek_page_type, "2");
        }
        if (Objects.nonNull(paramMap.get(custom_shrek_cart_page))) {
            this.getModel().setValue(custom_shrek_cart_page, ObjUtils.getString(paramMap.get(custom_shrek_cart_page)));
        }else{
            this.getModel().setValue(custom_shrek_cart_page, "1000000");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // Only the model lookup is adjusted, and every other property keeps the standard F7.
        switch (key) {
            case "model":
                List<QFilter> filters = new ArrayList<>();
                // A new empty filter list is passed, so any narrowing of the model lookup is done
                // by PluginUtils.setModelByManager.
                PluginUtils.setModelByManager(beforeF7SelectEvent,filters,this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        // The permitted models are those returned for the current user under the BGMD application
        // type.
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
    }
}
