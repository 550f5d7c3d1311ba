/*
 * Shows and edits data-integration parameters for EB models, on a parameter form built on
 * AbstractParamShowPlugin. setDefaultValue fills five fields from the stored JSON, with a default
 * for each field. The model picker is limited to report type BG, and the permitted models are the
 * union of those limited for EB and for BG. The static getEntityfilterswitchBoolean reads a
 * model's saved entity-filter switch without opening the form.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * Description: 集成平台传老版本EB参数
 *
 */
public class EbDataIntegrationParamShowPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    private static final String entityfilterswitch = "entityfilterswitch";

    private static final String checkdatalock = "checkdatalock";

    private static final String orgpagesize = "orgpagesize";

    @Override
    public void initialize() {
        // Unlike the other parameter forms, no application id is set here, so the one from the
        // show parameter stands.
        super.initialize();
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
        // An empty JSON string leaves an empty map, and every field then takes its default.
        Map paramMap = Collections.emptyMap();
        if (StringUtils.isNotEmpty(paramJson)) {
            paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        // Only non-null values count; for example, an empty map gives entityfilterswitch false,
        // checkdatalock true, orgpagesize 20 and both bcm flags false.
        if(Objects.nonNull(paramMap.get(entityfilterswitch))) {
            getModel().setValue(entityfilterswitch,(Boolean) paramMap.get(entityfilterswitch));
        }else {
            getModel().setValue(entityfilterswitch,false);
        }
        if(Objects.nonNull(paramMap.get(checkdatalock))) {
            getModel().setValue(checkdatalock,(Boolean) paramMap.get(checkdatalock));
        }else {
            getModel().setValue(checkdatalock,true);
        }
        if(Objects.nonNull(paramMap.get(orgpagesize))) {
            // The page size is taken as the deserialized value without a cast.
            getModel().setValue(orgpagesize,paramMap.get(orgpagesize));
        }else {
            getModel().setValue(orgpagesize,20);
        }
        if(Objects.nonNull(paramMap.get("checkbcmperm1"))) {
            getModel().setValue("checkbcmperm1",paramMap.get("checkbcmperm1"));
        }else {
            getModel().setValue("checkbcmperm1",false);
        }
        if(Objects.nonNull(paramMap.get("checkbcmperm2"))) {
            getModel().setValue("checkbcmperm2",paramMap.get("checkbcmperm2"));
        }else {
            getModel().setValue("checkbcmperm2",false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "model":
                List<QFilter> filters = new ArrayList<>();
                // The picker lists only models whose report type equals the BG index, and
                // setModelByManager applies this filter with the view.
                QFilter qFilter = new QFilter("reporttype", "=", ApplicationTypeEnum.BG.getIndex());
                filters.add(qFilter);
                PluginUtils.setModelByManager(beforeF7SelectEvent, filters, this.getView());
                break;
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        // The HashSet drops a model id that appears in both the EB and the BG permitted sets.
        Set<Long> ids = new HashSet<>(16);
        Set<Long> oldEbIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        Set<Long> newEbIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
        ids.addAll(oldEbIds);
        ids.addAll(newEbIds);
        return ids;
    }

    public static boolean getEntityfilterswitchBoolean(Long modelIdLong){
        // Reads the stored parameters of the EB_DATA_INTEGRATION tree type for the model; a null
        // or empty map means nothing has been saved, which gives false.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelIdLong, ParamTreeTypeEnum.EB_DATA_INTEGRATION.getCode());
        if (MapUtils.isEmpty(paramMap)){
            return false;
        }
        // Only a Boolean true counts, so a missing key, null, false, or a non-Boolean value such
        // as the string "true" all give false.
        return Boolean.TRUE.equals(paramMap.get(entityfilterswitch));
    }

}
